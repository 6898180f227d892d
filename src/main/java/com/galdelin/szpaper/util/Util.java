package com.galdelin.szpaper.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelin.szpaper.R;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Small helpers shared by the screens: toasts, hashes, sizes, times.
 */
public class Util {
	/**
	 * Both formats use the device's default locale and time zone.
	 */
	private final static DateFormat DFT_DATE = new SimpleDateFormat("yyyy-MM-dd");
	private final static DateFormat DFT_FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Short toast; a success also shows the tick icon.
	 */
	public static void showTextS(Context context, CharSequence text, boolean success) {
		// 0 means no icon, which keeps the system toast look.
		show(context, text, success ? R.drawable.right : 0, false);
	}

	public static void showTextS(Context context, int resId, boolean success) {
		showTextS(context, context.getString(resId), success);
	}

	/**
	 * Toast in the middle of the screen with an icon.
	 */
	public static void showTextMid(Context context, CharSequence text, int iconRes) {
		show(context, text, iconRes, true);
	}

	/**
	 * Toast in the middle of the screen, text only.
	 */
	public static void showTextMid_Default(Context context, CharSequence text) {
		show(context, text, 0, true);
	}

	/**
	 * The no-network message.
	 */
	public static void showTestNoNet(Context context) {
		showTextS(context, "网络不给力，请检查网络设置", false);
	}

	private static void show(Context context, CharSequence text, int iconRes, boolean mid) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// A custom view replaces the standard toast look, so text and icon are laid out here.
		if (iconRes != 0) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			// Black at about 80% opacity (0xCC of 0xFF).
			layout.setBackgroundColor(0xCC000000);
			int pad = dpToPx(context.getResources(), 12);
			layout.setPadding(pad, pad, pad, pad);
			ImageView icon = new ImageView(context);
			icon.setImageResource(iconRes);
			layout.addView(icon);
			TextView tv = new TextView(context);
			tv.setText(text);
			tv.setTextColor(0xFFFFFFFF);
			layout.addView(tv);
			toast.setView(layout);
		}
		if (mid) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0–255, and %02x keeps the leading zero: 10
				// gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always available on Java, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A value of the application's meta-data in the manifest, or null.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key or a non-string value gives null.
			return info.metaData == null ? null : info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Whether the app's service of this class is running.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceStart(Context context, Class<?> service) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service.
		List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
		if (infos != null) {
			for (ActivityManager.RunningServiceInfo info : infos) {
				if (service.getName().equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether a package is installed.
	 */
	public static boolean isAppInstall2(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int dpToPx(Resources res, int dp) {
		// Adding 0.5 rounds to the nearest pixel: 12 dp is 18 px at density 1.5 and 16 px at 1.33
		// (15.96).
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()) + 0.5f);
	}

	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * A time as a relative label: now, minutes, hours or days ago (under 10 days), else the date.
	 * A future time gives the full date and time, null an empty string.
	 */
	public static String dealTime(Context context, Date date) {
		if (date == null) {
			return "";
		}
		long ltime = System.currentTimeMillis() - date.getTime();
		// A date ahead of the device clock gives a negative age and is shown as full date and
		// time.
		if (ltime < 0) {
			return DFT_FULL.format(date);
		} else if (ltime < 1000L * 60) {
			return context.getString(R.string.tip_now);
		} else if (ltime < 1000L * 60 * 60) {
			// Whole units, rounded down: 59 min 59 s gives 59.
			return ltime / (1000L * 60) + context.getString(R.string.tip_mins);
		} else if (ltime < 1000L * 60 * 60 * 24) {
			// 90 minutes gives 1 plus tip_hours.
			return ltime / (1000L * 60 * 60) + context.getString(R.string.tip_hours);
		} else if (ltime < 1000L * 60 * 60 * 24 * 10) {
			// Below 10 days; from 10 days on, the plain date.
			return ltime / (1000L * 60 * 60 * 24) + context.getString(R.string.tip_days);
		}
		return DFT_DATE.format(date);
	}

	/**
	 * PNG bytes of a bitmap, e.g. a share thumbnail; recycles it when asked.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 is ignored.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Recycling here is fine, as the bytes are already in out.
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/**
	 * The file name with its extension at the end of a URL, without query or fragment: e.g.
	 * "http://host/v/a.mp4?x=1" gives "a.mp4".
	 */
	public static String getFileNameWithType(String url) {
		String name = url;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		// A URL ending in '/' gives "", and one without '/' is returned whole.
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
