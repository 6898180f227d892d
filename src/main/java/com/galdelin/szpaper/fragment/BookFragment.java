/*
 * Shows a pull-to-refresh list of recommended books, with an image banner as the list header, both
 * fed from pages fetched by XApp.recommendList. Pull gestures run GetDataRunnable on a ThreadUtils
 * worker. The handler receives each page on its own thread, and dealList splits it by getIsTop
 * into list rows (articles) and banner items (tops). addImageView rebuilds the ViewFlipperView
 * header from tops, and banner taps arrive in onClick(int) with the tapped index.
 */
package com.galdelin.szpaper.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.adapter.MyBaseAdapter;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Book;
import com.galdelin.szpaper.entity.BookBean;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.ViewFlipperBean;
import com.galdelin.szpaper.receiver.NetstateReceiver;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.util.mylistview.PullToRefreshBase;
import com.galdelin.util.mylistview.PullToRefreshListView;
import com.galdelin.util.view.ViewFlipperView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;

@SuppressLint("ValidFragment")
public class BookFragment extends Fragment implements View.OnClickListener,ViewFlipperView.ViewClick {
	private static final int PAGE_SIZE = 20;
	private static final int M_BOT_AUTO = 0; 
	private static final int M_BOT_VISIBLE = 1;
	private static final int M_GETDATA_OK = 2; 
	private static final int M_GETDATA_FAIL = 3;
	private static final int M_GETTOPDATA_OK = 4; 
	private static final int M_GETTOPDATA_FAIL = 5;
	private static final int Fresh = 9990;

	public ListView listView;
	private BookBeanAdapter adapter;
	private DisplayImageOptions options;
	public PullToRefreshListView prls;
	public PullToRefreshBase.OnRefreshListener2 refreshListener;

	private List<BookBean> articles;
	private List<BookBean> tops;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private boolean inclusive = false;
	/**
	 * 下拉刷新
	 */
	private boolean refresh = false;
	/**
	 * 数据是本地数据
	 */
	private boolean fromDB = true;
	/**
	 * 是否有更多的数据
	 */
	private boolean canLoadMore = true;
	/**
	 * 是否正在刷新
	 */
	private boolean isRefreshing = false;
	/**
	 * Last page loaded. A pull-up requests pageIdx+1 and only a successful page increments it,
	 * while a pull-down result resets it to 1.
	 */
	private int pageIdx = 1;

	private Channel channel;
	private static final SimpleDateFormat DFT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	private static final String TAG = "ArticlePagerFragment";

	ViewFlipperView vfv;

	/**
	 * Set by the one-argument constructor and looked up in DBDataHelper in onActivityCreated; the
	 * no-argument constructor leaves it at 0.
	 */
	int channelId;

	public BookFragment(){}

	public BookFragment(int channelId) {
		this.channelId = channelId;

	}

