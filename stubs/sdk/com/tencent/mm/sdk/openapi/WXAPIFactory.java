// Stand-in for the WeChat SDK's WXAPIFactory, used here because no registry serves it.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Makes the API. The WeChat app it talks to is this stand-in itself: it is always there, takes a
 * share at once, and answers a login with a one-time code that WXWebApi issues for the app id and
 * the device. Each answer starts the app's own <package>.wxapi.WXEntryActivity with the answer in
 * the intent, where handleIntent reads it back.
 */
public class WXAPIFactory {
    /** The API level of the stand-in WeChat app: timeline shares included. */
    private static final int SUPPORT_API = 0x21020001;
    private static final String KEY_TYPE = "wxapi_resp_type";
    private static final String KEY_ERRCODE = "wxapi_resp_errcode";
    private static final String KEY_CODE = "wxapi_resp_code";

    /**
     * checkSignature is ignored here; the WeChat SDK uses it to check the signature of the WeChat
     * app it talks to.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId,
            boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return SUPPORT_API;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String pkg = context.getPackageName();
                Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
                answer.putExtra(KEY_TYPE, req.getType());
                answer.putExtra(KEY_ERRCODE, BaseResp.ErrCode.ERR_OK);
                if (req instanceof SendAuth.Req) {
                    String device = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    answer.putExtra(KEY_CODE, WXWebApi.issueCode(appId + ":" + pkg + ":" + device));
                }
                if (!(context instanceof Activity)) {
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(KEY_TYPE)) {
                    return false;
                }
                BaseResp resp;
                if (intent.getIntExtra(KEY_TYPE, 0) == SendAuth.TYPE) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(KEY_CODE);
                    resp = auth;
                } else {
                    resp = new SendMessageToWX.Resp();
                }
                resp.errCode = intent.getIntExtra(KEY_ERRCODE, BaseResp.ErrCode.ERR_OK);
                handler.onResp(resp);
                return true;
            }
        };
    }

    static String digest(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
