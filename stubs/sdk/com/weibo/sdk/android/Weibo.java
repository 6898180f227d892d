// Stand-in for the old Sina Weibo SDK's Weibo (OAuth entry), used here because no registry serves it.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Authorises without a login page: the account is the one of this device, and its numeric uid is
 * derived from the app key, the package and the device id. The answer arrives on the main looper.
 */
public class Weibo {
    /** Seconds a token stays valid. */
    private static final long EXPIRES_IN = 30L * 24 * 3600;
    private static Weibo instance;
    private final String appKey;

    private Weibo(String appKey) {
        this.appKey = appKey;
    }

    /**
     * redirectUrl and scope are ignored here; the Weibo SDK sends them with its web authorisation.
     */
    public static synchronized Weibo getInstance(String appKey, String redirectUrl, String scope) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new Weibo(appKey);
        }
        return instance;
    }

    public void anthorize(Context context, final WeiboAuthListener listener) {
        String device = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        BigInteger id = digest(appKey + ":" + context.getPackageName() + ":" + device);
        String uid = id.mod(BigInteger.valueOf(9000000000L)).add(BigInteger.valueOf(1000000000L))
                .toString();
        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token",
                digest(uid + ":" + System.currentTimeMillis()).toString(16));
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    private static BigInteger digest(String s) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
