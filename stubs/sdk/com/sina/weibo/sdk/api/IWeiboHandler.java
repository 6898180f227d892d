// Stand-in for the Sina Weibo share SDK's IWeiboHandler, used here because no registry serves it.
package com.sina.weibo.sdk.api;

public interface IWeiboHandler {
    /** Told the answer to a share: errCode 0 ok, 1 cancelled, 2 failed. */
    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
