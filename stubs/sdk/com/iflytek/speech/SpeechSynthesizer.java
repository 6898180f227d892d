// Stand-in for the iFlytek speech SDK's SpeechSynthesizer, used here because no registry serves it.
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speaks without sound: the text is cut into sentences and each one lasts a time that follows its
 * length and the "speed" parameter (0..100, default 50). Callbacks arrive on the main looper:
 * onSpeakBegin and onBufferProgress(100) (the whole text is prepared at once), onSpeakProgress in
 * percent of the characters after each sentence, then onCompleted(0). An utterance that is stopped
 * (stopSpeaking, destory or a new startSpeaking) does not complete.
 */
public class SpeechSynthesizer implements ISpeechModule {
    private static final String TAG = "SpeechSynthesizer";
    /** Init code when SpeechUtility was given no app id. */
    private static final int ERROR_NO_APPID = 21001;
    private static final int BEGIN = 0, PAUSED = 1, RESUMED = 2;
    private static final Pattern SENTENCE = Pattern.compile("[^。！？!?；;.\\n]*[。！？!?；;.\\n]*");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private Utterance current;

    public SpeechSynthesizer(Context context, final InitListener listener) {
        final int code = SpeechUtility.getUtility(context).getAppid() == null ? ERROR_NO_APPID : 0;
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(SpeechSynthesizer.this, code);
                }
            });
        }
    }

    public synchronized void setParameter(String key, String value) {
        params.put(key, value);
    }

    public synchronized void startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking(null);
        Utterance u = new Utterance(text == null ? "" : text, listener);
        current = u;
        tell(u, BEGIN);
        main.postDelayed(u, u.sentences.isEmpty() ? 0 : duration(u.sentences.get(0)));
    }

    public synchronized void pauseSpeaking(SynthesizerListener listener) {
        Utterance u = current;
        if (u != null && !u.paused) {
            u.paused = true;
            main.removeCallbacks(u);
            tell(u, PAUSED);
        }
    }

    /** Speaks the sentence that the pause cut off again, then goes on. */
    public synchronized void resumeSpeaking(SynthesizerListener listener) {
        Utterance u = current;
        if (u != null && u.paused) {
            u.paused = false;
            main.postDelayed(u, duration(u.sentences.get(u.done)));
            tell(u, RESUMED);
        }
    }

    public synchronized void stopSpeaking(SynthesizerListener listener) {
        if (current != null) {
            main.removeCallbacks(current);
            current = null;
        }
    }

    public void destory() {
        stopSpeaking(null);
    }

    /** Milliseconds to speak a sentence: 250 per character at speed 50, 100 at speed 100. */
    private long duration(String sentence) {
        int speed = 50;
        try {
            speed = Math.max(0, Math.min(100, Integer.parseInt(params.get("speed"))));
        } catch (NumberFormatException e) {
            // not set or not a number: the default speed
        }
        return (long) sentence.length() * (400 - 3 * speed);
    }

    private void tell(final Utterance u, final int event) {
        if (u.listener == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (event == BEGIN) {
                        u.listener.onSpeakBegin();
                        u.listener.onBufferProgress(100);
                    } else if (event == PAUSED) {
                        u.listener.onSpeakPaused();
                    } else {
                        u.listener.onSpeakResumed();
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, e);
                }
            }
        });
    }

    /** One text being spoken; each run() on the main looper ends one sentence. */
    private class Utterance implements Runnable {
        final List<String> sentences = new ArrayList<String>();
        final SynthesizerListener listener;
        int total, spoken, done;
        boolean paused;

        Utterance(String text, SynthesizerListener listener) {
            this.listener = listener;
            Matcher m = SENTENCE.matcher(text);
            while (m.find()) {
                if (m.group().trim().length() > 0) {
                    sentences.add(m.group());
                    total += m.group().length();
                }
            }
        }

        @Override
        public void run() {
            boolean finished;
            synchronized (SpeechSynthesizer.this) {
                if (current != this || paused) {
                    return;
                }
                if (done < sentences.size()) {
                    spoken += sentences.get(done++).length();
                }
                finished = done >= sentences.size();
                if (finished) {
                    current = null;
                } else {
                    main.postDelayed(this, duration(sentences.get(done)));
                }
            }
            if (listener == null) {
                return;
            }
            try {
                listener.onSpeakProgress(total == 0 ? 100 : spoken * 100 / total);
                if (finished) {
                    listener.onCompleted(0);
                }
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }
    }
}
