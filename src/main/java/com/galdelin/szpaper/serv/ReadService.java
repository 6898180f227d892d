/*
 * Reads saved articles aloud one after another with the iFlytek speech synthesizer while the
 * service runs. onCreate builds the synthesizer from stored voice settings and starts a background
 * handler thread, and onStartCommand registers three broadcast receivers, picks the article to
 * start from and posts M_READ. Control actions, headset keys and phone call states all become
 * message codes that RHandler runs one at a time on that thread, calling read, play, pause, stop,
 * prev or next. Text of READ_SIZE characters or more is spoken in chunks, with XListenerStub
 * moving through them by the shared contPos, and each finished article leads to the next one.
 * onDestroy quits the thread, releases the synthesizer, unregisters the receivers and broadcasts
 * that reading has finished.
 */
package com.galdelin.szpaper.serv;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.enums.ActionType;
import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 语音朗读服务
 * 
 */
public class ReadService extends Service {
	private static final String TAG = "ReadService";

	/**
	 * Chunk length in characters; content at least this long is split, so 20000 characters are
	 * spoken as chunks of 8192, 8192 and 3616.
	 */
	private static final int READ_SIZE = 8 * 1024;

	/**
	 * Message codes used as msg.what for RHandler; each receiver turns its event into one of
	 * these, and handleMessage maps each code to one method.
	 */
	private static final int M_READ = 0;
	private static final int M_PLAY = 1;
	private static final int M_PAUSE = 2;
	private static final int M_STOP = 3;
	private static final int M_PREV = 4;
	private static final int M_NEXT = 5;
	private static final int M_ADD = 6;
	private static final int M_DEL = 7;
	private static final int M_IFLY = 8;

	private static final int NOTIFICATIONID = 1111;

	/**
	 * Index of the chunk now being spoken; it is written by read() on the handler thread and by
	 * XListenerStub.onCompleted in the synthesizer callback, hence volatile.
	 */
	private volatile int contPos = 0;

	private XApp app;
	/**
	 * The article being read and its TOREAD entry; curAttribute's id is the position that next()
	 * and prev() move from, and a non-null curAttribute marks that reading has begun.
	 */
	private Article article;
	private Attribute curAttribute;

	private XListenerStub xListener;
	/**
	 * Listener given to the current startSpeaking call, kept so that pause, resume and stop are
	 * passed the same listener.
	 */
	private SynthesizerListener listener;

	private ControlRec controlRec;// 控制栏控制广播
	private PhoneStatRec phoneStatRec;// 电话状态广播
	private MediaButtonRec mediaButtonRec;// 耳机线控广播
	private SparseArray<String> channelName;
	private SpeechSynthesizer speechSynthesizer;
	private SharedPreferences sp_ifly_set;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		// The app id goes to SpeechUtility before the synthesizer is created below.
		SpeechUtility.getUtility(ReadService.this).setAppid("YOUR_IFLYTEK_APPID");
		app = (XApp) getApplication();
		sp_ifly_set = getSharedPreferences("ifly_set", MODE_PRIVATE);

		controlRec = new ControlRec();
		phoneStatRec = new PhoneStatRec();
		mediaButtonRec = new MediaButtonRec();
		// mInitListener is a field initializer, so it is set before this runs; a nonzero init code
		// stops the service.
		speechSynthesizer = new SpeechSynthesizer(this, mInitListener);
		// Needs sp_ifly_set, which is assigned above, to read the stored engine and voice
		// settings.
		iflyParamSet();
		channelName = new SparseArray<String>();
		List<Channel> chs = DBDataHelper.getInstance().getChannels();
		// stopSelf only asks for a stop, so creation goes on and the handler below still exists
		// when onDestroy uses it.
		if (null == chs) {
			stopSelf();
		} else {
			Iterator<Channel> iterator = chs.iterator();
			while (iterator.hasNext()) {
				Channel c = iterator.next();
				channelName.append(c.getId(), c.getName());
			}
		}
		// Every command runs in order on this one background thread, so synthesizer calls never
		// overlap.
		HandlerThread t = new HandlerThread(TAG);
		t.start();
		handler = new RHandler(t.getLooper(), this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		// A start while an article is being read goes on with it: the receivers are registered and
		// the reading begun by the first start only.
		if (null != curAttribute) {
			return super.onStartCommand(intent, flags, startId);
		}
		// Registered before any early stopSelf return below, so the receivers exist when onDestroy
		// unregisters them.
		builtBroad_Ctrl();
		builtBroad_MediaBtn();
		builtBroad_Phone();

		// Looked up with id 0 and flag false; next() and prev() pass the current id with true and
		// false.
		Attribute attribute = DBDataHelper.getInstance().getAttribute(
				ActionType.TOREAD, 0L, false);
		if (null == attribute) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		curAttribute = attribute;
		article = attribute.getArticle();
		if (article == null) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		// The first read runs on the handler thread like every later command.
		handler.sendEmptyMessage(M_READ);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Ends the handler thread first, so no queued command reaches the destroyed synthesizer.
		handler.getLooper().quit();
		if (null != speechSynthesizer) {
			speechSynthesizer.destory();
		}
		unregisterReceiver(controlRec);
		unregisterReceiver(mediaButtonRec);
		unregisterReceiver(phoneStatRec);
		sendFinishMsg();
		stopForeground(true);
	}

