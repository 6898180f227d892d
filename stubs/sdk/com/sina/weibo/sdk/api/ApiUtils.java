// Stand-in for the Sina Weibo share SDK's ApiUtils, used here because no registry serves it.
package com.sina.weibo.sdk.api;

import android.content.Context;

/** Tells about the installed Weibo app, which is this stand-in, inside the caller's package. */
public class ApiUtils {
    /** The API level the stand-in Weibo app takes: multi-part messages included. */
    private static final int SUPPORT_API = 10351;

    public static class WeiboInfo {
        public String packageName;
        public int supportApi;
    }

    public static WeiboInfo queryWeiboInfo(Context context) {
        WeiboInfo info = new WeiboInfo();
        info.packageName = context.getPackageName();
        info.supportApi = SUPPORT_API;
        return info;
    }
}
