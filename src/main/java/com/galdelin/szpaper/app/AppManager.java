package com.galdelin.szpaper.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galdelin.szpaper.activity.WelcomeActivity;

import java.util.Stack;

/**
 * Keeps the stack of open activities, so the app can close all of them at once. BaseActivity and
 * BaseFragmentActivity add and remove themselves.
 */
public class AppManager {
	private static final AppManager INSTANCE = new AppManager();

	/**
	 * Newest activity on top. It is only touched inside this object's synchronized methods.
	 */
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static AppManager getInstance() {
		return INSTANCE;
	}

	public synchronized void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		// An activity that is not on the stack is ignored.
		activityStack.remove(activity);
	}

	/**
	 * Finishes every activity on the stack, newest first.
	 */
	public synchronized void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			// An activity that is already finishing is popped but not finished again. Its own
			// removeActivity later finds nothing to remove.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 退出应用程序
	 */
	public void AppExit(Context context) {
		finishAllActivity();
	}

	/**
	 * 重启应用程序: closes every screen and starts again from the splash screen.
	 */
	public void AppRestart(Context context) {
		finishAllActivity();
		// The application context is used, and starting from it needs NEW_TASK. CLEAR_TASK drops
		// what is left of the old task.
		Intent intent = new Intent(context.getApplicationContext(), WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.getApplicationContext().startActivity(intent);
	}
}