	// 阅读方法，阅读分为两种情况: 1. 内容小于指定长度 2. 内容大于指定长度
	private void read() {
		// Empty or missing text ends the service instead of starting speech.
		String articleContent = app.getArticleTxtContent(article);
		if (TextUtils.isEmpty(articleContent)) {
			stopSelf();
			return;
		}
		// A length of exactly 8192 takes the split path and gives one chunk; 8191 is spoken whole.
		if (articleContent.length() >= READ_SIZE) {
			List<String> cons = splitContent(articleContent);
			xListener = new XListenerStub(cons);
			listener = xListener;
			// Each article read here, at start, next or prev, begins at its first chunk.
			contPos = 0;
			read(cons.get(contPos), xListener);
		} else {
			// aListener moves on to the next article when the whole text finishes.
			listener = aListener;
			read(articleContent, aListener);
		}
		// Tells listeners which article is now being read, by id and title.
		Intent intent = new Intent("com.galdelin.szpaper.read.update.notify");
		intent.putExtra("article_id", article.getArticleId());
		intent.putExtra("title", article.getTitle());
		sendBroadcast(intent);
	}

	private void next() {
		// Flag true asks for the entry after the current one; when none is found the service
		// stops, which ends reading at the end of the list.
		Attribute attribute = DBDataHelper.getInstance().getAttribute(ActionType.TOREAD, curAttribute.getId(), true);
		if (null == attribute || null == attribute.getArticle()) {
			stopSelf();
			return;
		}
		curAttribute = attribute;
		article = attribute.getArticle();
		read();
	}

	private void prev() {
		// Flag false asks for the entry before the current one; when none is found the service
		// stops.
		Attribute attribute = DBDataHelper.getInstance().getAttribute(ActionType.TOREAD, curAttribute.getId(), false);
		if (null == attribute || null == attribute.getArticle()) {
			stopSelf();
			return;
		}
		curAttribute = attribute;
		article = attribute.getArticle();
		read();
	}

	private void pause() {
		// The stored listener ties the pause to the speech started by read().
		speechSynthesizer.pauseSpeaking(listener);
	}

	private void stop() {
		speechSynthesizer.stopSpeaking(listener);
		// Stopping speech also ends the service, and onDestroy then does the cleanup.
		stopSelf();
	}

	private void play() {
		// Resumes with the same listener, so a split article carries on from the chunk at contPos.
		speechSynthesizer.resumeSpeaking(listener);
	}

	private void add() {

	}

	private void del() {

	}

	private void ifly() {
		// Copies the current stored preferences into the synthesizer again.
		iflyParamSet();
	}

	private void read(String out, SynthesizerListener listener) {
		speechSynthesizer.startSpeaking(out, listener);
	}

	// 拆分文章内容
	private List<String> splitContent(String con) {
		// Capacity is the chunk count plus one; 16384 characters give two chunks, since the loop
		// ends when i reaches the length, and the last chunk of any other length is shorter than
		// READ_SIZE.
		List<String> ret = new ArrayList<String>(con.length() / READ_SIZE + 1);
		for (int i = 0; i < con.length(); i += READ_SIZE) {
			ret.add(con.substring(i, Math.min(i + READ_SIZE, con.length())));
		}
		return ret;
	}

	// 文章读完毕
	private void sendFinishMsg() {
		// Sent from onDestroy, so listeners learn that reading ended whatever caused the stop.
		Intent intents = new Intent("com.galdelin.szpaper.speak.finish");
		sendBroadcast(intents);
	}

	// 文章阅读启动提醒
	private void sendUpdateMsg(long articleId) {
		Intent intent = new Intent("com.galdelin.szpaper.speak.update");
		intent.putExtra("articleId", articleId);
		sendBroadcast(intent);
	}

