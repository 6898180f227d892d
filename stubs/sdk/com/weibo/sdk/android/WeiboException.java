// Stand-in for the old Sina Weibo SDK's WeiboException, used here because no registry serves it.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
    public WeiboException(String message) {
        super(message);
    }
}
