/*
 * Downloads the articles of every channel marked for offline reading so they can be read without a
 * network. onStartCommand reads the per-channel article count and the image preference from
 * user_set, loads the offline channels and runs a DownLoadTask. For each channel the task fetches
 * and stores the article list and preloads thumbnails. It then fetches the full contents in one
 * request, rewrites or strips their images and saves each body, reporting percentages to the
 * database and through broadcasts. Stopping relies on a running flag, and every abort path resets
 * the stored channel progress.
 */
package com.galdelin.szpaper.serv;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 离线下载
 */
public class OfflineDownloadService extends Service {
	private static final String TAG = "OfflineDownloadService";
	public static final int DOWNLOAD_NOTIFY = 9999;

	private static final SimpleDateFormat DFT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Group 2 captures the quoted src value of each img tag; groups 1 and 3 are the attributes
	 * around it.
	 */
	private static final Pattern PATTERN = Pattern.compile("<img(.+?)src=\"(.+?)\"(.+?)>");


	private XApp app;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	
	private List<Channel> channels;	
	private DownLoadTask task;
	private int size;
	private boolean isImg = false;
	
	@Override
	public void onCreate() {
		app = (XApp) getApplication();
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp = getSharedPreferences("user_set", Context.MODE_PRIVATE);		
		// download_size defaults to 20 articles per channel; pic defaults to true, which caches
		// and links images rather than stripping them.
		size = sp.getInt("download_size", 20);
		isImg = sp.getBoolean("pic", true);

		channels = DBDataHelper.getInstance().getOfflineChannels();
		task = new DownLoadTask();
		task.execute();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel(true);
			// onCancelled runs only after doInBackground returns, so stop clears the running flag
			// at once and the loop exits at its next check.
			task.stop();
			task = null;
		}
		DBDataHelper.getInstance().resetOfflineChannelProgress();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class DownLoadTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * volatile because stop is called on the main thread while doInBackground reads the flag
		 * on a worker thread.
		 */
		private volatile boolean running = true;// 是否正在运行
		String currentText = "";

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (channels == null || channels.size() <= 0) {
				return null;
			}
			if (!running) {
				return null;
			}
			for (Channel ch : channels) {
				if(!running){
					DBDataHelper.getInstance().resetOfflineChannelProgress();
					return null;
				}
				currentText = "正在下载["+ch.getName()+"]";
				Log.d(TAG, "正在下载["+ch.getName()+"]");
				// A null list result marks the channel 100% and moves on to the next one.
				JSONArray arr = app.getArticles(ch.getId(), ch.getSelectSrcsStr(), size, 1, ch.isOnlySrc());
				if(!running){
					DBDataHelper.getInstance().resetOfflineChannelProgress();
					return null;
				}
				if (arr == null) {
					DBDataHelper.getInstance().updateOfflineChannelProgress(ch.getId(), 100);
					publishProgress(100, ch.getId());
					continue;
				}
				List<Article> arts = new ArrayList<Article>();
				for (int i = 0; i < arr.size(); i++) {
					JSONObject json = arr.getJSONObject(i);
					Article article = Article.parse(json);
					if (null != article) {
						arts.add(article);
					}
				}
				if(!running){
					DBDataHelper.getInstance().resetOfflineChannelProgress();
					return null;
				}
				if (arts == null || arts.isEmpty()) {
					DBDataHelper.getInstance().updateOfflineChannelProgress(ch.getId(), 100);
					publishProgress(100, ch.getId());
					continue;
				}
				Log.d(TAG, "频道["+ch.getName()+"]列表条数："+arts.size());
				if(!running){
					DBDataHelper.getInstance().resetOfflineChannelProgress();
					return null;
				}
				DBDataHelper.getInstance().addArticles(arts);

				StringBuffer sb = new StringBuffer();
				List<String> imgurls = new ArrayList<String>();
				for (int i = 0; i < arts.size(); i++) {
					Article article = arts.get(i);
					sb.append(article.getArticleId()).append(",");
					if (!TextUtils.isEmpty(article.getThumbnail())) {
						imgurls.add(article.getThumbnail());
					}
				}
				// Thumbnails are loaded synchronously into the memory and disk caches set by
				// options, whatever the pic preference says.
				for (String img : imgurls) {
					imageLoader.loadImageSync(img, options);
				}

				// Drops the trailing comma; arts is non-empty here, so ids 11 and 12 give "11,12,"
				// and then "11,12".
				String aids = sb.substring(0, sb.length() - 1);
				if(!running){
					DBDataHelper.getInstance().resetOfflineChannelProgress();
					return null;
				}
				String res = app.getArticleCotent(aids);
				if (res != null) {
					JSONObject json = JSON.parseObject(res);
					JSONObject body = json.getJSONObject("body");
					// The refresh time and the final 100% are written only when the detail list
					// has at least one entry; otherwise the channel keeps whatever progress it
					// had.
					if (body != null) {
						JSONArray ads = body.getJSONArray("articleDetailList");
						if (ads != null && ads.size() >= 1) {
							if (!running) {
								DBDataHelper.getInstance().resetOfflineChannelProgress();
								return null;
							}
							Log.d(TAG, "频道["+ch.getName()+"]详细条数："+ads.size());
							for (int i = 0; i < ads.size(); i++) {
								if(!running){
									DBDataHelper.getInstance().resetOfflineChannelProgress();
									return null;
								}
								JSONObject article = ads.getJSONObject(i);
								if (article != null) {
									String content = article.getString("content");
									if (!TextUtils.isEmpty(content)) {
										List<String> imgs = new ArrayList<String>();
										if (isImg) {
											Matcher m = PATTERN.matcher(content);
											while (m.find()) {
												imgs.add(m.group(2));
											}
											for(String img : imgs){
												if(!running){
													DBDataHelper.getInstance().resetOfflineChannelProgress();
													return null;
												}
												Bitmap bitmap = imageLoader.loadImageSync(img, options);
												if(null != bitmap){
													String file = imageLoader.getDiskCache().get(img).getAbsolutePath();
													// Pattern.quote and quoteReplacement keep characters
													// in the url and file path from acting as regex
													// syntax. replaceFirst swaps one occurrence per
													// captured src, so a url appearing twice is captured
													// twice and both copies are rewritten in turn.
													content = content.replaceFirst(Pattern.quote(img), Matcher.quoteReplacement("file://"+file));
												}											
											}
											// Prepended so the locally linked images scale to the
											// view width instead of their natural size.
											String imgcss = "<style>img{width:100% !important;height:auto !important;}</style>";
											content = imgcss + content;
										}else{
											// With images off, this removes opening and closing
											// img tags, so the saved body contains no img tags.
											content = content.replaceAll("<\\/?img[^<^>]*\\/?>", "");
										}
										if(!running){
											DBDataHelper.getInstance().resetOfflineChannelProgress();
											return null;
										}
										// The body is keyed by the md5 of the article id written
										// as decimal text.
										app.saveContent(content, Util.md5(String.valueOf(article.getLongValue("articleId"))));
										// The percent uses the zero-based index, so 4 details
										// report 0, 25, 50 and 75, and the 100 written after the
										// loop completes the channel.
										DBDataHelper.getInstance().updateOfflineChannelProgress(ch.getId(), i * 100 / ads.size());
										int percent = i * 100 / ads.size();
										publishProgress(percent, ch.getId());
									}
								}
							} //end for
							String refreshtime = DFT.format(new Date());
							ContentValues values = new ContentValues();
							values.put("refresh_time", refreshtime);
							DBDataHelper.getInstance().updateChannel(ch, values);
							if (!running) {
								DBDataHelper.getInstance().resetOfflineChannelProgress();
								return null;
							}
							DBDataHelper.getInstance().updateOfflineChannelProgress(ch.getId(), 100);
							publishProgress(100, ch.getId());
						}
					}
				}		
			} //end for
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread; values[0] is the percent and values[1] the channel id, in
			// the order passed to publishProgress.
			if (running) { //发送广播
				Intent intent = new Intent("com.galdelin.szpaper.offline.update");
				intent.putExtra("channel_id", values[1]);
				intent.putExtra("progress", values[0]);
				sendBroadcast(intent);
			}else{
				DBDataHelper.getInstance().resetOfflineChannelProgress();
			}
			
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reached only after a normal finish; a cancelled task gets onCancelled instead, and
			// onDestroy does the cleanup.
			OfflineDownloadService.this.stopSelf();
		}

		@Override
		protected void onCancelled() {
			running = false;
		}

		public void stop() {
			running = false;
		}
	}

	
}
