/*
 * Asks the application's toScore for a score result. When the result is present and its status is
 * 1, it shows the awarded score in a message through Util.showTextMid on the UI thread.
 */
package com.galdelin.szpaper.util;

import android.app.Activity;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.entity.Scrore;

public class GetScore implements Runnable {
	Activity context;
	long aid;
	int scoreType;

	public GetScore(Activity context, int scoreType, long aid) {
		this.context = context;
		this.scoreType = scoreType;
		this.aid = aid;
	}

	@Override
	public void run() {
		final Scrore score = ((XApp) context.getApplication()).toScore(scoreType, aid);
		if (null != score && score.getStatus() == 1) {
			// The message is posted with runOnUiThread because run() itself may run on a worker
			// thread, as it does when FirstScore passes it to ThreadUtils.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The user_addscore string is used as a format pattern and filled with
					// score.getScore().
					Util.showTextMid(context, String.format(context.getResources().getString(R.string.user_addscore), score.getScore()), R.drawable.right);
				}
			});
		}
	}
}
