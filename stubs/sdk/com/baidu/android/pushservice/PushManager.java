// Stand-in for the Baidu push SDK's PushManager, used here because no registry serves it.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.SparseArray;

/** Records the push registration and the notification builders; there is no push server. */
public class PushManager {
    private static String apiKey;
    private static int loginType;
    private static final SparseArray<CustomPushNotificationBuilder> builders =
            new SparseArray<CustomPushNotificationBuilder>();

    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        PushManager.loginType = loginType;
        PushManager.apiKey = apiKey;
    }

    public static synchronized void setNotificationBuilder(Context context, int id,
            CustomPushNotificationBuilder builder) {
        builders.put(id, builder);
    }
}
