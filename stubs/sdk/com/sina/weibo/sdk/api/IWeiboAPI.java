// Stand-in for the Sina Weibo share SDK's IWeiboAPI, used here because no registry serves it.
package com.sina.weibo.sdk.api;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboAPI {
    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    int getWeiboAppSupportAPI();

    boolean sendRequest(Activity activity, BaseRequest request);

    /** Passes an answer carried by the intent to the handler; false when it carries none. */
    boolean responseListener(Intent intent, IWeiboHandler.Response handler);
}
