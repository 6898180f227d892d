package com.galdelin.szpaper.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's background work (network and database) on a shared thread pool.
 */
public class ThreadUtils {
	/**
	 * Unbounded: each task gets an idle or a new thread, so tasks run at once and in no set order.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
}
