// Stand-in for the Sina Weibo share SDK's BaseResponse, used here because no registry serves it.
package com.sina.weibo.sdk.api;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
