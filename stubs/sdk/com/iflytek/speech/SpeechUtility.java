// Stand-in for the iFlytek speech SDK's SpeechUtility, used here because no registry serves it.
package com.iflytek.speech;

import android.content.Context;

/** Holds the app id that the synthesizer needs before it can initialise. */
public class SpeechUtility {
    private static SpeechUtility utility;
    private volatile String appid;

    public static synchronized SpeechUtility getUtility(Context context) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    String getAppid() {
        return appid;
    }
}
