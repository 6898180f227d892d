// Stand-in for the WeChat SDK's BaseResp, used here because no registry serves it.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;

    /** The type of the request answered: 1 for a login, 2 for a share. */
    public abstract int getType();
}