	/**
	 * 注册广播
	 */
	private void builtBroad_Ctrl() {
		IntentFilter controlIntent = new IntentFilter();
		controlIntent.addAction("com.galdelin.szpaper.read.play");
		controlIntent.addAction("com.galdelin.szpaper.read.pause");
		controlIntent.addAction("com.galdelin.szpaper.read.stop");
		controlIntent.addAction("com.galdelin.szpaper.read.prev");
		controlIntent.addAction("com.galdelin.szpaper.read.next");
		controlIntent.addAction("com.galdelin.szpaper.read.add");
		controlIntent.addAction("com.galdelin.szpaper.read.del");
		controlIntent.addAction("com.galdelin.szpaper.read.ifly");

		// On API 33 and later the receiver is registered as not exported, so other apps cannot
		// send these control actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(controlRec, controlIntent, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(controlRec, controlIntent);
		}
	}

	private void builtBroad_Phone() {
		// 监听电话状态广播变化
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		registerReceiver(phoneStatRec, filter);
	}

	private void builtBroad_MediaBtn() {
		// 监听耳机线控广播变化
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MEDIA_BUTTON");
		// The highest usual priority puts this receiver early for ordered media-button broadcasts,
		// so its abortBroadcast keeps them from lower receivers.
		filter.setPriority(1000);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mediaButtonRec, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mediaButtonRec, filter);
		}
	}

	/******************** handler **********************************************/
	private RHandler handler;

	private class RHandler extends Handler {
		private Context context;

		public RHandler(Looper looper, Context ctx) {
			super(looper);
			this.context = ctx;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (null == msg) {
				return;
			}
			// Each case runs on the handler thread in the order the messages were posted.
			switch (msg.what) {
			case M_READ:
				read();
				break;
			case M_PLAY:
				play();
				// Play and pause are announced after the synthesizer call so a notification can
				// show the new state.
				sendBroadcast(new Intent("com.galdelin.szpaper.read.play.notify"));
				break;
			case M_PAUSE:
				pause();
				sendBroadcast(new Intent("com.galdelin.szpaper.read.pause.notify"));
				break;
			case M_STOP:
				stop();
				break;
			case M_PREV:
				prev();
				break;
			case M_NEXT:
				next();
				break;
			case M_ADD:
				add();
				break;
			case M_DEL:
				del();
				break;
			case M_IFLY:
				ifly();
				break;
			}
		}
	};

	private void iflyParamSet() {
		speechSynthesizer.setParameter("engine_type",
				sp_ifly_set.getString("engine_preference", "local"));
		if (sp_ifly_set.getString("engine_preference", "local")
				.equalsIgnoreCase("local")) {
			speechSynthesizer.setParameter("voice_name",
					sp_ifly_set.getString("role_cn_preference", "xiaoyan"));
		} else {
			speechSynthesizer.setParameter("voice_name", sp_ifly_set.getString(
					"role_cn_preference", "xiaoyan"));
		}
		speechSynthesizer.setParameter("speed",
				sp_ifly_set.getString("speed_preference", "50"));
		speechSynthesizer.setParameter("pitch",
				sp_ifly_set.getString("pitch_preference", "50"));
		speechSynthesizer.setParameter("volume",
				sp_ifly_set.getString("volume_preference", "50"));
	}

	private class ControlRec extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "ControlRec:intent=" + intent);
			String action = intent.getAction();
			// Each control action posts the matching message; unknown actions post nothing.
			if ("com.galdelin.szpaper.read.play".equals(action)) {
				handler.sendEmptyMessage(M_PLAY);
			} else if ("com.galdelin.szpaper.read.pause".equals(action)) {
				handler.sendEmptyMessage(M_PAUSE);
			} else if ("com.galdelin.szpaper.read.stop".equals(action)) {
				handler.sendEmptyMessage(M_STOP);
			} else if ("com.galdelin.szpaper.read.prev".equals(action)) {
				handler.sendEmptyMessage(M_PREV);
			} else if ("com.galdelin.szpaper.read.next".equals(action)) {
				handler.sendEmptyMessage(M_NEXT);
			} else if ("com.galdelin.szpaper.read.add".equals(action)) {
				handler.sendEmptyMessage(M_ADD);
			} else if ("com.galdelin.szpaper.read.del".equals(action)) {
				handler.sendEmptyMessage(M_DEL);
			} else if ("com.galdelin.szpaper.read.ifly".equals(action)) {
				handler.sendEmptyMessage(M_IFLY);
			}
			// abortBroadcast is meant for ordered broadcasts only, so plain broadcasts take the
			// other branch.
			if (this.isOrderedBroadcast()) {
				this.abortBroadcast();
			} else {
				this.clearAbortBroadcast();
			}
		}

	}

	/**
	 * 耳机线控广播接受类
	 * 
	 */
	private class MediaButtonRec extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "MediaButtonRec:intent=" + intent);
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				// 获取key事件
				KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// 按下事件:ACTION_DOWN 松开事件:ACTION_UP
				if (null == keyEvent || KeyEvent.ACTION_UP != keyEvent
						.getAction()) {
					return;
				}
				// 按键的编码:表示耳机的哪个按键被按下 callbyother表示是否为长按事件
				int keyCode = keyEvent.getKeyCode();
				// A key held for more than 1000 ms counts as a long press.
				boolean callbyother = (keyEvent.getEventTime() - keyEvent
						.getDownTime()) > 1000;

				// Play-pause and the headset hook post M_PAUSE; other keys post nothing.
				switch (keyCode) {
				case KeyEvent.KEYCODE_HEADSETHOOK:// 按键码
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					handler.sendEmptyMessage(M_PAUSE);
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					if (callbyother) {
						handler.sendEmptyMessage(M_NEXT);
					} else {
						handler.sendEmptyMessage(M_NEXT);
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					if (callbyother) {
						handler.sendEmptyMessage(M_PREV);
					} else {
						handler.sendEmptyMessage(M_PREV);
					}
					break;
				default:
					break;
				}
				abortBroadcast();// 终止广播
			}
		}
	}

	/**
	 * 等同于系统广播，电话来时，暂停播放，电话走时，继续播放
	 * 
	 */
	private class PhoneStatRec extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Service.TELEPHONY_SERVICE);
			// The call state is read from TelephonyManager rather than from the intent: ringing or
			// off-hook pauses speech and idle resumes it.
			switch (telephony.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				handler.sendEmptyMessage(M_PAUSE);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				handler.sendEmptyMessage(M_PAUSE);
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				handler.sendEmptyMessage(M_PLAY);
				break;
			}

		}
	}

	/**
	 * Speaks the chunks of a split article in order and moves to the next article after the last
	 * one.
	 */
	private class XListenerStub extends SynthesizerListener.Stub {
		private List<String> list;

		public XListenerStub(List<String> list) {
			this.list = list;
		}

		@Override
		public void onSpeakBegin() throws RemoteException {
		}

		@Override
		public void onSpeakPaused() throws RemoteException {
		}

		@Override
		public void onCompleted(int code) throws RemoteException {
			// Code 0 means the chunk finished normally; with 3 chunks, finishing index 2 makes
			// contPos 3, which resets it to 0 and posts M_NEXT.
			if (code == 0) {
				contPos++;
				if (contPos >= list.size()) {
					contPos = 0;
					handler.sendEmptyMessage(M_NEXT);
				} else {
					// The next chunk starts straight from this callback rather than through the
					// handler.
					read(list.get(contPos), xListener);
				}
			}
		}

		@Override
		public void onSpeakProgress(int progress) throws RemoteException {

		}

		@Override
		public void onBufferProgress(int progress) throws RemoteException {
		}

		@Override
		public void onSpeakResumed() throws RemoteException {
		}
	}

	/**
	 * Listener for articles shorter than READ_SIZE, spoken in a single call.
	 */
	private SynthesizerListener aListener = new SynthesizerListener.Stub() {
		@Override
		public void onSpeakBegin() throws RemoteException {
			Log.d(TAG, "onSpeakBegin");
		}

		@Override
		public void onSpeakPaused() throws RemoteException {
		}

		@Override
		public void onCompleted(int error) throws RemoteException {
			Log.d(TAG, "onCompleted code=" + error);
			// Only a completion with code 0 moves on, so an error leaves reading stopped on this
			// article.
			if (error == 0) {
				handler.sendEmptyMessage(M_NEXT);
			}
		}

		@Override
		public void onSpeakProgress(int progress) throws RemoteException {
		}

		@Override
		public void onBufferProgress(int progress) throws RemoteException {
		}

		@Override
		public void onSpeakResumed() throws RemoteException {
		}
	};

	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(ISpeechModule module, int code) {
			Log.d(TAG, "InitListener onInit() code=" + code);
			// A nonzero init code means the synthesizer cannot be used, so the service stops.
			if (code != 0) {
				stopSelf();
			}
		}

	};
}
