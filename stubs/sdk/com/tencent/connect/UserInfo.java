// Stand-in for the Tencent QQ SDK's UserInfo, used here because no registry serves it.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the profile of the signed-in account, on the main looper: the nickname is made from the
 * openid, and there is no picture. Without a valid login it answers an error.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        Runnable answer;
        if (!token.isSessionValid()) {
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError());
                }
            };
        } else {
            final JSONObject json = new JSONObject();
            try {
                String openId = token.getOpenId().toLowerCase();
                json.put("nickname", "qq_" + openId.substring(0, Math.min(8, openId.length())));
                json.put("figureurl_qq_1", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(json);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
