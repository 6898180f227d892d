// Stand-in for the iFlytek speech SDK's InitListener, used here because no registry serves it.
package com.iflytek.speech;

/** Told once a module is ready; code 0 means success. */
public interface InitListener {
    void onInit(ISpeechModule module, int code);
}
