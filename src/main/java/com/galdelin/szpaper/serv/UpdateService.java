/*
 * Downloads an update package into the app's cache directory, shows its progress in one
 * notification, and then opens the system installer. onStartCommand creates the notification
 * manager and builder that showProgress and showDone share, then starts a VFileDownloader with no
 * handler, so the listener runs on the download thread. When the download finishes, offerInstall
 * points an ACTION_VIEW intent at a content URI that ApkProvider serves from the same file that
 * apkFile names. When it fails, the notification reports the failure. In both cases the service
 * then stops itself.
 */
package com.galdelin.szpaper.serv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.galdelin.szpaper.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 下载"update_url"指向的新版本安装包，通知栏显示进度，下载完成后打开安装界面（也可点通知安装）。
 * 安装包由 ApkProvider 以 content:// 地址交给系统安装程序。
 */
public class UpdateService extends Service {
	/**
	 * This id never changes, so each showProgress and showDone call replaces the one notification
	 * instead of adding another.
	 */
	private static final int NOTIFICATIONID = 1112;
	private static final String CHANNEL_ID = "update";
	/**
	 * Name of the intent extra that holds the download address.
	 */
	public static final String ARG_URL = "update_url";
	/**
	 * offerInstall builds its URI with this authority, so the installer reaches ApkProvider only
	 * if the provider is registered under the same name.
	 */
	public static final String AUTHORITY = "com.galdelin.szpaper.update";
	/**
	 * One name serves as the cache file name, the URI path and the display name that query
	 * reports.
	 */
	private static final String APK_NAME = "update.apk";
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private NotificationManager nm;
	private Notification.Builder builder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		builder = new Notification.Builder(this);
		// Notification channels exist only from API 26, so older systems skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId(CHANNEL_ID);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(R.string.app_name) + "下载更新").setOngoing(true);
		// Shows 0% before the download thread has reported anything.
		showProgress(0);

		// Thread id 0 is what the listener receives. The null handler makes every callback,
		// including notify and startActivity, run on the download thread.
		VFileDownloader downloader = new VFileDownloader(0, intent.getStringExtra(ARG_URL),
				apkFile(this).getAbsolutePath(), null);
		downloader.setOnDownloadListener(new VFileDownloader.OnDownloadListener() {
			@Override
			public void onProgress(int threadId, int progress) {
				showProgress(progress);
			}

			@Override
			public void onFinish(int threadId) {
				// The downloader calls onFinish only after renaming its temp file to savePath, so
				// the provider can open a complete file.
				offerInstall();
				stopSelf();
			}

			@Override
			public void onError(int threadId, int error) {
				// No content intent is set, so tapping the failure notice only dismisses it.
				showDone("下载失败", null);
				stopSelf();
			}
		});
		downloader.start();
		// With START_NOT_STICKY the system does not restart the service if the process is killed
		// mid-download.
		return START_NOT_STICKY;
	}

	private void showProgress(int progress) {
		// The maximum of 100 matches the downloader's percent scale. When the size is unknown,
		// progress stays at 0.
		builder.setProgress(100, progress, false)
				.setContentText(String.format(getString(R.string.tip_notify_download_text), progress));
		nm.notify(NOTIFICATIONID, builder.build());
	}

	private void showDone(String text, PendingIntent contentIntent) {
		// setProgress(0, 0, false) removes the bar, and auto-cancel with not-ongoing lets the user
		// dismiss the notice.
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(false)
				.setAutoCancel(true).setProgress(0, 0, false).setContentText(text)
				.setContentIntent(contentIntent);
		nm.notify(NOTIFICATIONID, builder.build());
	}

	private void offerInstall() {
		Intent install = new Intent(Intent.ACTION_VIEW);
		// ApkProvider ignores the path and always serves apkFile.
		install.setDataAndType(Uri.parse("content://" + AUTHORITY + "/" + APK_NAME), APK_TYPE);
		// NEW_TASK is required to start an activity from a Service. The read grant lets the
		// installer open the content URI.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Android 12 and later require FLAG_IMMUTABLE on a PendingIntent. FLAG_UPDATE_CURRENT
		// refreshes an existing request-0 intent.
		showDone("下载完成，点击安装", PendingIntent.getActivity(this, 0, install,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		startActivity(install);
	}

	static File apkFile(Context context) {
		return new File(context.getCacheDir(), APK_NAME);
	}

	/**
	 * 只读地提供下载好的安装包
	 */
	public static class ApkProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Any URI and any mode open the same file, read-only.
			return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return APK_TYPE;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			// Reports the name and byte size through the standard openable columns. File.length()
			// gives 0 if the file is missing.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME,
					OpenableColumns.SIZE });
			cursor.addRow(new Object[] { APK_NAME, apkFile(getContext()).length() });
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The provider is read-only: insert, delete and update change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
