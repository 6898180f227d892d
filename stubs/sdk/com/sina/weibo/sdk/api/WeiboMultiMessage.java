// Stand-in for the Sina Weibo share SDK's WeiboMultiMessage, used here because no registry serves it.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
    public TextObject textObject;
    public ImageObject imageObject;
}
