package com.galdelin.szpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.galdelin.szpaper.app.AppManager;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.util.ThreadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps one sandbox for many tests, so the app's singletons would outlive the
 * Application they were made for. After each test they are dropped, and the next test's XApp
 * starts afresh as a newly started process would.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            // Work a test leaves on the app's pools would post into the next test's start, before
            // its application is set: it ends here, and what it posted runs within its own test.
            for (Object pool : new Object[] {ReflectionHelpers.getStaticField(ThreadUtils.class, "EXECUTOR"), AsyncTask.THREAD_POOL_EXECUTOR}) {
                // Each pool gets at most ten seconds. A task still running after that is left
                // behind and teardown goes on, so one hung task cannot stall the whole suite.
                long end = System.currentTimeMillis() + 10000;
                // getActiveCount counts only running tasks, so work still queued and not yet
                // started is not waited for.
                while (((ThreadPoolExecutor) pool).getActiveCount() > 0 && System.currentTimeMillis() < end) {
                    LockSupport.parkNanos(10_000_000);
                }
            }
            // Idled only once the pools are quiet, so whatever their tasks posted to the main
            // thread runs in this test, not at the start of the next.
            shadowOf(Looper.getMainLooper()).idle();
            AppManager.getInstance().finishAllActivity();
            // Both fields are nulled, since either one left set would carry this test's helper or
            // context into the next test.
            ReflectionHelpers.setStaticField(DBDataHelper.class, "INSTANCE", null);
            ReflectionHelpers.setStaticField(DBDataHelper.class, "mContext", null);
            ImageLoader.getInstance().destroy();
            // Called last, after the app's own singletons are already gone.
            super.afterTest(method);
        }
    }
}
