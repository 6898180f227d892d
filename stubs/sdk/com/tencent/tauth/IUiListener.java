// Stand-in for the Tencent QQ SDK's IUiListener, used here because no registry serves it.
package com.tencent.tauth;

/** Told how a login, profile request or share ended, on the main looper. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
