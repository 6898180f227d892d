package com.galdelin.szpaper.app;

import android.content.Context;
import android.util.Log;

/**
 * Uncaught exception handler that XApp installs: logs the crash, then hands it to the handler
 * that was in place before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ExceptionHandler";
	private static final ExceptionHandler INSTANCE = new ExceptionHandler();

	private Context context;
	/**
	 * The handler found at init. It is called after logging so the crash still takes its usual
	 * course.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private ExceptionHandler() {
	}

	public static ExceptionHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler its own predecessor.
		if (current != this) {
			defaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// context is null before init, and the package name is then left empty.
		Log.e(TAG, "Uncaught exception in " + thread.getName() + " of "
				+ (context == null ? "" : context.getPackageName()), ex);
		// With no earlier handler, the crash is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
