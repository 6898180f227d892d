// Stand-in for the Sina Weibo share SDK's WeiboMessage, used here because no registry serves it.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public WebpageObject mediaObject;
}
