// Stand-in for the Tencent QQ SDK's Tencent, used here because no registry serves it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Logs in and shares without the QQ app. The account is the one of this device: its openid is
 * derived from the app id, the package and the device id. Shares are taken at once. Every answer
 * reaches the listener on the main looper.
 */
public class Tencent {
    /** Seconds a token stays valid. */
    private static final long EXPIRES_IN = 30L * 24 * 3600;
    private final String appId;
    private final QQToken token;
    private final Handler main = new Handler(Looper.getMainLooper());

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.token = QQAuth.createInstance(appId, context).getQQToken();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        String device = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String openid = digest(appId + ":" + activity.getPackageName() + ":" + device);
        String accessToken = digest(openid + ":" + System.currentTimeMillis());
        token.setAccessToken(accessToken, String.valueOf(EXPIRES_IN));
        token.setOpenId(openid);
        final JSONObject json = new JSONObject();
        try {
            json.put("openid", openid);
            json.put("access_token", accessToken);
            json.put("expires_in", String.valueOf(EXPIRES_IN));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, json);
        return 0;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    /**
     * params are not read: every share is reported complete, where the QQ SDK opens QQ with them.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, new JSONObject());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, new JSONObject());
    }

    /** The stand-in starts no screen for a result, so no result is its. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void answer(final IUiListener listener, final Object response) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    private static String digest(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
