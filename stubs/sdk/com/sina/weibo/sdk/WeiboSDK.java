// Stand-in for the Sina Weibo share SDK's WeiboSDK, used here because no registry serves it.
package com.sina.weibo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.ApiUtils;
import com.sina.weibo.sdk.api.BaseRequest;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.handler.ActivityHandler;

/**
 * Makes the share API. The Weibo app it talks to is this stand-in itself: it is always there, and a
 * request is answered at once through ActivityHandler.
 */
public class WeiboSDK {
    public static IWeiboAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            // In this stub it is always true, while the SDK checks whether the Weibo client is
            // installed on the device.
            @Override
            public boolean isWeiboAppInstalled() {
                return true;
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return true;
            }

            @Override
            public int getWeiboAppSupportAPI() {
                return ApiUtils.queryWeiboInfo(context).supportApi;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                Bundle data = new Bundle();
                request.toBundle(data);
                return ActivityHandler.sendToWeibo(activity,
                        ApiUtils.queryWeiboInfo(activity).packageName, appKey, data);
            }

            /** Decodes an answer that ActivityHandler sent; any other intent is left alone. */
            @Override
            public boolean responseListener(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !ActivityHandler.ACTION_RESPONSE.equals(intent.getAction())) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(ActivityHandler.KEY_ERRCODE, 0);
                response.errMsg = intent.getStringExtra(ActivityHandler.KEY_ERRMSG);
                response.transaction = intent.getStringExtra(ActivityHandler.KEY_TRANSACTION);
                handler.onResponse(response);
                return true;
            }
        };
    }
}
