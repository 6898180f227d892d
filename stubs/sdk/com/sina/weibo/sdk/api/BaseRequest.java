// Stand-in for the Sina Weibo share SDK's request base class, used here because no registry serves it.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

import com.sina.weibo.sdk.handler.ActivityHandler;

public abstract class BaseRequest {
    public String transaction;

    public void toBundle(Bundle bundle) {
        bundle.putString(ActivityHandler.KEY_TRANSACTION, transaction);
    }
}
