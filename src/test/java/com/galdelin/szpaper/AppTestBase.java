package com.galdelin.szpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.conf.Conf;

import backend.BackendServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Tests run the app against the backend stand-in on this machine, with the manifest's permissions
 * granted and the network up, as the start host runs it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    protected static BackendServer server;
    protected XApp app;

    @Before
    public void startApp() throws Exception {
        if (server == null) server = BackendServer.start(0);
        Conf.SERVER_URL = server.url();
        app = (XApp) RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        setNetwork(true);
    }

    private Thread.UncaughtExceptionHandler appHandler;

    /**
     * From here to the test's end, what a thread throws and leaves uncaught, which on a device ends
     * the app, is kept in the list returned.
     */
    protected List<Throwable> recordCrashes() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        return crashes;
    }

    @After
    public void restoreCrashHandler() {
        if (appHandler != null) Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    protected void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // Wi-Fi only, as the start host: the default mobile network goes
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets background threads and the main looper run until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
