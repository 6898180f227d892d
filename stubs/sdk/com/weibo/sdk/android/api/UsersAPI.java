// Stand-in for the old Sina Weibo SDK's UsersAPI, used here because no registry serves it.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a user's profile from the account itself: the name is made from the uid, and there is
 * no profile image. A token that is no longer valid gets an error.
 */
public class UsersAPI {
    private final Oauth2AccessToken token;

    public UsersAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    public void show(long uid, RequestListener listener) {
        if (!token.isSessionValid()) {
            listener.onError(new WeiboException("invalid access token"));
            return;
        }
        try {
            JSONObject user = new JSONObject();
            user.put("name", "weibo_" + uid);
            user.put("profile_image_url", "");
            listener.onComplete(user.toString());
        } catch (JSONException e) {
            listener.onError(new WeiboException(e.getMessage()));
        }
    }
}
