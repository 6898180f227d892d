// Stand-in for the WeChat SDK's BaseReq, used here because no registry serves it.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    /** 1 for a login (SendAuth), 2 for a share (SendMessageToWX). */
    public abstract int getType();
}
