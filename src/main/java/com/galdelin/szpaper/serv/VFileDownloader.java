package com.galdelin.szpaper.serv;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to savePath on its own thread. The data goes to savePath + ".tmp" and is
 * renamed when complete, so savePath only exists for a whole file. Progress (in percent), finish
 * and error go to the listener, on the given handler or, when it is null, on the download thread.
 * After _stop() the listener hears nothing more.
 */
public class VFileDownloader extends Thread {

    /** Error code for a failed connection, read or write; an HTTP failure reports its status. */
    public static final int ERROR_IO = -1;

    public interface OnDownloadListener {
        void onProgress(int threadId, int progress);

        void onFinish(int threadId);

        void onError(int threadId, int error);
    }

    private final int threadId;
    private final String url;
    private final String savePath;
    private final Handler handler;
    private OnDownloadListener listener;
    /**
     * Volatile: written by _stop on the caller's thread, read by the download loop and by report.
     */
    private volatile boolean stopped = false;

    public VFileDownloader(int threadId, String url, String savePath, Handler handler) {
        this.threadId = threadId;
        this.url = url;
        this.savePath = savePath;
        this.handler = handler;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    public void _stop() {
        stopped = true;
        // The loop checks stopped each time a read returns.
        interrupt();
    }

    @Override
    public void run() {
        File tmp = new File(savePath + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // No tmp file exists yet, so there is nothing to delete.
                report(2, code);
                return;
            }
            // -1 when the server sends no length; progress then stays at 0 until finish.
            long total = conn.getContentLength();
            long done = 0;
            int lastPercent = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int len;
                while (!stopped && (len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    done += len;
                    // Long arithmetic: 3 000 000 of 12 000 000 bytes gives 25. As an int, done *
                    // 100 would overflow past about 21 MB.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Reports only a change of percent, so at most 101 times.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(0, percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A stopped download leaves no file and reports nothing.
            if (stopped) {
                tmp.delete();
            } else if (tmp.renameTo(new File(savePath))) {
                report(1, 0);
            } else {
                report(2, ERROR_IO);
            }
        } catch (Exception e) {
            // Any failure removes the partial file.
            tmp.delete();
            report(2, ERROR_IO);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** what: 0 progress, 1 finish, 2 error. */
    private void report(final int what, final int value) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Checked when the report runs, so reports already posted to the handler are
                // dropped after _stop.
                if (stopped || listener == null) {
                    return;
                }
                if (what == 0) {
                    listener.onProgress(threadId, value);
                } else if (what == 1) {
                    listener.onFinish(threadId);
                } else {
                    listener.onError(threadId, value);
                }
            }
        };
        if (handler == null) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
