// Stand-in for the iFlytek speech SDK's ISpeechModule, used here because no registry serves it.
package com.iflytek.speech;

/** A speech engine module, handed to InitListener.onInit; the app calls nothing on it. */
public interface ISpeechModule {
}
