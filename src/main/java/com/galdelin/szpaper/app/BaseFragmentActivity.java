package com.galdelin.szpaper.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that are not BaseActivity (the Weibo share callback and the article
 * screen): keeps them on AppManager's stack.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same stack bookkeeping as BaseActivity but without the push receiver, so
		// finishAllActivity also closes these screens.
		AppManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
