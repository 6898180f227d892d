// Stand-in for the Tencent QQ SDK's QQAuth, used here because no registry serves it.
package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Gives the token of an app id; every instance for one app id shares it, as Tencent does. */
public class QQAuth {
    private static final Map<String, QQToken> tokens = new HashMap<String, QQToken>();
    private final QQToken token;

    private QQAuth(QQToken token) {
        this.token = token;
    }

    public static synchronized QQAuth createInstance(String appId, Context context) {
        QQToken token = tokens.get(appId);
        if (token == null) {
            token = new QQToken();
            tokens.put(appId, token);
        }
        return new QQAuth(token);
    }

    public QQToken getQQToken() {
        return token;
    }
}
