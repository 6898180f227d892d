// Stand-in for the old Sina Weibo SDK's RequestListener, used here because no registry serves it.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Told how an API request ended; onComplete gets the JSON text of the answer. */
public interface RequestListener {
    void onComplete(String response);

    void onComplete4binary(ByteArrayOutputStream responseOS);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
