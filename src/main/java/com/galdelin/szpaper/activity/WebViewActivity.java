/*
 * Shows one web page in a WebView with back, forward and refresh buttons, a loading view and an
 * error panel, and lets the page's JavaScript ask the app to share content. onCreate runs initView
 * and then initData, which installs XWebViewClient and the bridge, registers handler1 and loads
 * the URL from the intent. When the page sends share data, UserServerHandler stores it in
 * shareBean with its JS callback and opens PopMenu_Share; the menu's item callbacks then build a
 * WeChat, Weibo, QQ, Qzone or email share from shareBean. A confirmed share reaches the page
 * through shared(), triggered by the QQ listener, the Weibo onResponse or static flags checked in
 * onResume.
 */
package com.galdelin.szpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.entity.ShareBean;
import com.galdelin.szpaper.util.FirstScore;
import com.galdelin.szpaper.util.Util;
import com.galdelin.szpaper.util.WebViewJavascriptBridge;
import com.galdelin.szpaper.widget.OnPopWinItemClickListener;
import com.galdelin.szpaper.widget.PopMenu_Share;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.ApiUtils;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.handler.ActivityHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.jsoup.helper.StringUtil;

/**
 * 自定义一个应用全局通用的webview界面,可与网页js互相传值
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener,
		OnPopWinItemClickListener, IWeiboHandler.Response {
	/**
	 * Intent extra key for the page address; toShop and toStart write it and initData reads it.
	 */
	public static final String ARG_URL = "url";

	/**
	 * v_container wraps the WebView and stays hidden until a page finishes; a_webview_back_rl is
	 * used here as the anchor for the share popup.
	 */
	private View v_container, a_webview_back_rl;
	private WebView webView;
	/**
	 * v_loading is shown from initData until a page finishes or fails; v_msg is the error panel
	 * whose text lives in tv_msg.
	 */
	private View v_loading, v_msg;
	/**
	 * v_back steps back, v_pre steps forward and v_re reloads; onPageFinished refreshes the icons
	 * of v_back and v_pre and the listener of v_pre.
	 */
	private ImageButton v_pre, v_re, v_back;
	private String url;
	private TextView tv_msg;
	private View rl_title;
	private WebViewJavascriptBridge bridge;// 与网页js通信的桥

	/**
	 * Loads share thumbnails synchronously with options, which is why the share paths that use it
	 * run on worker threads.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions options;
	/**
	 * Its item clicks come back to this activity through the OnPopWinItemClickListener methods.
	 */
	PopMenu_Share popMenu_Share;
	/**
	 * wxapi and weiboapi are created on first use; tencent is created in onCreate and again in the
	 * QQ share methods if it is null.
	 */
	private IWXAPI wxapi;
	private IWeiboAPI weiboapi;
	private Tencent tencent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_webview);
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// initView must run first because initData uses the views it looks up.
		initView();
		initData();
	}

	private void initView() {
		v_container = findViewById(R.id.a_webview_container);
		a_webview_back_rl = findViewById(R.id.a_webview_back_rl);
		webView = (WebView) findViewById(R.id.a_webview_webview);
		v_loading = findViewById(R.id.a_webview_loading);
		tv_msg = (TextView) findViewById(R.id.a_webview_msg);
		v_msg = findViewById(R.id.a_webview_msg_rl);
		v_back = (ImageButton) findViewById(R.id.a_webview_back);
		v_back.setOnClickListener(this);
		v_pre = (ImageButton) findViewById(R.id.a_webview_pre);
		v_re = (ImageButton) findViewById(R.id.a_webview_fresh);
		v_re.setOnClickListener(this);
		Button b_retry = (Button) findViewById(R.id.a_webview_retry);
		b_retry.setOnClickListener(this);
		Button b_return = (Button) findViewById(R.id.a_webview_return);
		b_return.setOnClickListener(this);
		rl_title = findViewById(R.id.rl_title);

		// toShop passes show=1, which shows the title bar with the score info button; toStart
		// passes 0, and a missing extra also reads as 0, so the bar is hidden.
		if (getIntent().getIntExtra("show", 0) == 1) {
			rl_title.setVisibility(View.VISIBLE);
			findViewById(R.id.a_score_info).setOnClickListener(this);
		} else {
			rl_title.setVisibility(View.GONE);
		}

		popMenu_Share = new PopMenu_Share(this, this);
	}

	private void initData() {
		// The URL comes only from the intent; a launch without ARG_URL leaves it null.
		url = getIntent().getStringExtra(ARG_URL);
		// The client is installed before loadUrl so the first page's callbacks already switch the
		// loading, content and error views.
		webView.setWebViewClient(new XWebViewClient());
		v_container.setVisibility(View.GONE);
		v_loading.setVisibility(View.VISIBLE);
		// UserServerHandler is the bridge's handler for page messages; registerHandle adds a named
		// handler on top.
		bridge = new WebViewJavascriptBridge(this, webView,
				new UserServerHandler());

		// Handlers are registered before loading so they exist by the time the page script calls
		// them.
		registerHandle();

		webView.loadUrl(url);

		// options is only read by the share methods, which can run only after the page has sent
		// share data, so building it after loadUrl is early enough.
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.launcher)
				.showImageForEmptyUri(R.drawable.launcher)
				.showImageOnFail(R.drawable.launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Shared by both back buttons, the return button and the hardware back key: hides the error
	 * panel, steps back in history, and closes the activity only when there is no history left.
	 */
	private void doBack() {
		if (v_msg.getVisibility() == View.VISIBLE) {
			v_msg.setVisibility(View.GONE);
		}
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Steps forward when history allows; otherwise the only effect is hiding the error panel.
	 */
	private void doPre() {
		if (v_msg.getVisibility() == View.VISIBLE) {
			v_msg.setVisibility(View.GONE);
		}
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}

	/**
	 * Used by both refresh and retry; a successful reload hides the error panel again in
	 * onPageFinished.
	 */
	private void doRetry() {
		webView.reload();
	}

	/**
	 * Consumes only the back key, so back walks the page history before closing; other keys return
	 * false without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean goBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack = true;
			doBack();
		}

		return goBack;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_score_back:
			finish();
			break;
		case R.id.a_score_info:
			startActivity(new Intent(this, ScoreActivity.class));
			break;
		case R.id.a_webview_back_rl:
		case R.id.a_webview_back:
		case R.id.a_webview_return:
			doBack();
			break;
		// This button gets a listener only from onPageFinished, and only while forward history
		// exists.
		case R.id.a_webview_pre:
			doPre();
			break;
		case R.id.a_webview_fresh:
		case R.id.a_webview_retry:
			doRetry();
			break;
		default:
			break;
		}
	}

	/**
	 * @param ac
	 *            宿主Activity<code>Activity</code>
	 */
	public static void toShop(Activity ac) {
		// Opens the shop page with the title bar shown. FirstScore is created with 55 and null
		// first. The test or production address comes from Conf.isTest(); when login_type in
		// user_info is nonzero, userId, the uid saved for that login type and the type are
		// appended. Example: type 3, user_id 12, user_qq_uid "abc" gives the address plus
		// "&userId=12&token=abc&type=3".
		new FirstScore(ac, 55, null);

		Intent intent = new Intent(ac, WebViewActivity.class);
		String url = "";
		if (Conf.isTest())
			url = "https://test.paper-shop.example:18080/goods/index.jhtml?client=3";
		else
			url = "https://data.paper-shop.example/goods/index.jhtml?client=3";
		int type = ac.getSharedPreferences("user_info", 0)
				.getInt("login_type", 0);
		if (type != 0) {
			int userId = ac.getSharedPreferences("user_info", 0)
					.getInt("user_id", 0);
			String token = "";

			switch (type) {
			case 1:
				token = ac.getSharedPreferences("user_info", 0).getString(
						"user_weibo_uid", "");
				break;
			case 3:
				token = ac.getSharedPreferences("user_info", 0).getString(
						"user_qq_uid", "");
				break;
			case 5:
				token = ac.getSharedPreferences("user_info", 0).getString(
						"user_wx_uid", "");
				break;

			// Login types other than 1, 3 and 5 still append the parameters, with an empty token.
			default:
				break;
			}

			url = url + "&userId=" + userId + "&token=" + token + "&type="
					+ type;
		}

		intent.putExtra(ARG_URL, url);
		intent.putExtra("show", 1);
		ac.startActivity(intent);
	}

	/**
	 * Opens any address with the title bar hidden.
	 */
	public static void toStart(Activity ac, String url) {
		Intent intent = new Intent(ac, WebViewActivity.class);
		intent.putExtra(ARG_URL, url);
		intent.putExtra("show", 0);
		ac.startActivity(intent);
	}

	/**
	 * Switches between the loading view, the page and the error panel as loads start, finish or
	 * fail.
	 */
	private class XWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Each finished load, including back, forward and reload, reveals the page and clears
			// any error panel.
			v_container.setVisibility(View.VISIBLE);
			v_loading.setVisibility(View.GONE);
			if (v_msg.getVisibility() == View.VISIBLE) {
				v_msg.setVisibility(View.GONE);
			}
			// v_back keeps its listener in both branches because doBack can close the activity
			// when there is no history; only the icon changes.
			if (webView.canGoBack()) {
				v_back.setOnClickListener(WebViewActivity.this);
				v_back.setImageResource(R.drawable.money_btn_back);
			} else {
				v_back.setOnClickListener(WebViewActivity.this);
				v_back.setImageResource(R.drawable.money_btn_back_no);
			}
			if (webView.canGoForward()) {
				v_pre.setOnClickListener(WebViewActivity.this);
				v_pre.setImageResource(R.drawable.money_btn_next);
			} else {
				// Removing the listener makes the forward button inert while there is nothing to
				// go forward to.
				v_pre.setOnClickListener(null);
				v_pre.setImageResource(R.drawable.money_btn_next_no);
			}

			// Runs after every finished page so each newly loaded document gets the bridge script
			// again.
			bridge.loadWebViewJavascriptBridgeJs(view);// 在页面加载结束的时候进行one time的JS初始化调用
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The WebView's error description is shown, and the retry button reloads.
			tv_msg.setText(description);
			v_container.setVisibility(View.GONE);
			v_loading.setVisibility(View.GONE);
			v_msg.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// WebViewClient's default handling cancels the load, so the page is not shown and a
			// fixed message takes its place.
			super.onReceivedSslError(view, handler, error);
			tv_msg.setText("SSL出错了");
			v_container.setVisibility(View.GONE);
			v_loading.setVisibility(View.GONE);
			v_msg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 
	 * 接收webview传递的信息
	 * 
	 */
	class UserServerHandler implements
			WebViewJavascriptBridge.WVJBHandler {
		@Override
		public void handle(String data,
				WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
			// Null data is ignored. Otherwise the JSON becomes shareBean and the callback is kept
			// for shared(); the popup opens only when a share URL is present. If parsing throws,
			// the exception is swallowed, and a failure in parseObject leaves the earlier
			// shareBean and callback in place.
			if (data != null) {
				try {
					JSONObject json = JSONObject
							.parseObject(data);
					// shareBean and myJsCallback are replaced together so shared() answers the
					// page that sent the latest share request.
					shareBean = ShareBean.parse(json);
					myJsCallback = jsCallback;
					if (shareBean.getShareUrl() != null)
						popMenu_Share.show(a_webview_back_rl);
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Registers "handler1": it logs the data, replies "handler1 answer" when the page passed a
	 * callback, then calls the page's "showAlert" handler with "42".
	 */
	private void registerHandle() {
		// 注册一个handler，供js调用
		bridge.registerHandler("handler1",
				new WebViewJavascriptBridge.WVJBHandler() {
					@Override
					public void handle(String data,
							WebViewJavascriptBridge.WVJBResponseCallback callback) {
						Log.d("test", "handler1 got:" + data);

						if (callback != null)
							callback.callback("handler1 answer");

						// 从native调用一个handler
						bridge.callHandler("showAlert", "42");
					}
				});
	}

	@Override
	public void fav(boolean lightOn) {

	}

	@Override
	public void toRead(boolean lightOn) {

	}

	@Override
	public void note() {

	}

	@Override
	public void fontSet() {

	}

	@Override
	public void dismiss() {

	}

	/**
	 * Shares to the WeChat timeline. If WeChat is missing or its API level is below
	 * TIMELINE_SUPPORTED_VERSION, a tip is shown. Otherwise a worker thread builds a web-page
	 * message titled with the content, or the default content when the content is empty, with a
	 * thumbnail from the image URL or the launcher icon.
	 */
	@Override
	public void share_wxall() {
		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
			wxapi.registerApp("YOUR_WX_APP_ID");
		}

		// 先判断有没有安装微信
		if (!wxapi.isWXAppInstalled()) {
			Util.showTextS(this, R.string.tip_wx_uninstall, false);
		} else if (wxapi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
			Util.showTextS(this, R.string.tip_wx_unsupport, false);
		} else {
			// The thumbnail is fetched off the UI thread, and the message is sent once it is there.
			new Thread(new Runnable() {
				@Override
				public void run() {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareBean.getShareUrl();
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = TextUtils.isEmpty(shareBean.getContent()) ? shareBean
							.getDefaultcontent() : shareBean.getContent();
					msg.description = getString(R.string.tip_wx_desc);
					// loadImageSync blocks until the download finishes, which is why this runs off
					// the UI thread.
					Bitmap thumb = imageLoader.loadImageSync(shareBean.getImgUrl(),
							options);
					if (thumb == null) {
						thumb = BitmapFactory.decodeResource(getResources(),
								R.drawable.launcher);
					}

					msg.thumbData = Util.bmpToByteArray(thumb, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// Unique per request, as "webpage" followed by the current milliseconds.
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					wxapi.sendReq(req);
				}
			}).start();
		}
	}

	/**
	 * A null type gives the milliseconds alone.
	 */
	private String buildTransaction(final String type) {
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Same as share_wxall, including the TIMELINE_SUPPORTED_VERSION check, except that the scene
	 * is a chat session.
	 */
	@Override
	public void share_wxfriend() {
		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
			wxapi.registerApp("YOUR_WX_APP_ID");
		}

		// 先判断有没有安装微信
		if (!wxapi.isWXAppInstalled()) {
			Util.showTextS(this, R.string.tip_wx_uninstall, false);
		} else if (wxapi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
			Util.showTextS(this, R.string.tip_wx_unsupport, false);
		} else {
			// The thumbnail is fetched off the UI thread, and the message is sent once it is there.
			new Thread(new Runnable() {
				@Override
				public void run() {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareBean.getShareUrl();
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = TextUtils.isEmpty(shareBean.getContent()) ? shareBean
							.getDefaultcontent() : shareBean.getContent();
					msg.description = getString(R.string.tip_wx_desc);
					Bitmap thumb = imageLoader.loadImageSync(shareBean.getImgUrl(),
							options);
					if (thumb == null) {
						thumb = BitmapFactory.decodeResource(getResources(),
								R.drawable.launcher);
					}

					msg.thumbData = Util.bmpToByteArray(thumb, true);
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneSession;
					wxapi.sendReq(req);
				}
			}).start();
		}
	}

	/**
	 * Draws the WebView's capturePicture snapshot onto a new ARGB_8888 bitmap and returns it.
	 */
	private Bitmap captureWebView() {
		Picture snapShot = webView.capturePicture();

		Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(),
				snapShot.getWidth(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		snapShot.draw(canvas);
		return bmp;
	}

	/**
	 * responseListener receives this activity's launching intent. If there is no Weibo info or the
	 * app is missing, a tip is shown. If the app supports the API, level 10351 or higher sends a
	 * multi-part message on a worker thread because it loads an image, and lower levels send a
	 * single web-page message on the UI thread. Otherwise an unsupported tip is shown.
	 */
	@Override
	public void share_sina() {
		if (weiboapi == null) {
			weiboapi = WeiboSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
			weiboapi.registerApp();
			weiboapi.responseListener(getIntent(), this);
		}

		ApiUtils.WeiboInfo weiboInfo = ApiUtils.queryWeiboInfo(WebViewActivity.this);

		if (weiboInfo == null || !weiboapi.isWeiboAppInstalled()) {
			Util.showTextS(this, R.string.tip_weibo_uninstall, false);
		} else if (weiboapi.isWeiboAppSupportAPI()) {
			int retcode = weiboapi.getWeiboAppSupportAPI();
			// 新版本微博支持多消息分享
			if (retcode >= 10351) {
				// Its thumbnail is fetched off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendMultiMsg(weiboInfo);
					}
				}).start();
			} else {
				sendSingleMsg(weiboInfo);
			}
		} else {
			Util.showTextS(this, R.string.tip_weibo_unsupport, false);
		}
	}

	/**
	 * Builds a web-page object with the launcher icon as its thumbnail, a text object, and an
	 * image object holding the bitmap loaded from the share image URL, falling back to the
	 * launcher icon. The title and text use the raw content, with no default-content fallback.
	 */
	private void sendMultiMsg(ApiUtils.WeiboInfo weiboInfo) {
		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = com.sina.weibo.sdk.utils.Util.generateId();
		mediaObject.title = shareBean.getContent();
		mediaObject.description = getString(R.string.tip_wx_desc);
		Bitmap thumb = imageLoader.loadImageSync(shareBean.getImgUrl(), options);
		if (thumb == null) {
			thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.launcher);
		}
		mediaObject.setThumbImage(BitmapFactory.decodeResource(getResources(),
				R.drawable.launcher));
		mediaObject.actionUrl = shareBean.getShareUrl();
		weiboMessage.mediaObject = mediaObject;

		TextObject textObject = new TextObject();
		textObject.text = shareBean.getContent();
		weiboMessage.textObject = textObject;

		ImageObject imageObject = new ImageObject();
		imageObject.imageData = Util.bmpToByteArray(thumb, true);
		weiboMessage.imageObject = imageObject;
		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.multiMessage = weiboMessage;
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());

		// 3. 发送请求消息到微博，唤起微博分享界面
		weiboapi.sendRequest(this, request);

	}

	/**
	 * Sends only a web-page object, packed into a Bundle and passed to the package that
	 * queryWeiboInfo reported.
	 */
	private void sendSingleMsg(ApiUtils.WeiboInfo weiboInfo) {
		WeiboMessage weiboMessage = new WeiboMessage();
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = com.sina.weibo.sdk.utils.Util.generateId();

		mediaObject.title = TextUtils.isEmpty(shareBean.getContent()) ? shareBean
				.getDefaultcontent() : shareBean.getContent();
		mediaObject.description = getString(R.string.tip_wx_desc);

		mediaObject.actionUrl = shareBean.getShareUrl();
		mediaObject.defaultText = "";
		weiboMessage.mediaObject = mediaObject;

		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		request.message = weiboMessage;
		request.transaction = String.valueOf(System.currentTimeMillis());
		Bundle mBundle = new Bundle();
		request.toBundle(mBundle);
		ActivityHandler.sendToWeibo(this, weiboInfo.packageName,
				"YOUR_WEIBO_APP_KEY", mBundle);
	}

	/**
	 * Builds a req_type 1 share with the title fallback, the description string, the target URL
	 * and an imageUrl only when the image URL is not blank. The share is then started on a worker
	 * thread, and its outcome goes to BaseUiListener.
	 */
	@Override
	public void share_qq() {
		if (tencent == null) {
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString(
				"title",
				TextUtils.isEmpty(shareBean.getContent()) ? shareBean
						.getDefaultcontent() : shareBean.getContent());
		params.putString("summary",
				getString(R.string.tip_wx_desc));
		params.putString("targetUrl",
				shareBean.getShareUrl());
		if (!StringUtil.isBlank(shareBean.getImgUrl())) {
			params.putString("imageUrl",
					shareBean.getImgUrl());
		}
		params.putString("appName", "PaperReader");
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQQ(WebViewActivity.this, params,
						new BaseUiListener());
			}
		}).start();
	}

	@Override
	public void share_qqzone() {
		if (tencent == null) {
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString(
				"title",
				TextUtils.isEmpty(shareBean.getContent()) ? shareBean
						.getDefaultcontent() : shareBean.getContent());
		params.putString("summary",
				getString(R.string.tip_wx_desc));
		params.putString("targetUrl",
				shareBean.getShareUrl());
		// Qzone takes a list of image URLs, which is empty when the image URL is blank.
		ArrayList<String> imageUrls = new ArrayList<String>();
		if (!StringUtil.isBlank(shareBean.getImgUrl())) {
			imageUrls.add(shareBean.getImgUrl());
		}
		params.putStringArrayList("imageUrl", imageUrls);

		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQzone(WebViewActivity.this, params,
						new BaseUiListener());
			}
		}).start();
	}
	/**
	 * Only onComplete reports success to the page; cancel and error are just logged.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			Log.e("HttpUtils", "onComplete");
			shared();
		}

		@Override
		public void onCancel() {
			Log.e("HttpUtils", "onCancel");
		}

		@Override
		public void onError(UiError e) {
			Log.e("HttpUtils", "onError");
		}
	}

	/**
	 * Sends the title (content, or the default content when empty) as subject and the share URL as
	 * body through a mail-app chooser.
	 */
	@Override
	public void share_email() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// 设置邮件格式
		emailIntent.setType("text/plain");
		emailIntent
				.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						TextUtils.isEmpty(shareBean.getContent()) ? shareBean
								.getDefaultcontent() : shareBean.getContent()); // 主题
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				shareBean.getShareUrl());
		startActivity(Intent.createChooser(emailIntent, "请选择邮件发送软件"));
	}

	// 支持分享到朋友圈的最低微信版本
	final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Set only by UserServerHandler and read by every share method; the popup that leads to those
	 * methods opens only after it is set.
	 */
	ShareBean shareBean;
	WebViewJavascriptBridge.WVJBResponseCallback myJsCallback;

	/**
	 * Weibo's reply; errCode 0 reports success to the page, and any other code is ignored.
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		switch (baseResp.errCode) {
		case 0:// 成功
			shared();
			break;
		default:
			break;

		}
	}

	/**
	 * Activity results are forwarded to the Tencent instance so it can report the QQ share outcome
	 * to BaseUiListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (tencent != null) {
			tencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Answers the page's stored callback with "1". It runs on the UI thread because it is reached
	 * from SDK listeners and other activities' flags.
	 */
	public void shared() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myJsCallback.callback("1");
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shares completed in another activity are reported through static flags. Either flag
		// triggers one report, and both are then cleared so a later resume does not report again.
		if (ArticleDetailActivity.isWx_shared || WeiboActivity.isWbShared) {
			shared();
		}

		ArticleDetailActivity.isWx_shared = false;
		WeiboActivity.isWbShared = false;
	}

}
