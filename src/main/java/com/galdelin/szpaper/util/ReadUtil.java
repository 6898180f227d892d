package com.galdelin.szpaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SynthesizerListener;

/**
 * Reads a text aloud through the iFlytek synthesizer, keeping a play and a stop button in step:
 * play shows while idle, stop while speaking. When a text has been spoken to its end the
 * NextLinstener is told, so the caller can go on or stop.
 */
public class ReadUtil {

    public interface NextLinstener {
        void toNext();
    }

    private View btn_play;
    private View btn_stop;
    private NextLinstener linstener;
    private SharedPreferences sp_ifly_set;
    private SpeechSynthesizer speechSynthesizer;
    /**
     * Main-thread handler for the synthesizer callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ReadUtil(View btn_play, View btn_stop, Context context, NextLinstener linstener) {
        this.btn_play = btn_play;
        this.btn_stop = btn_stop;
        this.linstener = linstener;
        sp_ifly_set = context.getSharedPreferences("ifly_set", Context.MODE_PRIVATE);
        speechSynthesizer = new SpeechSynthesizer(context, new InitListener() {
            @Override
            public void onInit(ISpeechModule module, int code) {
            }
        });
    }

    /**
     * Speaks text from its start, with the speed, pitch and volume kept in "ifly_set".
     */
    public void toPlay(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Settings are read on every play, so a change applies from the next text. The defaults
        // are the local engine and 50 for speed, pitch and volume.
        speechSynthesizer.setParameter("engine_type", sp_ifly_set.getString("engine_preference", "local"));
        speechSynthesizer.setParameter("voice_name", sp_ifly_set.getString("role_cn_preference", "xiaoyan"));
        speechSynthesizer.setParameter("speed", sp_ifly_set.getString("speed_preference", "50"));
        speechSynthesizer.setParameter("pitch", sp_ifly_set.getString("pitch_preference", "50"));
        speechSynthesizer.setParameter("volume", sp_ifly_set.getString("volume_preference", "50"));
        speechSynthesizer.startSpeaking(text, listener);
        // The stop button shows as soon as speaking is asked for, before the synthesizer reports a
        // start.
        showButtons(true);
    }

    public void toStop() {
        // The buttons switch here at once instead of waiting for onCompleted.
        speechSynthesizer.stopSpeaking(listener);
        showButtons(false);
    }

    public void toDestory() {
        // Speech is stopped before the synthesizer is released.
        speechSynthesizer.stopSpeaking(listener);
        speechSynthesizer.destory();
    }

    private void showButtons(boolean speaking) {
        btn_play.setVisibility(speaking ? View.GONE : View.VISIBLE);
        btn_stop.setVisibility(speaking ? View.VISIBLE : View.GONE);
    }

    /**
     * Passed to both start and stop so every callback reaches this one listener. Only completion
     * is acted on; the other events are ignored.
     */
    private SynthesizerListener listener = new SynthesizerListener.Stub() {
        @Override
        public void onSpeakBegin() throws RemoteException {
        }

        @Override
        public void onSpeakPaused() throws RemoteException {
        }

        @Override
        public void onCompleted(final int code) throws RemoteException {
            // The synthesizer calls back on its own thread; the buttons and the listener are
            // served on the main thread. Only a clean end (0) moves on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showButtons(false);
                    // With no linstener, speaking just ends.
                    if (code == 0 && linstener != null) {
                        linstener.toNext();
                    }
                }
            });
        }

        @Override
        public void onSpeakProgress(int progress) throws RemoteException {
        }

        @Override
        public void onBufferProgress(int progress) throws RemoteException {
        }

        @Override
        public void onSpeakResumed() throws RemoteException {
        }
    };
}
