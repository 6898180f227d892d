/*
 * Builds the app's side menu: a header that shows either three social login buttons or the
 * signed-in user's name, avatar and score; a row of menu entries loaded from the application; and
 * fixed entries that open other screens. QQ and Weibo login run through SDK callbacks that post
 * messages to the fragment's Handler. The handler saves the profile to the "user_info" preferences
 * and starts a LoginRunnable, which tries the app login up to three times and then marks the user
 * as logged in and calls reload. WeChat login is handed to WXEntryActivity. The login token fields
 * written by the SDK callbacks are read later by the handler, and sp must be assigned in
 * onActivityCreated before onResume calls reload.
 */
package com.galdelin.szpaper.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.activity.BookActivity;
import com.galdelin.szpaper.activity.ScoreActivity;
import com.galdelin.szpaper.activity.SettingActivity;
import com.galdelin.szpaper.activity.UserInfoActivity;
import com.galdelin.szpaper.activity.WebViewActivity;
import com.galdelin.szpaper.app.AppManager;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.Menu;
import com.galdelin.szpaper.entity.MenuBean;
import com.galdelin.szpaper.entity.ScroreInfo;
import com.galdelin.szpaper.util.FirstScore;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.szpaper.wxapi.WXEntryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String Tag = "MenuFragment";
	private SharedPreferences sp;
	private View nologinView, loginView;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ImageButton imgBtn_qq;
	private ImageButton imgBtn_weibo;
	private ImageButton imgBtn_wx;
	private TextView tv_name,tv_score,tv_dy;
	private ImageView img_user;
	private ImageView img_head;
	private View headView;
	private LinearLayout mid_menu;
	/**
	 * Map keys read by MenuAdapter.getView: the value under KEY_IMG must be an Integer drawable id
	 * and the value under KEY_NAME a String.
	 */
	private static final String KEY_IMG = "img";
	private static final String KEY_NAME = "name";

	/**
	 * Written by GetMenuRunnable on a worker thread, then read by addMenu on the UI thread through
	 * runOnUiThread.
	 */
	List<MenuBean>  menuList;
	
	public interface OnLeftMenuClickListener {
		void onLeftMenuClick(int position);
	}

	/**
	 * Set to the host activity in onAttach. After onDetach it becomes the no-op defaultListener,
	 * so a late onItemClick does not reach the detached activity.
	 */
	private OnLeftMenuClickListener listener;

	private OnLeftMenuClickListener defaultListener = new OnLeftMenuClickListener() {

		@Override
		public void onLeftMenuClick(int position) {

		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host activity must implement OnLeftMenuClickListener, or attaching the fragment
		// throws IllegalStateException.
		if (activity instanceof OnLeftMenuClickListener) {
			listener = (OnLeftMenuClickListener) activity;
		} else {
			throw new IllegalStateException(
					"Activity must implement OnLeftMenuClickListener.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = defaultListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the layout_* attributes on the root of f_menu are not
		// resolved against container.
		return inflater.inflate(R.layout.f_menu, null);
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nologinView = view.findViewById(R.id.f_menu_rl_nologin);
		loginView = view.findViewById(R.id.f_menu_rl_login);
		imgBtn_weibo = (ImageButton) view.findViewById(R.id.f_menu_weibo);
		imgBtn_qq = (ImageButton) view.findViewById(R.id.f_menu_qq);
		imgBtn_wx = (ImageButton) view.findViewById(R.id.f_menu_wx);
		imgBtn_weibo.setOnClickListener(this);
		imgBtn_qq.setOnClickListener(this);
		imgBtn_wx.setOnClickListener(this);
		tv_name = (TextView) view.findViewById(R.id.f_menu_name);
		img_user = (ImageView) view.findViewById(R.id.f_menu_img);
		img_head = (ImageView) view.findViewById(R.id.f_menu_login_head);
		headView = view.findViewById(R.id.f_menu_head_rl);
		tv_score = (TextView)view.findViewById(R.id.tv_score);
		tv_dy = (TextView)view.findViewById(R.id.tv_dy);
		mid_menu = (LinearLayout) view.findViewById(R.id.f_menu_middle);
		view.findViewById(R.id.menu_1).setOnClickListener(this);
		view.findViewById(R.id.menu_2).setOnClickListener(this);
		view.findViewById(R.id.menu_3).setOnClickListener(this);
		view.findViewById(R.id.menu_4).setOnClickListener(this);
		view.findViewById(R.id.menu_dy).setOnClickListener(this);
		
		// This local sp shadows the field and reads the "user_guide" file, not "user_info". The
		// label shows the other mode: mode 0 shows the night label, and any other value shows the
		// day label. The menu_dy click flips the stored value.
		SharedPreferences sp = getActivity().getSharedPreferences("user_guide", Context.MODE_PRIVATE);
		int mode = sp.getInt("sp_t_mode", 0);
		if (mode == 0) {
			tv_dy.setText("夜间");
		} else {
			tv_dy.setText("日间");
		}
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		img_user.setOnClickListener(this);
		img_head.setOnClickListener(this);
		headView.setOnClickListener(this);
		//weibo qq初始化
		initWeiboQQ();
		// Loading, an empty URI and a failed load all show the default head drawable. RGB_565 uses
		// two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.menu_icon_login_head)
				.showImageForEmptyUri(R.drawable.menu_icon_login_head).showImageOnFail(R.drawable.menu_icon_login_head)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// reload reads this field, and onResume calls reload. This assignment works only because
		// onActivityCreated runs before onResume in the fragment lifecycle.
		sp = getActivity().getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		// The menu is fetched once each time the activity is created, while the score is refreshed
		// on every reload.
		ThreadUtils.execute(new GetMenuRunnable());
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();
	}

	public void reload() {
		// user_login is set to true only by LoginRunnable after a successful login, so the default
		// false shows the login buttons. When no name is stored, the default name text is shown.
		// An empty image URL makes the loader fall back to the default head drawable.
		boolean login = sp.getBoolean("user_login", false);
		if (!login) {
			nologinView.setVisibility(View.VISIBLE);
			loginView.setVisibility(View.GONE);
		} else {
			nologinView.setVisibility(View.GONE);
			loginView.setVisibility(View.VISIBLE);
			tv_name.setText(sp.getString("user_name",
					sp.getString("user_name", "未知用户")));
			String imgUrl = sp.getString("user_img",
					sp.getString("user_img", ""));
			imageLoader.displayImage(imgUrl, img_user, options);
		}
		
		// The score is refreshed whether or not the user is logged in.
		ThreadUtils.execute(new GetTopRunnable());
	}

	private Tencent tencent;
	private Weibo weibo;
	private QQAuth qqAuth;

	/**
	 * weibo qq初始化
	 */
	private void initWeiboQQ() {
		// The scope string lists the Weibo permissions requested when authorize opens its dialog.
		weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.app.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		qqAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getActivity());
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
	}

	private AlertDialog dialog;

	/**
	 * Created once on first use and reused afterwards. The QQ and Weibo paths in the handler call
	 * this too.
	 */
	private void showWaitingDialog() {
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity(),
					AlertDialog.THEME_HOLO_DARK);
			dialog.setTitle(R.string.dialog_title);
			dialog.setMessage(getString(R.string.dialog_wx_login));
		}
		dialog.show();
	}

	/**
	 * Does nothing if the dialog was never created or is not showing.
	 */
	private void dissmissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	private void dealChannels(List<Channel> chs){
		DBDataHelper dall = DBDataHelper.getInstance();
		dall.updateChannelsSrcs(chs);
	}
	
	/**
	 * The channel list is fetched on a worker thread. A null result is posted as M_GETCHSRC_FAIL,
	 * and a list is posted as M_GETCHSRC_OK with the list as msg.obj.
	 */
	private void getUserChannelsAndSrcs(){
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) return;
				List<Channel> chs =((XApp) activity.getApplication())
				.userChannelsAndSrcs();
				if (chs == null) {
				handler.obtainMessage(M_GETCHSRC_FAIL).sendToTarget();
				} else {
				handler.obtainMessage(M_GETCHSRC_OK,
				chs).sendToTarget();
				}
			}
		});
	}
	
	private void login_weibo() {

		// The result arrives in AuthDialogListener, which stores the token and then requests the
		// user's profile.
		weibo.anthorize(getActivity(), new AuthDialogListener());

	}

	private void login_wx() {

		// Without WeChat installed, only a toast is shown. Otherwise WXEntryActivity is started
		// with the extra "login" set to 1.
		IWXAPI api = WXAPIFactory.createWXAPI(getActivity(),
				"YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		if (!api.isWXAppInstalled()) {
			Util.showTextMid_Default(getActivity(),
					"请先安装微信!");
		} else {

			Intent intent = new Intent(getActivity(), WXEntryActivity.class);
			intent.putExtra("login", 1);
			startActivity(intent);

		}

	}

	private void login_qq() {

		/** QQ登录回调 */
		IUiListener listener = new IUiListener() {

			@Override
			public void onError(UiError arg0) {
				handler.obtainMessage(COMP_NET_ERROR_ONICOMPLETE)
						.sendToTarget();
			}

			@Override
			public void onComplete(Object response) {
				Log.d("HttpUtils", "qq login complete");
				org.json.JSONObject json = (org.json.JSONObject) response;
				if (json.has("openid")) {
					try {
						qqopenid = json.getString("openid");
						qqaccess_token = json.getString("access_token");
						qqexpires_in = json.getString("expires_in");
						tencent.setOpenId(qqopenid);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("user_qq", true);
						editor.putString("user_qq_uid", qqopenid);
						editor.commit();
					} catch (JSONException e) {

					}

				}
				UserInfo info = new UserInfo(getActivity(),
						qqAuth.getQQToken());
				info.getUserInfo(new XIUiListener());

			}

			@Override
			public void onCancel() {

			}
		};
		// Requests the "all" scope. The callbacks above run when the QQ login finishes.
		tencent.login(getActivity(), "all", listener);
	}


	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// All three header views lead to ScoreActivity.
		case R.id.f_menu_head_rl:
		case R.id.f_menu_login_head:
		case R.id.f_menu_img:
			getActivity().startActivity(new Intent(getActivity(),ScoreActivity.class));
			
			break;
		case R.id.f_menu_weibo:
			login_weibo();
			break;
		case R.id.f_menu_qq:
			login_qq();
			break;
		case R.id.f_menu_wx:
			login_wx();
			break;
		case R.id.menu_1:
			WebViewActivity.toShop(getActivity());
			break;
		case  R.id.menu_2:
			getActivity().startActivity(new Intent(getActivity(),SettingActivity.class));
			break;
		case  R.id.menu_3:
			getActivity().startActivity(new Intent(getActivity(),UserInfoActivity.class));
			break;
		case  R.id.menu_4:
			getActivity().startActivity(new Intent(getActivity(),BookActivity.class));
			break;
			// Flips sp_t_mode between 0 and 1. commit writes it synchronously before the restart,
			// so the restarted app reads the new mode.
			case R.id.menu_dy:
				
				SharedPreferences sp = getActivity().getSharedPreferences("user_guide", Context.MODE_PRIVATE);
				int mode = sp.getInt("sp_t_mode", 0);
				if (mode == 0) {
					sp.edit().putInt("sp_t_mode", 1).commit();
				} else {
					sp.edit().putInt("sp_t_mode", 0).commit();
				}
				AppManager.getInstance().AppRestart(getActivity());
				
				break;
		default:
			break;
		}
	}

	/**
	 * Message codes for the handler. The Weibo profile response uses the literal 0, which has no
	 * constant.
	 */
	final static int COMP_NET_ERROR_ONICOMPLETE = 1, MSG_DATA_OK_FOR_USER = 2;
	private static final int M_GETCHSRC_OK = 3, M_GETCHSRC_FAIL = 4;

	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the fragment. Each case
	 * below runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMP_NET_ERROR_ONICOMPLETE:
				Util.showTextS(getActivity(), "获取用户信息出错！",
						false);
				break;
			case MSG_DATA_OK_FOR_USER:

				// The QQ nickname and avatar are saved under both the QQ-specific keys and the
				// generic user_name and user_img keys, which reload displays. Any exception, such
				// as a missing field, is only logged.
				try {
					showWaitingDialog();
					org.json.JSONObject json = (org.json.JSONObject) msg.obj;
					String nickname = json.getString("nickname");
					String figureurl_qq_1 = json.getString("figureurl_qq_1");
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("user_qq_img", figureurl_qq_1);
					editor.putString("user_qq_name", nickname);
					editor.putString("user_qq_uid", tencent.getOpenId());
					editor.putBoolean("user_qq", true);
					editor.putString("user_name", nickname);
					editor.putString("user_img", figureurl_qq_1);
					editor.commit();

					// Login type "3" marks QQ. LoginRunnable later stores it as the int
					// login_type.
					ThreadUtils.execute(new LoginRunnable(qqopenid,
							qqaccess_token, qqexpires_in, "3", null, null, nickname));

				} catch (Exception e) {
					Log.d("HttpUtils", e.toString());
				}

				break;
			// The Weibo users/show response is parsed with fastjson. A null parse result skips
			// both saving and the app login. Weibo login uses type "1".
			case 0:
				showWaitingDialog();
				String res = (String) msg.obj;
				JSONObject json = JSON.parseObject(res);
				if (json != null) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("user_weibo_img", json.getString("profile_image_url"));
					editor.putString("user_weibo_name", json.getString("name"));
					editor.putString("user_name", json.getString("name"));
					editor.putString("user_img", json.getString("profile_image_url"));
					editor.commit();
					
					ThreadUtils.execute(new LoginRunnable(weibo_uid,weibo_token, weibo_expires_in, "1",null,null, json.getString("name")));
				}
				break;
				case M_GETCHSRC_OK:
				// Unchecked cast: msg.obj is the list posted by getUserChannelsAndSrcs.
				List<Channel> chs = (List<Channel>)msg.obj;
				dealChannels(chs);
				break;
				
			default:
				break;
			}
			 // Runs after every message, whichever case handled it, and re-enables the Weibo and
			 // QQ buttons.
			 imgBtn_weibo.setEnabled(true);
			imgBtn_qq.setEnabled(true);

		}
	};

	/**
	 * Forwards the QQ user-info response to the handler. Both an error and a cancel are reported
	 * with the same error code.
	 */
	class XIUiListener implements IUiListener {

		@Override
		public void onError(UiError arg0) {
			handler.obtainMessage(COMP_NET_ERROR_ONICOMPLETE).sendToTarget();
		}

		@Override
		public void onComplete(Object response) {
			handler.obtainMessage(MSG_DATA_OK_FOR_USER, response).sendToTarget();

		}

		@Override
		public void onCancel() {
			handler.obtainMessage(COMP_NET_ERROR_ONICOMPLETE).sendToTarget();

		}

	}

	/**
	 * Hold the tokens from the most recent Weibo or QQ authorization. SDK callbacks write them and
	 * the handler reads them when it builds a LoginRunnable.
	 */
	String weibo_token = null;
	String weibo_expires_in = null;
	String weibo_uid = null;
	String qqopenid = null;
	String qqaccess_token = null;
	String qqexpires_in = null;

	/**
	 * 微博
	 */
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			Log.d(Tag, "weibo auth complete");
			weibo_token = values.getString("access_token");
			weibo_expires_in = values.getString("expires_in");
			weibo_uid = values.getString("uid");
			// The session is checked from the token and expiry. An invalid session re-enables the
			// buttons and requests nothing else.
			Oauth2AccessToken mAccessToken = new Oauth2AccessToken(
					weibo_token, weibo_expires_in);
			if (mAccessToken.isSessionValid()) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("user_weibo", true);
				editor.putString("user_weibo_uid", weibo_uid);
				editor.commit();
				AccessTokenKeeper.keepAccessToken(getActivity(), mAccessToken);
				UsersAPI usersAPI = new UsersAPI(mAccessToken);
				// Long.valueOf throws NumberFormatException if the uid is null or not numeric.
				usersAPI.show(Long.valueOf(weibo_uid), new RequestListener() {
					@Override
					public void onIOException(IOException arg0) {
						handler.obtainMessage(COMP_NET_ERROR_ONICOMPLETE)
								.sendToTarget();

					}

					@Override
					public void onError(WeiboException arg0) {
						handler.obtainMessage(COMP_NET_ERROR_ONICOMPLETE)
								.sendToTarget();

					}

					// Only a string response is used, so a binary response is reported as an
					// error.
					@Override
					public void onComplete4binary(
							ByteArrayOutputStream arg0) {
						handler.obtainMessage(COMP_NET_ERROR_ONICOMPLETE)
								.sendToTarget();

					}

					@Override
					public void onComplete(String response) {
						// what 0 routes the JSON string to the handler's Weibo profile case.
						handler.obtainMessage(0, response).sendToTarget();
					}
				});
			} else {

				imgBtn_weibo.setEnabled(true);
				imgBtn_qq.setEnabled(true);

			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Util.showTextS(getActivity(),
					"Auth error : " + e.getMessage(), false);
			imgBtn_weibo.setEnabled(true);
			imgBtn_qq.setEnabled(true);
		}

		@Override
		public void onCancel() {
			imgBtn_weibo.setEnabled(true);
			imgBtn_qq.setEnabled(true);
		}

		@Override
		public void onWeiboException(WeiboException e) {

			Util.showTextS(getActivity(),
					"Auth exception : " + e.getMessage(), false);

			imgBtn_weibo.setEnabled(true);
			imgBtn_qq.setEnabled(true);
		}

	}

	/**
	 * Adapter over a list of maps. getView inflates a new row on every call without reusing
	 * convertView, and a null list counts as empty.
	 */
	class MenuAdapter extends BaseAdapter {

		private Context context;
		private List<Map<String, Object>> list;

		public MenuAdapter(Context context, List<Map<String, Object>> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list != null ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.list_item_menu, null);
			TextView name = (TextView) view.findViewById(R.id.li_menu_name);
			ImageView img = (ImageView) view.findViewById(R.id.li_menu_img);
			name.setText((String) list.get(position).get(KEY_NAME));
			// A missing image entry throws NullPointerException when unboxed, and a value of
			// another type throws ClassCastException.
			img.setImageResource((Integer) list.get(position).get(KEY_IMG));
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is passed on unchanged. After onDetach it goes to the no-op
		// defaultListener.
		listener.onLeftMenuClick(position);
		
		
	}
	
	/**
	 * A null or empty menuList leaves the current entries in place, as does a fragment that has
	 * left its activity. Otherwise the container is cleared first, so repeated calls do not add
	 * duplicates.
	 */
	public void addMenu(){
		if(menuList == null || menuList.size() <=0 || getActivity() == null){
			
			return;
		}
		mid_menu.removeAllViews();
		for(int i = 0;i<menuList.size();i++){
			final MenuBean item = menuList.get(i);
			// Each entry gets its own inflated view, and its click listener keeps the final item
			// for this index.
			View ll_icon = LayoutInflater.from(getActivity()).inflate(R.layout.menu_item, null);
			ImageView iv = (ImageView)ll_icon.findViewById(R.id.iv_icon);
			TextView tv = (TextView)ll_icon.findViewById(R.id.tv_name);
			imageLoader.displayImage(item.getImgUrl(), iv,options);
			tv.setText(item.getMenuName());
			
			ll_icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Only type 1 acts on a click, opening the entry's URL in WebViewActivity.
					// Type 0 and any other type do nothing.
					if(item.getType() == 0){//html
						
					}else if(item.getType() == 1){//网页
						
						WebViewActivity.toStart(getActivity(), item.getUrl());
					}
				}
			});
			mid_menu.addView(ll_icon);
		}
		
	}
	
	
	
	/**
	 * 获取菜单
	 *
	 */
	private class GetMenuRunnable implements Runnable{

		@Override
		public void run() {
			// Runs off the UI thread. A null result or getHas() == 0 leaves the menu unchanged,
			// and a fragment that has left its activity loads nothing.
			final Activity activity = getActivity();
			if (activity == null) return;
			Menu menu = ((XApp) activity.getApplication())
					.getMenu();
			if(menu == null)return;
			if(menu.getHas() == 0){
			
			}else{
				// The list is assigned on this worker thread before addMenu is posted, so addMenu
				// sees the new list.
				menuList = menu.getMenuList();
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						addMenu();
					}
				});
				
			}
		}
		
	}

	
	
	/**
	 * 获取积分信息
	 */
	private class GetTopRunnable implements Runnable{

		@Override
		public void run() {
			// A null score leaves the text as it was, and a fragment that has left its activity
			// loads nothing. The format string takes the score, then the unfinished count.
			final Activity activity = getActivity();
			if (activity == null) return;
			final ScroreInfo score = ((XApp) activity.getApplication())
					.getScoreInfo();
			if(score == null)return;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tv_score.setText(String.format(activity.getResources().getString(R.string.user_score), score.getScore(),score.getNotFinish()));
				}
			});
		}
	}
	
	
	
	class LoginRunnable implements Runnable {

		/**
		 * Both callers shown pass null for email and pwd.
		 */
		private String uid, token, expiresin, type, email, pwd, nickName;

		public LoginRunnable(String uid, String token, String expiresin,
				String type, String email, String pwd, String nickName) {
			this.uid = uid;
			this.token = token;
			this.expiresin = expiresin;
			this.type = type;
			this.email = email;
			this.pwd = pwd;
			this.nickName = nickName;
		}

		@Override
		public void run() {
			// The activity is read once, so a user who leaves meanwhile still gets the outcome.
			final Activity activity = getActivity();
			if (activity == null) return;
			boolean flag = false;
			// At most three attempts, stopping at the first success. For example, fail, fail,
			// success posts one success update and leaves flag true.
			for (int i = 0; i < 3; i++) {
				flag = ((XApp) activity.getApplication()).login(type, uid,
						token, expiresin, email, pwd, nickName);
				if (flag) {

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new FirstScore(activity, 54, null);
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("user_login", true);
							// The type string is parsed back to an int, so "3" becomes 3 for QQ
							// and "1" becomes 1 for Weibo.
							editor.putInt("login_type", Integer.parseInt(type));
							editor.commit();
							
							// reload switches the header to the logged-in view with the saved name
							// and avatar, and refreshes the score.
							reload();
							dissmissDialog();
						}
					});

					break;
				}
			}

			// Reached only after all three attempts fail. The toast is posted to the UI thread.
			if (!flag) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Util.showTextS(activity,
								"登录失败，请稍后重试！", false);
					}
				});

			}
			dissmissDialog();
		}
	}
}
