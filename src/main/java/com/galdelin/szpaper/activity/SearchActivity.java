/*
 * Searches articles by keyword within a chosen channel, showing an animated cloud of suggested
 * keywords while no results are on screen. Worker runnables fetch keywords and result pages
 * through XApp and post the outcome to one Handler, which also drives the keyword cloud by
 * re-posting itself every 8 seconds while the run flag is set. A search snapshots the keyword text
 * and channel, resets paging to page 1 and shows a progress dialog. dealList then either restores
 * the cloud for an empty first page or appends the page and advances the page counter.
 */
package com.galdelin.szpaper.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.adapter.ArticleListAdapter;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.szpaper.widget.DropDownListView;
import com.galdelin.szpaper.widget.KeywordsFlow;
import com.galdelin.szpaper.widget.XProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 搜索
 * 
 * @ClassName: SearchActivity
 */
public class SearchActivity extends BaseActivity implements OnClickListener {
	
	private View v_title;
	private Button btn_select;
	private EditText et_keywords;
	private ImageButton btn_del;
	private KeywordsFlow flow;
	private DropDownListView listView;
	private ArticleListAdapter adapter;

	/**
	 * Set by dealList: true only when the last page came back full (20 items), and passed on to
	 * the list's setHasMore.
	 */
	private boolean canLoadMore = true;
	private XProgressDialog dialog;
	private PopupWindow popupWindow;

	/**
	 * Gates the keyword cloud loop: M_KEYWORDS_RUN does its work and re-schedules itself only
	 * while this is true.
	 */
	private boolean run = true;
	private String[] keywords;
	/**
	 * Next page to request; set to 1 by each new search and incremented after each page that is
	 * merged into the list.
	 */
	private int pageIndex = 1;
	private int channelId;// 栏目id
	private boolean hasKeyWords = false;// 是否已经获取到了关键字

