package com.galdelin.szpaper.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelin.szpaper.R;

/**
 * The share prompt: a popup telling how to earn the score of one task type (the numbers FirstScore
 * uses), shown once per type and never again. Building the object shows it; the listener, if
 * any, hears when it closes.
 */
public class PopShare {

	public interface OnDissmissListener {
		void onDissmiss();
	}

	public PopShare(Activity activity, int type, final OnDissmissListener listener) {
		int tip;
		// Only 50, 52, 53 and 54 have a tip; any other type shows nothing.
		switch (type) {
		case 50:
			tip = R.string.pop_share_50;
			break;
		case 52:
			tip = R.string.pop_share_52;
			break;
		case 53:
			tip = R.string.pop_share_53;
			break;
		case 54:
			tip = R.string.pop_share_54;
			break;
		default:
			// When nothing is shown, the listener is never called.
			return;
		}
		SharedPreferences preferences = activity.getSharedPreferences("user_guide", 0);
		if (preferences.getBoolean("POP_SHARE_" + type, false)) {
			return;
		}
		// Marked before showing, so a popup that never appears is not offered again; commit writes
		// at once.
		preferences.edit().putBoolean("POP_SHARE_" + type, true).commit();

		View view = LayoutInflater.from(activity).inflate(R.layout.l_popshare, null);
		((TextView) view.findViewById(R.id.pop_share_text)).setText(tip);
		// Focusable, so the back key can close it.
		final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a tap outside or the back key close it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.popwinAnimation);
		view.findViewById(R.id.pop_share_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		if (listener != null) {
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					listener.onDissmiss();
				}
			});
		}
		// Centred on the activity's decor view; the activity's window must already be showing.
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
}
