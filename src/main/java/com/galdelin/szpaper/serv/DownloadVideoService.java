/*
 * Downloads one video in the background and mirrors its progress in a notification and in app-wide
 * broadcasts. onStartCommand builds the notification, resolves a save path under the external
 * cache, and starts a VFileDownloader. The downloader's listener updates the notification text and
 * sends update, finish or error broadcasts. Finish or error cancels the app's notifications and
 * stops the service, and onDestroy stops the downloader.
 */
package com.galdelin.szpaper.serv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.activity.MainActivity;
import com.galdelin.szpaper.util.Util;

import java.io.File;

public class DownloadVideoService extends Service{
	private static final String TAG = "DownloadVideoService";
	private static final int NOTIFICATIONID = 1111;
	
	public static final String ARG_URL="downloadurl";
	
	private VFileDownloader downloader;
	private NotificationManager nm;
	private Notification notification;
	private RemoteViews views;
	
	/**
	 * Reads the views, notification and nm fields, which onStartCommand assigns before the
	 * downloader is given this listener.
	 */
	private VFileDownloader.OnDownloadListener listener=new VFileDownloader.OnDownloadListener() {		
		@Override
		public void onProgress(int threadId, int progress) {
			// The progress value fills the placeholder of tip_notify_download_text, so a progress
			// of 42 shows 42 in that text, and the same value is broadcast.
			views.setTextViewText(R.id.l_dlvideo_progress, String.format(getString(R.string.tip_notify_download_text), progress));
			notification.contentView = views;		
			nm.notify(NOTIFICATIONID, notification);
			sendUpdateBroad(progress);
		}
		@Override
		public void onFinish(int threadId) {
			views.setTextViewText(R.id.l_dlvideo_progress, String.format(getString(R.string.tip_notify_download_text), 100));
			notification.contentView = views;		
			nm.notify(NOTIFICATIONID, notification);		

			// The 100% update is removed at once, because cancelAll clears every notification this
			// app has posted, not only this one.
			nm.cancelAll();			
			sendFinishBroad();
			DownloadVideoService.this.stopSelf();
		}
		@Override
		public void onError(int threadId, int error) {
			nm.cancelAll();		
			sendErrorBroad();
			DownloadVideoService.this.stopSelf();
		}			
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);  
		Intent notificationIntent = new Intent(this, MainActivity.class);  
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        notification = new Notification();	
        notification.icon = android.R.drawable.stat_sys_download;
        notification.tickerText = getString(R.string.app_name) + "下载视频";
        notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_LIGHTS;
		views = new RemoteViews(this.getPackageName(), R.layout.l_downloadvideo);
		notification.contentView = views;		
		nm.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		// recoverBuilder rebuilds the legacy notification through a Builder so the channel id,
		// titles, starting text of 0% and tap intent to MainActivity can be attached; the listener
		// later edits the contentView of this rebuilt object.
		notification = Notification.Builder.recoverBuilder(this, notification).setChannelId(TAG).setContentTitle(getString(R.string.app_name) + "下载视频").setContentText(String.format(getString(R.string.tip_notify_download_text), 0)).setContentIntent(contentIntent).build();
		
		// The url comes with the intent. A restart after the process was killed would bring a null
		// intent, so the service asks for none (START_NOT_STICKY below).
		String url = intent.getStringExtra(DownloadVideoService.ARG_URL);	
		// mkdirs creates the nested sd/videos folders inside the app's external cache in one call.
		File dir=new File(getExternalCacheDir(), "sd/videos");
		if(!dir.exists()){
			dir.mkdirs();
		}
		// The file name comes from Util.getFileNameWithType applied to the url, so two urls
		// yielding the same name share one path.
		String savePath = dir.getAbsolutePath() + File.separator + Util.getFileNameWithType(url);		
		downloader=new VFileDownloader(0, url, savePath, null);
		downloader.setOnDownloadListener(listener);
		downloader.start();	
		nm.notify(NOTIFICATIONID, notification);
		
		return START_NOT_STICKY;
	}

	private void sendUpdateBroad(int progress){//发送广播
		Intent intent=new Intent("com.galdelin.szpaper.dlvideo.update");
		intent.putExtra("progress",progress);
		sendBroadcast(intent);
	}
	
	private void sendFinishBroad(){//发送广播
		Intent intent=new Intent("com.galdelin.szpaper.dlvideo.finish");
		sendBroadcast(intent);
	}
	
	private void sendErrorBroad(){//发送广播
		Intent intent=new Intent("com.galdelin.szpaper.dlvideo.error");
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		downloader._stop();
		nm.cancelAll();
		super.onDestroy();
	}
}
