// Stand-in for the Baidu push SDK's PushManager, used here because no registry serves it.
package com.baidu.android.pushservice;

import android.content.Context;

/** There is no push server: starting the work and setting a notification builder do nothing. */
public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
    }

    public static void setNotificationBuilder(Context context, int id,
            CustomPushNotificationBuilder builder) {
    }
}
