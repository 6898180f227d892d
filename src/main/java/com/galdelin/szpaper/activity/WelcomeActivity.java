/*
 * A splash screen that shows today's Gregorian and lunar dates, warns when neither mobile nor
 * Wi-Fi data is connected, and then moves on to MainActivity or GuideActivity. onCreate starts a
 * 3-second timer through the handler and also starts two background tasks: one loads the ad image
 * and one checks the app version. Both tasks post their results back to the same handler, so all
 * view work and every startActivity/finish call runs on the main thread. When the version check
 * reports an update, isUp is set so that the pending timer leaves the navigation to the dialog's
 * buttons.
 */
package com.galdelin.szpaper.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.entity.VersionUpdate;
import com.galdelin.szpaper.util.Lunar;
import com.galdelin.szpaper.util.ThreadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * app启动初始化页类
 * 
 */
public class WelcomeActivity extends BaseActivity {

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;// Display Option for ImageLoader
	/**
	 * Set only when the update dialog is shown; the 3-second timer reads it so it does not open
	 * the next screen underneath the dialog.
	 */
	boolean isUp = false;

	private SharedPreferences sp_sys;

	/**
	 * Taken in onCreate; the M_SYSPARAM_UPDATE case subtracts it to get the milliseconds spent on
	 * the splash.
	 */
	private long startTime;

