/*
 * Lets a first-time user pick channels of interest, and optionally a head image, name and
 * signature, before reaching the main screen. Channels from the local database helper fill a grid,
 * and each tap flips the tile and toggles its selection flag. Submitting needs at least one
 * selection. It shows a progress dialog, sends the channels and the name to the application object
 * on a worker thread, and stores the selection locally at once. The handler then saves the profile
 * and opens the main screen, or shows a retry message. Skip goes straight to the main screen.
 */
package com.galdelin.szpaper.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.parallax.view.KenBurnsSupportView;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.szpaper.widget.CircleImageView;
import com.galdelin.szpaper.widget.XProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class InitUserActivity extends BaseActivity implements OnClickListener {

	/**
	 * These are handler codes for the background setup result; REQ_CHOSE_IMG is a separate request
	 * code for the gallery pick.
	 */
	private static final int M_INITUSER_OK = 0;
	private static final int M_INITUSER_FAIL = 1;
	private static final int REQ_CHOSE_IMG = 1;

	private List<Channel> channels;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private GridView gridView;
	private ChannelImgAdapter adapter;

	private XProgressDialog dialog;
	private CircleImageView img_head;
	private EditText et_username, et_usersign;

	private String imgPath;

	private SharedPreferences sp_user;

	/**
	 * Bound to the UI thread, so the dialog and preference work here runs there. On success the
	 * profile fields are saved before switching screens; on failure the dialog closes and the user
	 * stays to retry.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case M_INITUSER_OK:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				setUserinfo();
				toMain();
				break;
			case M_INITUSER_FAIL:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Util.showTextS(InitUserActivity.this, "网络不给力，请重试", false);
				break;
			default:
				break;
			}
		};
	};

	private KenBurnsSupportView mKenBurnsView;

	/**
	 * Grid content width, meaning the screen width less 46 dp. It is shared statically and set in
	 * initData before the adapter first lays out tiles.
	 */
	private static int sScreenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_inituser);
		initView();
		initData();
		sp_user = getSharedPreferences("user_info", Context.MODE_PRIVATE);

		SharedPreferences sp = getSharedPreferences("sys_set",
				Context.MODE_PRIVATE);
		// Sets the guide flag in the system settings each time this screen is created.
		sp.edit().putBoolean("show_guide", true).commit();
	}

	private void initView() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)
				.showImageForEmptyUri(R.drawable.img_default)
				.showImageOnFail(R.drawable.img_default).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		mKenBurnsView = (KenBurnsSupportView) findViewById(R.id.a_inituser_kenburns_picture);

		mKenBurnsView.setResourceIds(R.drawable.pic0, R.drawable.pic2);

		gridView = (GridView) findViewById(R.id.a_inituser_gridview);
		img_head = (CircleImageView) findViewById(R.id.a_inituser_header_logo);
		et_username = (EditText) findViewById(R.id.a_inituser_username);
		et_usersign = (EditText) findViewById(R.id.a_inituser_usersign);
		et_username.requestFocus(et_username.getText().length());
		View v_submit = findViewById(R.id.a_inituser_submit_rl);
		View btn_submit = findViewById(R.id.a_inituser_submit);
		v_submit.setOnClickListener(this);
		btn_submit.setOnClickListener(this);

		View v_skip = findViewById(R.id.a_inituser_skip_rl);
		View btn_skip = findViewById(R.id.a_inituser_skip);
		v_skip.setOnClickListener(this);
		btn_skip.setOnClickListener(this);

		img_head.setOnClickListener(this);
	}

	private void initData() {
		// Each tile is a quarter of this value tall. For a 1080-pixel screen where 46 dp is 138
		// pixels, the width is 942 and tiles are 235 pixels high.
		sScreenWidth = Util.getScreenWidth(this)
				- Util.dpToPx(getResources(), 46);
		channels = DBDataHelper.getInstance().getChannelsNoLove();
		adapter = new ChannelImgAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				final ImageView img = (ImageView) view
						.findViewById(R.id.gi_channel_img);

				// Captured before the toggle below, so it holds the old state: true means this tap
				// deselects the tile.
				final boolean select = channels.get(position).isSelect();

				final TextView name = (TextView) view
						.findViewById(R.id.gi_channel_name);

				// flip effect: shrink horizontally, swap alpha, then expand back
				final Animation animation = getScaleAnimation(1, 0, 1, 1, 300);

				final Animation animation2 = getScaleAnimation(0, 1, 1, 1, 300);
				// The new alpha is applied only when the first half ends, while the image is
				// collapsed, so the change is hidden by the flip.
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						if (select) {
							img.setAlpha(0.1f);
						} else {
							img.setAlpha(1f);
						}

						img.startAnimation(animation2);
					}
				});
				img.startAnimation(animation);

				// The text color changes immediately and matches what getView uses for the new
				// state: orange when selected, half black when not.
				if (select) {
					name.setTextColor(getResources().getColor(
							R.color.black_half));
				} else {

					name.setTextColor(getResources().getColor(
							R.color.common_orange));

				}
				// Flips the stored flag that getView and getSelectStr read.
				channels.get(position).setSelect(!select);

			}
		});

		dialog = new XProgressDialog(this);
	}

	public Animation getScaleAnimation(float fromX, float toX, float fromY,
			float toY, int durationMillis) {
		// Pivots at the image centre, so the image narrows toward the middle; fillAfter keeps the
		// collapsed scale until the second animation replaces it.
		ScaleAnimation scale = new ScaleAnimation(fromX, toX, fromY, toY,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scale.setDuration(durationMillis);
		scale.setFillAfter(true);
		return scale;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful gallery pick that returns a result intent is handled; other results
		// leave the head image unchanged.
		if (requestCode == REQ_CHOSE_IMG && resultCode == RESULT_OK
				&& null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// A source with no file path for the picture leaves the current one.
			if (cursor == null)
				return;
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// A provider without the data column yields no path, and the method then returns
			// without changing the image.
			String picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
			cursor.close();
			if (picturePath == null)
				return;
			// The path is kept for setUserinfo, which saves it only after a successful submission.
			imgPath = picturePath;
			img_head.setImageBitmap(BitmapFactory.decodeFile(picturePath));
		}
	}

	private void setUserinfo() {
		Editor editor = sp_user.edit();
		if (!TextUtils.isEmpty(imgPath))
			editor.putString("user_img", "file://" + imgPath);
		if (!TextUtils.isEmpty(et_username.getText()))
			editor.putString("user_name", et_username.getText().toString());
		if (!TextUtils.isEmpty(et_usersign.getText()))
			editor.putString("user_sign", et_usersign.getText().toString());
		// commit writes synchronously, before toMain starts the next screen.
		editor.commit();
	}

	private void toMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void toChoseImg() {
		// Opens a picker over external image media; the result comes back through onActivityResult
		// with REQ_CHOSE_IMG.
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQ_CHOSE_IMG);
	}

	private class ChannelImgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return channels == null ? 0 : channels.size();
		}

		@Override
		public Object getItem(int position) {
			return channels == null ? null : channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				view = LayoutInflater.from(InitUserActivity.this).inflate(
						R.layout.grid_item_channel, null);
			}

			CIHolder holder = null;

			// A holder is built only once per inflated view; recycled views reuse the holder, the
			// layout params and the children already found.
			Object tag = view.getTag();
			if (tag != null && tag instanceof CIHolder) {
				holder = (CIHolder) tag;
			}

			if (holder == null) {
				holder = new CIHolder();
				view.setTag(holder);

				holder.img = (CircleImageView) view
						.findViewById(R.id.gi_channel_img);

				holder.img.setTag(channels.get(position).getImg());

				// Tile height is a quarter of the grid content width computed in initData.
				holder.img
						.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT,
								sScreenWidth / 4));

				holder.name = (TextView) view.findViewById(R.id.gi_channel_name);
			}

			imageLoader.displayImage(channels.get(position).getImg(),
					holder.img, options);

			holder.name.setText(channels.get(position).getName());

			// Alpha and color are reset on every bind because recycled views may carry another
			// channel's state.
			if (channels.get(position).isSelect()) {
				holder.name.setTextColor(getResources().getColor(
						R.color.common_orange));
				holder.img.setAlpha(1f);

			} else {
				holder.name.setTextColor(getResources().getColor(
						R.color.black_half));
				holder.img.setAlpha(0.1f);
			}

			return view;
		}

		class CIHolder {
			CircleImageView img;
			TextView name;
		}
	}

	/** Comma-separated ids of the selected channels, or null if none. */
	private String getSelectStr() {
		// Collects the selected ids with a trailing comma, which is then dropped. Ids 3 and 7 give
		// "3,7", and no selection gives null.
		StringBuffer sb = new StringBuffer();
		for (Channel ch : channels) {
			if (ch.isSelect()) {
				sb.append(ch.getId()).append(",");
			}
		}
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_inituser_header_logo:
			toChoseImg();
			break;

		case R.id.a_inituser_submit_rl:
		case R.id.a_inituser_submit:
			final String chsStr = getSelectStr();
			// TextUtils.isEmpty is true for the null returned when nothing is selected, so the
			// user is asked to pick a channel.
			if (TextUtils.isEmpty(chsStr)) {
				Util.showTextS(this, "请点击频道图片选择感兴趣的频道", false);
			} else {

				dialog.show();
				ThreadUtils.execute(new Runnable() {
					@Override
					public void run() {
						// The full channel list is sent, selected or not, along with the name as
						// typed.
						boolean flag = ((XApp) getApplication()).initUser(
								channels, et_username.getText().toString());

						if (flag) {
							handler.sendEmptyMessage(M_INITUSER_OK);
						} else {
							handler.sendEmptyMessage(M_INITUSER_FAIL);
						}
					}
				});

				// Runs on the UI thread right after the task is scheduled, without waiting for its
				// result, so the local selection is saved even if setup fails.
				DBDataHelper.getInstance().updateChannelsSelect(chsStr);

			}
			break;

		case R.id.a_inituser_skip_rl:
		case R.id.a_inituser_skip:
			// Skipping saves neither the profile nor the channel selection.
			toMain();
			break;

		default:
			break;
		}
	}

}
