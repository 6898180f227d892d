// Stand-in for the old Sina Weibo SDK's WeiboDialogError, used here because no registry serves it.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
}