	public static final String ARG_CHANNELID = "arg_channelId";
	public static final String ARG_CHANNELNAME = "arg_channelname";
	private List<Article> articles = new ArrayList<Article>();
	private Random random = new Random();
	/**
	 * This and searchChannelId are snapshots taken by search(), so load-more keeps using the
	 * original query even if the text or the channel selection changes afterwards.
	 */
	private String searchKeyWords;// 当前搜索关键字
	private int searchChannelId;// 当前搜索栏目id
	/**
	 * Message codes for the handler; the worker runnables post the GETDATA and GETKEYWORDS codes,
	 * and the cloud loop posts M_KEYWORDS_RUN to itself.
	 */
	private static final int M_KEYWORDS_RUN = 0;
	private static final int M_GETDATA_OK = 1;
	private static final int M_GETDATA_FAIL = 2;
	private static final int M_GETKEYWORDS_OK = 3;
	private static final int M_GETKEYWORDS_FAIL = 4;
	private Button btn_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_search);
		String chname = getIntent().getStringExtra(ARG_CHANNELNAME);
		// -2 when no channel is passed, the same id the popup gives its 全部 entry.
		channelId = getIntent().getIntExtra(ARG_CHANNELID, -2);
		initView(chname);
		initData();
		ThreadUtils.execute(new GetKeyWords());
		showGuideView();
	}
	/**
	 * 用户引导页
	 */
	private void showGuideView() {
		// The guide image covers the whole content view once; the flag is saved as soon as it is
		// shown, so it will not appear again even if the screen is left before it is touched. Any
		// touch removes it and is consumed.
		SharedPreferences sp = getSharedPreferences("user_guide", MODE_PRIVATE);
		boolean search = sp.getBoolean("ui_search", false);
		if (!search) {
			final ImageView img = new ImageView(this);
			img.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			img.setImageResource(R.drawable.ug_search);
			img.setScaleType(ScaleType.FIT_XY);
			final ViewGroup vg = (ViewGroup) getWindow().findViewById(
					android.R.id.content);
			vg.addView(img);
			img.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					vg.removeView(img);
					return true;
				}
			});
			sp.edit().putBoolean("ui_search", true).commit();
		}
	}
	private void initView(String chname) {
		v_title = findViewById(R.id.a_search_title);
		View v_select = findViewById(R.id.a_search_select_rl);
		btn_select = (Button) findViewById(R.id.a_search_select);
		View v_cancel = findViewById(R.id.a_search_search_rl);
		et_keywords = (EditText) findViewById(R.id.a_search_keyword);
		btn_del = (ImageButton) findViewById(R.id.a_search_del);
		btn_search = (Button) findViewById(R.id.a_search_search);
		flow = (KeywordsFlow) findViewById(R.id.a_search_keywordsflow);
		listView = (DropDownListView) findViewById(R.id.a_search_list);
		btn_select.setText(chname);
		v_select.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		v_cancel.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		btn_del.setOnClickListener(this);
		flow.setDuration(3000);
		flow.setOnItemClickListener(onItemCLickListener);
		et_keywords.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text that trims to empty brings back the keyword cloud and restarts its loop,
				// hides the result list and turns the search button into a back button; any other
				// text makes it a search button.
				if (TextUtils.isEmpty(s.toString().trim())) {
					if (flow.getVisibility() != View.VISIBLE) {
						flow.setVisibility(View.VISIBLE);
						flow.rubAllViews();
						startRun();
					}
					if (listView.getVisibility() == View.VISIBLE) {
						listView.setVisibility(View.GONE);
					}
					btn_search.setText(R.string.tip_search_back);
				}else{
					btn_search.setText(R.string.tip_search_search);
				}
			}
		});
	}
	private void initData() {
		dialog = new XProgressDialog(this);
		initPopWin();

		listView.setOnBottomListener(bottomListener);
		adapter = new ArticleListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent(SearchActivity.this,
						ArticleDetailActivity.class);
				// pos indexes articles, the same list handed to the adapter in dealList.
				intent.putExtra(ArticleDetailActivity.ARG_ARTICLE_ID, articles.get(pos).getArticleId());
				startActivity(intent);
			}
		});
	}
	private void initPopWin() {
		View view = LayoutInflater.from(this).inflate(R.layout.l_popwin_select,
				null);
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ListView listView = (ListView) view
				.findViewById(R.id.l_popwin_select_list);
		// The 全部 entry is inserted at index 0 of the list from DBDataHelper, so popup positions
		// match this list when a channel is chosen.
		final List<Channel> channels = DBDataHelper.getInstance()
				.getSelectChannels();
		Channel channel = new Channel();
		channel.setName("全部");
		channel.setId(-2);
		channels.add(0, channel);
		SelectChannelAdapter adapter = new SelectChannelAdapter(this, channels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				btn_select.setText(channels.get(position).getName());
				channelId = channels.get(position).getId();
				popupWindow.dismiss();
			}
		});
		// Android needs a background on a PopupWindow for outside touches to dismiss it; focusable
		// lets it take the back key as well.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
	}

	private void feedKeywordsFlow(KeywordsFlow keywordsFlow, String[] arr) {
		if (arr != null && arr.length > 0) {
			// Always feeds KeywordsFlow.MAX random picks, with repeats possible. An empty array
			// feeds nothing.
			for (int i = 0; i < KeywordsFlow.MAX; i++) {
				int ran = random.nextInt(arr.length);
				String tmp = arr[ran];
				keywordsFlow.feedKeyword(tmp);
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case M_KEYWORDS_RUN:
				// Each turn clears the cloud, feeds a fresh random selection, shows it with
				// go2Show(2) when a random 0 to 9 is even and go2Show(1) otherwise, then re-sends
				// itself after 8000 ms. stopRun does not remove that delayed Runnable, but when
				// its message arrives run is false and nothing happens.
				if (run) {
					// 关键字轮播开始
					flow.rubKeywords();
					feedKeywordsFlow(flow, keywords);
					flow.removeAllViews();
					int ran = random.nextInt(10);
					if (ran % 2 == 0) {
						flow.go2Show(2);
					} else {
						flow.go2Show(1);
					}
					postDelayed(new Runnable() {
						@Override
						public void run() {
							sendEmptyMessage(M_KEYWORDS_RUN);
						}
					}, 8000);
				}
				break;
			case M_GETDATA_OK:
				@SuppressWarnings("unchecked")
				List<Article> list = (List<Article>) msg.obj;
				dealList(list);
				break;
			case M_GETDATA_FAIL:
				// 加载出错
				Util.showTextS(SearchActivity.this, "出错了！", false);
				dialog.dismiss();
				break;
			case M_GETKEYWORDS_OK:
				String[] keywords = (String[]) msg.obj;
				// Keywords are kept and hasKeyWords set so onResume can restart the cloud; the
				// loop starts directly here because run begins true.
				SearchActivity.this.keywords = keywords;
				hasKeyWords = true;
				// 开始轮播关键字
				sendEmptyMessage(M_KEYWORDS_RUN);
				break;
			case M_GETKEYWORDS_FAIL:
				// On failure nothing is shown and hasKeyWords stays false, so onResume never
				// starts the cloud.
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending keyword turns and delayed runnables are dropped; the handler stays for workers
		// that answer later.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRun();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the cloud only once keywords have arrived, so a resume before the fetch returns
		// does nothing.
		if (hasKeyWords) {
			flow.rubAllViews();
			startRun();
		}
	}

	private void stopRun() {
		run = false;
		// Clearing the flag and removing queued turns together stop the loop; startRun in turn
		// sends a message only when none is queued.
		if (handler.hasMessages(M_KEYWORDS_RUN)) {
			handler.removeMessages(M_KEYWORDS_RUN);
		}
	}

	private void startRun() {
		run = true;
		if (!handler.hasMessages(M_KEYWORDS_RUN)) {
			handler.sendEmptyMessage(M_KEYWORDS_RUN);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_search_select_rl:
		case R.id.a_search_select:
			showPopUp(v_title);
			break;
		case R.id.a_search_search_rl:
		case R.id.a_search_search:
			String key = et_keywords.getText().toString();
			// Only an empty string closes the screen; a key made only of spaces is passed to
			// search as it is.
			if (TextUtils.isEmpty(key)) {
				finish();
			} else {
				search(key);
			}
			break;
		case R.id.a_search_del:
			et_keywords.setText("");
			break;
		default:
			break;
		}
	}

	private void showPopUp(View v) {
		popupWindow.showAsDropDown(v);
		popupWindow.update();
	}

	/**
	 * Each call restarts at page 1 with the currently selected channel; dealList clears articles
	 * because pageIndex is still 1 when the result arrives.
	 */
	private void search(String key) {
		dialog.show();
		searchKeyWords = key;
		searchChannelId = channelId;
		pageIndex = 1;
		ThreadUtils.execute(new GetDataRunnable(pageIndex));
	}

	/**
	 * 加载更多
	 */
	private OnClickListener bottomListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Load-more requests the current pageIndex with the snapshot from the last search, and
			// shows no dialog.
			ThreadUtils.execute(new GetDataRunnable(pageIndex));
		}
	};
	/**
	 * 关键字点击事件
	 */
	private OnClickListener onItemCLickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String keyword = ((TextView)v).getText().toString();
			String curkey = et_keywords.getText().toString();
			// A tapped keyword replaces empty text or is appended after a space, so "a" then "b"
			// gives "a b"; the cursor then moves to the end.
			if (TextUtils.isEmpty(curkey)) {
				et_keywords.setText(keyword);
			}else{
				et_keywords.setText(new StringBuilder(curkey).append(" ").append(keyword).toString());
			}
			et_keywords.setSelection(et_keywords.getText().toString().length());
		}
	};

	/**
	 * 刷新数据
	 */
	private void dealList(List<Article> list) {
		// Pages hold 20 items, and a shorter page is the last. Page 1 with 20 items keeps
		// load-more on and pageIndex becomes 2; page 2 with 7 items turns it off and pageIndex
		// becomes 3.
		if (list.size() < 20) {
			canLoadMore = false;
		} else {
			canLoadMore = true;
		}
		// An empty first page restores the cloud and hides the list without touching articles or
		// pageIndex.
		if(list.isEmpty()&&pageIndex==1){
			//搜索结果为空
			if(flow.getVisibility()!=View.VISIBLE){
				flow.setVisibility(View.VISIBLE);
				flow.rubAllViews();
				startRun();
			}
			if(listView.getVisibility()==View.VISIBLE){
				listView.setVisibility(View.GONE);
			}
			dialog.dismiss();
			Util.showTextS(SearchActivity.this, R.string.tip_search_empty,false);
		}else{
			//搜索结果不为空
			if(list.isEmpty()){
				//到底了，没有更多数据了
				Util.showTextS(SearchActivity.this,R.string.tip_search_nomore,false);
			}
			// An empty later page still passes through here: nothing is appended, but the list is
			// refreshed and pageIndex still advances.
			if(flow.getVisibility()==View.VISIBLE){
				flow.setVisibility(View.GONE);
				stopRun();
			}
			if(listView.getVisibility()!=View.VISIBLE){
				listView.setVisibility(View.VISIBLE);
			}
			if (pageIndex == 1) {
				articles.clear();
			}
			articles.addAll(list);
			adapter.setArticles(articles);
			adapter.notifyDataSetChanged();
			listView.setHasMore(canLoadMore);
			listView.onBottomComplete();
			pageIndex++;
			dialog.dismiss();
		}
	}
	class GetDataRunnable implements Runnable {

		private int pageIdx;

		public GetDataRunnable(int pageIdx) {
			this.pageIdx = pageIdx;
		}

		@Override
		public void run() {
			// A null result is reported as failure, while an empty list is a valid result. Both
			// search the channel and keywords of the latest search.
			List<Article> articles = ((XApp) getApplication()).search(pageIdx,
					20, searchChannelId, searchKeyWords);
			if (articles == null) {
				handler.obtainMessage(M_GETDATA_FAIL).sendToTarget();
			} else {
				handler.obtainMessage(M_GETDATA_OK, articles).sendToTarget();
			}
		}
	}
	class GetKeyWords implements Runnable {
		@Override
		public void run() {
			// 获取关键字
			String[] key = ((XApp) getApplication()).getKeywords(1, 50);
			// A null result counts as failure; an empty array is sent as success and then feeds no
			// keywords into the cloud.
			if (key == null) {
				handler.obtainMessage(M_GETKEYWORDS_FAIL).sendToTarget();
			} else {
				handler.obtainMessage(M_GETKEYWORDS_OK, key).sendToTarget();
			}
		}
	}
	class SelectChannelAdapter extends BaseAdapter {
		private Context context;
		private List<Channel> list;

		public SelectChannelAdapter(Context context, List<Channel> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled; the list_item_text layout must contain a TextView with id
			// android.R.id.text1.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item_text, null);
			}
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(list.get(position).getName());
			return convertView;
		}
	}
}
