/*
 * Asks for a one-time score award for share types 50 through 56. The constructor calls share() at
 * once; share() checks that type's flag in the "user_guide" preferences, sets the flag, and then
 * hands a GetScore task to ThreadUtils with aid 0. If the flag is already set, or the type is not
 * in that range, share() returns without scheduling anything.
 */
package com.galdelin.szpaper.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class FirstScore {
	private Activity activity;
	private int share_type = 0;

	public FirstScore(Activity activity, int share_type, Context context) {
		this.activity = activity;
		this.share_type = share_type;
		share();
	}

	public void share() {
		SharedPreferences preferences = activity.getSharedPreferences("user_guide", 0);
		// Each score type is only requested once; the flag is stored before the request.
		switch (share_type) {
		case 50:
			if (preferences.getBoolean("SCORE_50_1", false)) {
				return;
			}
			preferences.edit().putBoolean("SCORE_50_1", true).commit();
			break;
		case 51:
			if (preferences.getBoolean("SCORE_51_1", false)) {
				return;
			}
			preferences.edit().putBoolean("SCORE_51_1", true).commit();
			break;
		case 52:
			if (preferences.getBoolean("SCORE_52_1", false)) {
				return;
			}
			preferences.edit().putBoolean("SCORE_52_1", true).commit();
			break;
		case 53:
			if (preferences.getBoolean("SCORE_53_1", false)) {
				return;
			}
			preferences.edit().putBoolean("SCORE_53_1", true).commit();
			break;
		case 54:
			if (preferences.getBoolean("SCORE_54_1", false)) {
				return;
			}
			preferences.edit().putBoolean("SCORE_54_1", true).commit();
			break;
		case 55:
			if (preferences.getBoolean("SCORE_55_1", false)) {
				return;
			}
			preferences.edit().putBoolean("SCORE_55_1", true).commit();
			break;
		case 56:
			if (preferences.getBoolean("SCORE_56_1", false)) {
				return;
			}
			preferences.edit().putBoolean("SCORE_56_1", true).commit();
			break;
		default:
			// A type outside 50–56, such as 57, returns here, so no flag is written and no task
			// runs.
			return;
		}
		// Runs the score request through ThreadUtils; GetScore posts its own message back to the
		// UI thread.
		ThreadUtils.execute(new GetScore(activity, share_type, 0L));
	}

}
