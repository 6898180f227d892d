// Stand-in for the old Sina Weibo SDK's WeiboAuthListener, used here because no registry serves it.
package com.weibo.sdk.android;

import android.os.Bundle;

/** Told how an authorisation ended; onComplete gets "uid", "access_token" and "expires_in". */
public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onError(WeiboDialogError e);

    void onCancel();

    void onWeiboException(WeiboException e);
}