	/**
	 * Handler message codes: 0 and 1 are the system-parameter paths, 6 carries a VersionUpdate in
	 * msg.obj, and 7 reports a failed version check.
	 */
	private static final int M_SYSPARAM_UPDATE = 0;
	private static final int M_SYSPARAM_NOUPDATE = 1;
	private static final int M_VERSION_OK = 6;
	private static final int M_VERSION_ERR = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.a_welcome);

		sp_sys = getSharedPreferences("sys_set", Context.MODE_PRIVATE);
		startTime = System.currentTimeMillis();

		// 设置启动画面的时间信息
		Calendar cal = Calendar.getInstance();
		// Pattern gives year, month and day followed by the full weekday name in the default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日EEEE");

		// 获取农历
		cal.setTimeZone(TimeZone.getDefault());
		// The lunar date is built from the same Calendar, after its time zone is set, so both text
		// views describe the same day.
		Lunar lunar = new Lunar(cal);

		((TextView) findViewById(R.id.tv_m)).setText(sdf.format(cal.getTime()));
		((TextView) findViewById(R.id.tv_d)).setText(lunar.toString());

		// check the network state
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo gprs = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device with no mobile network type returns null here, so only Wi-Fi is checked. Either
		// way the warning is just a toast and startup goes on.
		if (gprs == null) {
			if (!wifi.isConnected()) {
				// failure to connection to the Internet set
				Toast.makeText(this, "网络连接失败,请检查网络!", Toast.LENGTH_LONG).show();
			}
		} else {
			if (!gprs.isConnected() && !wifi.isConnected()) {
				// failure to connection to the Internet set
				Toast.makeText(this, "网络连接失败,请检查网络!", Toast.LENGTH_LONG).show();
			}
		}

		// The default_ad drawable stands in while loading, for an empty URI and on failure. Images
		// are cached in memory only, and RGB_565 uses 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_ad).showImageForEmptyUri(R.drawable.default_ad)
		.showImageOnFail(R.drawable.default_ad)
				.cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The fallback timer starts at once, before the version check can answer, so the splash
		// ends even if that check hangs.
		handler.obtainMessage(M_SYSPARAM_NOUPDATE).sendToTarget();
		
		ThreadUtils.execute(new GetTopRunnable());

		version();
	}

	/**
	 * 获取系统版本信息
	 */
	private void version() {
		ThreadUtils.execute(new Runnable() {

			@Override
			public void run() {
				// checkVersion runs on this worker thread. A null result is reported as
				// M_VERSION_ERR, and a non-null one travels in msg.obj.
				VersionUpdate vu = ((XApp) getApplication()).checkVersion();
				if (vu == null) {
					handler.obtainMessage(M_VERSION_ERR).sendToTarget();
				} else {
					handler.obtainMessage(M_VERSION_OK, vu).sendToTarget();
				}
			}
		});

	}

	/**
	 * 获取广告图片地址
	 */
	private class GetTopRunnable implements Runnable {

		@Override
		public void run() {
			// The URL is fetched off the main thread. The display call is posted through the
			// handler because ImageView must be touched on the UI thread; an empty URL leaves the
			// placeholder-less view alone.
			final String ad_img = ((XApp)getApplication()).getAd_img();
			if (!TextUtils.isEmpty(ad_img)) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						imageLoader.displayImage(ad_img, (ImageView) findViewById(R.id.iv_ad), options);
					}
				});
			}
		}
	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage and every posted Runnable run on that thread's looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			// show_guide is set by InitUserActivity; until then, the guide opens first.
			if (sp_sys.getBoolean("show_guide", false)) {
				intent = new Intent(WelcomeActivity.this, MainActivity.class);
			} else {
				intent = new Intent(WelcomeActivity.this, GuideActivity.class);
			}
			switch (msg.what) {

			case M_SYSPARAM_UPDATE: // 系统参数更新
				long cost = System.currentTimeMillis() - startTime;
				// More than 2000 ms after onCreate, the next screen opens at once. Otherwise the
				// delay equals the time already spent; for example, 500 ms elapsed posts a 500 ms
				// delay.
				if (cost > 2000) {
					startActivity(intent);
					finish();
				} else {
					postDelayed(new Runnable() {
						public void run() {
							startActivity(intent);
							finish();
						}
					}, cost);
				}
				break;
			case M_SYSPARAM_NOUPDATE: // 系统参数不更新
				// 3s中后跳转，若程序没有获取到版本信息，则意味着 在版本检测出 处理其跳转
				postDelayed(new Runnable() {

					@Override
					public void run() {
						// Skipped once an update dialog is up, when the dialog buttons decide
						// whether to continue or exit, or once the user has left the splash.
						if (!isUp && !isFinishing()) {
							startActivity(intent);
							finish();
						}
					}
				}, 3000);
				break;
			case M_VERSION_ERR: // 版本更新失败
				// A failed version check does nothing here; the pending 3-second timer still opens
				// the next screen.
				break;
			case M_VERSION_OK: // 版本更新
				final VersionUpdate update = (VersionUpdate) msg.obj;
				// No update is needed, so XApp.isLast is recorded and the pending timer handles
				// navigation.
				if (!update.isUpdate()) {
					XApp.isLast = true;
				} else if (!isFinishing()) {
					// Once the timer has opened the next screen, the splash shows no dialog.
					isUp = true;
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							WelcomeActivity.this, AlertDialog.THEME_HOLO_LIGHT);
					// Not cancelable: back would close it with neither button run.
					dialog.setCancelable(false);
					dialog.setTitle("更新提示")
							.setMessage(update.getDesc())
							.setPositiveButton("更新",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											String appdownurl = update.getUrl();
											if (!appdownurl
													.startsWith("http://")
													&& !appdownurl
															.startsWith("https://")) {
												appdownurl = "http://"
														+ appdownurl;
											}
											Uri appUrl = Uri.parse(appdownurl);
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											intent.setData(appUrl);
											startActivity(intent);
											// After handing the URL to a viewer the splash closes
											// without opening the main or guide screen.
											finish();
										}
									});
					// Force 0 offers "取消", which continues into the app; any other value offers
					// only "退出程序", so the user must update or leave.
					if (0 == update.getForce()) { //非强制更新
						// Going on opens the same next screen as the timer: the guide on a first launch.
						dialog.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										startActivity(intent);
										finish();
									}
								});
					} else {
						dialog.setNegativeButton("退出程序",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// Finishing here opens no next screen, and because isUp is
										// already true, the timer will not open one either.
										finish();
									}
								});
					}
					dialog.create().show();
				}
				break;
			default:
				break;
			}

		}
	};
}
