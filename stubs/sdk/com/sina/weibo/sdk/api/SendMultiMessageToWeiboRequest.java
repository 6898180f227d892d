// Stand-in for the Sina Weibo share SDK's SendMultiMessageToWeiboRequest, used here because no registry serves it.
package com.sina.weibo.sdk.api;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;
}
