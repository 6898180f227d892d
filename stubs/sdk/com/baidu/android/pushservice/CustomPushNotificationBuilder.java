// Stand-in for the Baidu push SDK's CustomPushNotificationBuilder, used here because no registry serves it.
package com.baidu.android.pushservice;

import android.content.Context;

/** The look of pushed notifications; with no push server, nothing is ever shown with it. */
public class CustomPushNotificationBuilder {

    public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId,
            int textId) {
    }

    public void setNotificationFlags(int flags) {
    }

    public void setNotificationDefaults(int defaults) {
    }

    public void setStatusbarIcon(int icon) {
    }

    public void setLayoutDrawable(int drawable) {
    }
}
