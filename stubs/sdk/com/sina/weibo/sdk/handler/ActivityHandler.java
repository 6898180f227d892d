// Stand-in for the Sina Weibo share SDK's ActivityHandler, used here because no registry serves it.
package com.sina.weibo.sdk.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands a share to the stand-in Weibo app, which takes it and answers at once: the answer is an
 * intent with action ACTION_RESPONSE inside the caller's package (the app's manifest gives it to
 * its response activity), carrying errCode 0 and the request's transaction.
 */
public class ActivityHandler {
    public static final String ACTION_RESPONSE = "com.sina.weibo.sdk.action.RESPONSE";
    public static final String KEY_TRANSACTION = "weibo_transaction";
    public static final String KEY_ERRCODE = "weibo_errcode";
    public static final String KEY_ERRMSG = "weibo_errmsg";

    public static boolean sendToWeibo(Activity activity, String packageName, String appKey,
            Bundle data) {
        Intent answer = new Intent(ACTION_RESPONSE);
        answer.setPackage(activity.getPackageName());
        answer.putExtra(KEY_ERRCODE, 0);
        answer.putExtra(KEY_TRANSACTION, data.getString(KEY_TRANSACTION));
        activity.startActivity(answer);
        return true;
    }
}
