// Stand-in for the old Sina Weibo SDK's AccessTokenKeeper, used here because no registry serves it.
package com.weibo.sdk.android.util;

import android.content.Context;

import com.weibo.sdk.android.Oauth2AccessToken;

/** Keeps the token and its expiry time in the app's preferences. */
public class AccessTokenKeeper {
    public static void keepAccessToken(Context context, Oauth2AccessToken token) {
        context.getSharedPreferences("weibo_access_token", Context.MODE_PRIVATE).edit()
                .putString("token", token.getToken())
                .putLong("expiresTime", token.getExpiresTime())
                .commit();
    }
}
