// Stand-in for the Sina Weibo share SDK's SendMessageToWeiboRequest, used here because no registry serves it.
package com.sina.weibo.sdk.api;

public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;
}
