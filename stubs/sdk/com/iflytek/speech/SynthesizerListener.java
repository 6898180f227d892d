// Stand-in for the iFlytek speech SDK's SynthesizerListener, used here because no registry serves it.
package com.iflytek.speech;

import android.os.RemoteException;

/** Callbacks of one utterance, delivered on the main looper. onCompleted(0) ends it normally. */
public interface SynthesizerListener {
    void onSpeakBegin() throws RemoteException;

    void onBufferProgress(int progress) throws RemoteException;

    void onSpeakProgress(int progress) throws RemoteException;

    void onSpeakPaused() throws RemoteException;

    void onSpeakResumed() throws RemoteException;

    void onCompleted(int code) throws RemoteException;

    /** The base class listeners extend. */
    abstract class Stub implements SynthesizerListener {
    }
}
