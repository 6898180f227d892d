// Stand-in for the Tencent QQ SDK's QQToken, used here because no registry serves it.
package com.tencent.connect.auth;

/** The signed-in account of one app id: openid, access token and expiry time. */
public class QQToken {
    private String openId, accessToken;
    private long expiresTime;

    public synchronized String getOpenId() {
        return openId;
    }

    public synchronized void setOpenId(String openId) {
        this.openId = openId;
    }

    public synchronized void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public synchronized boolean isSessionValid() {
        return openId != null && accessToken != null
                && System.currentTimeMillis() < expiresTime;
    }
}
