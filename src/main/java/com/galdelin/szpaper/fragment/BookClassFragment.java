/*
 * Shows a pull-to-refresh expandable list of book groups, filled with pages of TopBean entries
 * from XApp.classifyList. Pull gestures start a GetDataRunnable on a ThreadUtils worker. Its
 * result comes back through the handler to dealList on the handler's thread, which either replaces
 * or extends topBeans and then expands every group again. topBeans is the same list object the
 * adapter holds. pageIdx, refresh and canLoadMore carry the paging state from one gesture to the
 * next.
 */
package com.galdelin.szpaper.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.adapter.BookClassAdapter;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.entity.Top;
import com.galdelin.szpaper.entity.TopBean;
import com.galdelin.szpaper.receiver.NetstateReceiver;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.util.mylistview.PullToRefreshBase;
import com.galdelin.util.mylistview.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class BookClassFragment extends Fragment {

	/**
	 * Page size sent to classifyList, and also the threshold in dealList: a page shorter than this
	 * means no further pages exist.
	 */
	private static final int PAGE_SIZE = 20;
	private static final int M_BOT_AUTO = 0; 
	private static final int M_BOT_VISIBLE = 1;
	private static final int M_GETDATA_OK = 2; 
	private static final int M_GETDATA_FAIL = 3;
	private static final int M_GETTOPDATA_OK = 4; 
	private static final int M_GETTOPDATA_FAIL = 5;
	private static final int Fresh = 9990;

	private BookClassAdapter adapter;
	private DisplayImageOptions options;
	private ExpandableListView listView;
	private PullToRefreshExpandableListView prls;
	PullToRefreshBase.OnRefreshListener2 refreshListener2;

	/**
	 * Handed to the adapter in initData; dealList changes this same list in place and passes it
	 * back to the adapter.
	 */
	private List<TopBean> topBeans=new ArrayList<TopBean>();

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
	 * Last page that loaded successfully. A pull-up asks for pageIdx+1, and only a successful
	 * result moves it. From 1, the request is for page 2 and success sets it to 2; a failure
	 * leaves it at 1, so the next pull-up asks for page 2 again.
	 */
	private int pageIdx = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.a_classi, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is the view returned by onCreateView, so the lookup works here; initData and
		// initListener below need prls and listView to be set first.
		prls = (PullToRefreshExpandableListView) getView().findViewById(R.id.lv_1);
		listView = prls.getRefreshableView();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)
				.showImageForEmptyUri(R.drawable.img_default)
				.showImageOnFail(R.drawable.img_default).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		initData();
		initListener();
		refresh();
	}

	/**
	 * 初始化
	 */
	private void initData(){

		adapter = new BookClassAdapter(getActivity(), topBeans,false);
		listView.setAdapter(adapter);

		// topBeans is still empty on first creation, so this loop expands nothing until dealList
		// runs the same loop after a load.
		for(int i=0;i<topBeans.size();i++) {
			listView.expandGroup(i);
		}

		listView.setOnChildClickListener(TopBeanClickListener);
	}

	public void initListener(){

		refreshListener2 = new PullToRefreshBase.OnRefreshListener2() {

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
						// Pull-down always asks for page 1, and dealList replaces the list with it.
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
					}else if (!canLoadMore) {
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
		prls.setOnRefreshListener(refreshListener2);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Starts the first load after a 500 ms delay on a plain thread, then posts Fresh so that
	 * setRefreshing runs on the handler's thread. isRefreshing blocks a second call until a
	 * GETDATA_OK or GETDATA_FAIL message clears it.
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

	private ExpandableListView.OnChildClickListener TopBeanClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

			// The child comes from the adapter's grouping. The host activity must be a
			// BaseActivity, and returning true marks the click as handled.
			Attribute attribute = (Attribute) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

			((BaseActivity) getActivity()).toNewsDo(attribute.getArticle());
			return true;
		}
	};

	private class GetDataRunnable implements Runnable {
		private int mPageIdx;
		public GetDataRunnable(int pageIdx) {
			mPageIdx = pageIdx;
		}
		@Override
		public void run() {

			// Runs on a ThreadUtils worker and only hands results to the handler. A null result or
			// an empty article list both become GETDATA_FAIL, which keeps the current list.
			// getActivity() is null once the fragment has detached, and then nothing loads.
			Activity activity = getActivity();
			if (activity == null) return;
			Top book = ((XApp) activity.getApplication()).classifyList(144, PAGE_SIZE, mPageIdx);
			if ((book != null) && (!book.getArticleList().isEmpty())) {

				handler.obtainMessage(M_GETDATA_OK, book.getArticleList()).sendToTarget();
			} else  handler.obtainMessage(M_GETDATA_FAIL).sendToTarget();
		}
	}

	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that builds the
	 * fragment; every list and view change after a load happens here.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case M_GETDATA_OK:
					List<TopBean> list = (List<TopBean>) msg.obj;
					dealList(list);
					prls.onRefreshComplete();
					isRefreshing = false;
					break;
				case M_GETDATA_FAIL:
					prls.onRefreshComplete();
					isRefreshing = false;
					// Clearing refresh after a failed pull-down means a later pull-up appends to
					// the list instead of replacing it.
					refresh = false;
					break;
				case Fresh:
					prls.setRefreshing();
					break;
				default:
					break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	private void dealList(List<TopBean> list) {

		fromDB = false;

		if (topBeans == null) {
			topBeans = new ArrayList<TopBean>();
		}

		// Example: 20 entries keep pull-up enabled, while 13 turn it off until a later full page
		// arrives.
		if (list.size() < PAGE_SIZE) {
			canLoadMore = false;
		} else {
			canLoadMore = true;
		}

		// Pull-down results replace the list and reset paging to page 1; pull-up results are
		// appended and advance pageIdx by one.
		if (refresh) {
			topBeans.clear();
			topBeans.addAll(list);
			adapter.setTopBeans(topBeans);

			// Groups are expanded again after every update, so newly added groups also appear
			// open.
			for(int i=0;i<topBeans.size();i++) {
				listView.expandGroup(i);
			}

			refresh = false;
			pageIdx = 1;
		} else {

			topBeans.addAll(list);
			adapter.setTopBeans(topBeans);
			for(int i=0;i<topBeans.size();i++) {
				listView.expandGroup(i);
			}

			pageIdx++;
		}
	}

}
