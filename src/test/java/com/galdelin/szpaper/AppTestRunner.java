package com.galdelin.szpaper;

import com.galdelin.szpaper.app.AppManager;
import com.galdelin.szpaper.data.DBDataHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Method;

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
            AppManager.getInstance().finishAllActivity();
            ReflectionHelpers.setStaticField(DBDataHelper.class, "INSTANCE", null);
            ReflectionHelpers.setStaticField(DBDataHelper.class, "mContext", null);
            ImageLoader.getInstance().destroy();
            super.afterTest(method);
        }
    }
}