	/**
	 * Returns the field itself, which stays null until the first successful load and is later
	 * changed in place by dealList.
	 */
	public List<BookBean> getArticles() {
		return articles;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.f_articlepager, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");
		// Looked up here because onActivityCreated needs prls for initListener and listView for
		// setAdapter.
		prls = (PullToRefreshListView) view.findViewById(R.id.lv_1);
		listView = prls.getRefreshableView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		channel = DBDataHelper.getInstance().getChannel(channelId);
		initListener();

		// articles is still null at this point; dealList creates the list on the first successful
		// page and hands it over through setList.
		adapter = new BookBeanAdapter(getActivity(), articles);
		listView.setAdapter(adapter);
		handler.sendEmptyMessage(M_BOT_AUTO);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)
				.showImageForEmptyUri(R.drawable.img_default)
				.showImageOnFail(R.drawable.img_default).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		refresh();
	}

	public void initListener(){
		refreshListener = new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				try {
					if(!NetstateReceiver.NET_STATUS){
						Util.showTestNoNet(getActivity());
						refreshView.post(new Runnable() {
							public void run() {
								prls.onRefreshComplete();
							}
						});
					}else{
						// Marks the next result as a replacement, so dealList clears articles and
						// tops and resets pageIdx when it arrives.
						refresh = true;
						ThreadUtils.execute(new GetDataRunnable(1));
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				try {
					if(!NetstateReceiver.NET_STATUS){
						Util.showTestNoNet(getActivity());
						refreshView.post(new Runnable() {
							public void run() {
								prls.onRefreshComplete();
							}
						});
					}
					else if (!canLoadMore) {
						Util.showTextS(getActivity(), R.string.tip_search_nomore, false);
						refreshView.post(new Runnable() {
							public void run() {
								prls.onRefreshComplete();
							}
						});
					}else{
						ThreadUtils.execute(new GetDataRunnable(pageIdx+1));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		};
		prls.setOnRefreshListener(refreshListener);
	}

	private class GetDataRunnable implements Runnable {
		private int mPageIdx;
		public GetDataRunnable(int pageIdx) {
			mPageIdx =pageIdx;
		}
		@Override
		public void run() {
					// Runs on a ThreadUtils worker. A null result or an empty article list both
					// become GETDATA_FAIL, which leaves the shown data untouched. getActivity() is
					// null once the fragment has detached, and then nothing loads.
					Activity activity = getActivity();
					if (activity == null) return;
					Book book = ((XApp) activity.getApplication())
							.recommendList(144, PAGE_SIZE,mPageIdx);
					if ((book != null) && (!book.getArticleList().isEmpty())) {

						handler.obtainMessage(M_GETDATA_OK, book.getArticleList()).sendToTarget();
					} else
						handler.obtainMessage(M_GETDATA_FAIL).sendToTarget();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
	}

	/**
	 * Delays the first load by 500 ms on a separate thread and posts Fresh, so setRefreshing runs
	 * on the handler's thread. isRefreshing stays true until a GETDATA_OK or GETDATA_FAIL message
	 * arrives, and until then further calls start nothing.
	 */
	private void refresh() {
		if (!isRefreshing) {
			new Thread() {
				public void run() {
					try { Thread.sleep(500);
					} catch (InterruptedException e) { e.printStackTrace(); }
					Message msg = handler.obtainMessage();
					msg.what = Fresh;
					msg.sendToTarget();
				};
			}.start();
			isRefreshing = true;
		}
	}

	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that builds the
	 * fragment; all list, header and flipper changes happen here.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case M_GETDATA_OK:
				List<BookBean> list = (List<BookBean>) msg.obj;
				dealList(list);
				prls.onRefreshComplete();
				isRefreshing = false;
				break;
			case M_GETDATA_FAIL:
				prls.onRefreshComplete();
				isRefreshing = false;
				// Clearing refresh after a failed pull-down keeps a later pull-up from wiping the
				// list.
				refresh = false;
				break;
			// Passes the message list straight to addImageView, which then keeps that same list
			// object as tops.
			case M_GETTOPDATA_OK:

				addImageView((List<BookBean>) msg.obj);
				break;
			case Fresh:
				prls.setRefreshing(true);
				break;


			// ViewFlipperView.toChange advances the header flipper. It needs vfv to have been built
			// by addImageView.
			case ViewFlipperView.toChange:
				vfv.change();
				break;

			}
		};
	};

	@SuppressWarnings("unchecked")
	private void dealList(List<BookBean> list) {
		fromDB = false;
		if (articles == null) {
			articles = new ArrayList<BookBean>();
		}
		if (tops == null) {
			tops = new ArrayList<BookBean>();
		}
		// The size check uses the whole page before it is split. For example, 20 items with 3 tops
		// still count as a full page, giving 17 rows and 3 banner items and keeping pull-up on.
		if (list.size() < PAGE_SIZE) {
			canLoadMore = false;
		} else {
			canLoadMore = true;
		}
		List<BookBean> articles_tmp = new ArrayList<BookBean>();
		List<BookBean> tops_tmp = new ArrayList<BookBean>();
		for (int i = 0; i < list.size(); i++) {
			// getIsTop of 0 marks a normal row; any other value sends the item to the banner.
			if (list.get(i).getIsTop() == 0)
				articles_tmp.add(list.get(i));
			else
				tops_tmp.add(list.get(i));
		}

		// A pull-down replaces both lists. A pull-up appends to them, so the banner is rebuilt
		// from every top item loaded so far.
		if (refresh) {
			articles.clear();
			tops.clear();
			articles.addAll(articles_tmp);
			tops.addAll(tops_tmp);

			adapter.setList(articles);
			addImageView(tops);
			doRefreshChannel();
			refresh = false;
			pageIdx = 1;
		} else {

			articles.addAll(articles_tmp);
			tops.addAll(tops_tmp);
			adapter.setList(articles);
			addImageView(tops);
			pageIdx++;
		}
	}

	private void doRefreshChannel() {
	}


	private class BookBeanAdapter extends MyBaseAdapter {

		public BookBeanAdapter(Context context, List<BookBean> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row, so every visibility and colour set below starts from
			// the layout's defaults.
			final BookBean item = (BookBean) list.get(position);
			final View view = LayoutInflater.from(context).inflate(
					R.layout.art_list_item, null);

			// The thumbnail is shown only for a non-blank small image URL and is loaded with
			// options, which use the default drawable while loading, for an empty URI and on
			// failure.
			if (!StringUtil.isBlank(item.getSmallImg())) {
				imageLoader.displayImage(
						item.getSmallImg(),
						((ImageView) view.findViewById(R.id.iv_img)), options);
				view.findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
			} else
				view.findViewById(R.id.iv_img).setVisibility(View.GONE);
           // A row that is not recommended keeps tv_re INVISIBLE rather than GONE, so the row
           // keeps its space.
           if (item.getIsRecommend() == 0)
				view.findViewById(R.id.tv_re).setVisibility(View.INVISIBLE);
			else
				view.findViewById(R.id.tv_re).setVisibility(View.VISIBLE);

			TextView tv_type = ((TextView) view.findViewById(R.id.tv_type));

			// A stored mode of 1 selects night colours; any other value, or no stored value, gives
			// day colours.
			int mode = context.getSharedPreferences("user_guide", Context.MODE_PRIVATE).getInt(
					"sp_t_mode", 0);

			// Type 2 gets the special-topic label and type 3 the video label, each with a day or
			// night background.
			if (item.getType() == 2) {
				tv_type.setVisibility(View.VISIBLE);
				tv_type.setText("专题");
				if (mode == 1)
					tv_type.setBackgroundColor(context.getResources().getColor(
							R.color.zt_night));
				else
					tv_type.setBackgroundColor(context.getResources().getColor(
							R.color.zt_day));

			} else if (item.getType() == 3) {
				tv_type.setVisibility(View.VISIBLE);
				tv_type.setText("视频");
				if (mode == 1)
					tv_type.setBackgroundColor(context.getResources().getColor(
							R.color.live_night));
				else
					tv_type.setBackgroundColor(context.getResources().getColor(
							R.color.live_day));

			} else
				tv_type.setVisibility(View.GONE);

			// Whichever branch ran above, the label ends up GONE here; the text and colour set
			// there stay on the hidden view.
			tv_type.setVisibility(View.GONE);

			builtNormalItem(view, item, mode);

			return view;
		}

		private void builtNormalItem(final View view, final BookBean item, int mode) {
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			// A title that XApp reports as read takes the read colour in both modes; unread titles
			// follow mode.
			if (((XApp) getActivity().getApplication())
					.getArticleReadStatus(item.getArticleId())) {
				tv_title.setTextColor(context.getResources().getColor(
						R.color.text_title_read));
			} else {
				if (mode == 1)
					tv_title.setTextColor(context.getResources().getColor(
							R.color.title_night));
				else
					tv_title.setTextColor(context.getResources().getColor(
							R.color.title_day));
			}

			view.findViewById(R.id.tv_hit).setVisibility(View.GONE);

			tv_title.setText(item.getTitle());

			((TextView) view.findViewById(R.id.tv_info)).setText(item.getAuthor() + "/著      "+item.getClassify());

			// A click passes the whole BookBean to the context, which must be a BaseActivity.
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					((BaseActivity) context).toNewsDo(item);
				}
			});
		}

	}


	public void addImageView(List<BookBean> ads) {
		// A banner that arrives after the fragment has left its activity has nowhere to show.
		if (getActivity() == null) return;
		// tops is reset first. With an empty ads it ends as a new empty list, and the current
		// header, if any, stays in place.
		tops=new ArrayList<BookBean>();
		if (ads.size() > 0) {
			tops = ads;
			// The previous banner header is removed before a new ViewFlipperView is built from
			// each top item's small image and title, at 210 dp high.
			if (vfv != null)
				listView.removeHeaderView(vfv);
			List<ViewFlipperBean> viewFlipperBeans =	new ArrayList<ViewFlipperBean>();
			for(int i=0;i<tops.size();i++)
				viewFlipperBeans.add(new ViewFlipperBean(tops.get(i).getSmallImg(),tops.get(i).getTitle()));
			vfv = new ViewFlipperView(getActivity(), viewFlipperBeans,this);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dpToPx(getResources(), 210));
			vfv.setLayoutParams(layoutParams);
			listView.addHeaderView(vfv);
			// Setting the adapter again after addHeaderView lets the list wrap it together with
			// the new header; older platform versions only accept headers added before setAdapter.
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Removes the banner header and sets the adapter again, as addImageView does; vfv keeps its
	 * reference, so a later addImageView removes it again before adding a new one.
	 */
	public void removeImageView() {
		if (vfv != null) {
			listView.removeHeaderView(vfv);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Receives the tapped banner index. An index at or past tops.size() does nothing; a valid one
	 * opens that top item through the BaseActivity host.
	 */
	@Override
	public void onClick(int i) {
		
		if(tops.size()>i)
			((BaseActivity) getActivity()).toNewsDo(tops.get(i));
		
	}

}
