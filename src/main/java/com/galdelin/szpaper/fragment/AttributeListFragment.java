/*
 * Lists the articles the user marked read-later, collected or loved, reading them from the local
 * database 20 at a time. A footer loads the next page when tapped or when the list settles with
 * its last row in view, and it is dropped once a page comes back empty. Rows swipe aside to show a
 * back button, and its callback, onClick(int), clears the article's flag through the content
 * provider. For the read-later type, the options menu starts and stops ReadService. A receiver
 * registered in onActivityCreated and unregistered in onDestroy keeps that menu in step.
 */
package com.galdelin.szpaper.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.adapter.ArticleDBAdapter;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.data.CPConsts;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.serv.ReadService;
import com.galdelin.szpaper.util.Util;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.List;

/**
 * 按属性（稍后读、收藏、喜欢）显示文章列表的Fragment
 *
 */
public class AttributeListFragment extends Fragment implements AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener, ArticleDBAdapter.OnBackBtnClickListener{
	/**
	 * Key of the int argument that onViewCreated reads. The fragment must be created with an
	 * arguments bundle, and one of the TYPE_ values there selects the list.
	 */
	public static final String ARG_TYPE = "type";
	public static final int TYPE_TOREAD = 1;
	public static final int TYPE_COLLECT = 2;
	public static final int TYPE_LOVE = 3;
	private static final int PAGE_SIZE = 20;
	private int typeId = 1;
	private String typeName = "";
	private int pageIdx = 1;
	/**
	 * Guards onDestroy so the receiver is unregistered only after it was registered, and only
	 * once.
	 */
	private boolean isRegiste = false;
	/**
	 * Whether ReadService is taken to be running; it chooses which of play and stop the menu
	 * shows.
	 */
	private boolean play = false;
	
	private SwipeListView listView;
	private ProgressBar loadmoreProgress;
	private TextView loadmoreTxt;
	private View loadmoreView,v_empty;
	private ImageView img_empty;
	private TextView tv_empty, tv_empty_toread,tv_empty_2;
	/**
	 * Index of the last row in view, counting the footer; onScroll keeps it current for
	 * onScrollStateChanged.
	 */
	private int lastVisibileItem;
	/**
	 * Captured in onActivityCreated for use by removeItem.
	 */
	private ContentResolver cr;
	
	private List<Article> articles;
	private ArticleDBAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.f_attributelist, null);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		typeId = getArguments().getInt(ARG_TYPE);
		typeName = getTypeName(typeId);
		setHasOptionsMenu(true);
		
		listView = (SwipeListView) view.findViewById(R.id.f_alistdb_lv);
		v_empty = view.findViewById(R.id.f_alistdb_empty_ll);
		img_empty = (ImageView) view.findViewById(R.id.f_alistdb_empty_img);
		tv_empty = (TextView) view.findViewById(R.id.f_alistdb_empty_txt1);
		tv_empty_toread = (TextView) view.findViewById(R.id.f_alistdb_empty_toread_txt1);
		tv_empty_2 = (TextView) view.findViewById(R.id.f_alistdb_empty_txt2);
		
		loadmoreView = LayoutInflater.from(getActivity()).inflate(R.layout.l_loadmore, null);
		loadmoreProgress = (ProgressBar) loadmoreView.findViewById(R.id.l_loadmore_progress);
		loadmoreTxt = (TextView) loadmoreView.findViewById(R.id.l_loadmore_txt);
		loadmoreTxt.setOnClickListener(this);
		
		listView.setOnScrollListener(this);
		// A tap on the front of a row opens that article.
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
		    @Override
		    public void onClickFrontView(int position) {
		    	((BaseActivity) getActivity()).toNewsDo((Article) listView.getItemAtPosition(position));		    	
		    }
		});

		//These are the swipe listview settings. you can change these
		//setting as your requirement 
		final DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		
		// Example: a 1080 px wide screen at 480 dpi gives 1080 - 300 = 780 px.
		listView.setOffsetLeft(mScreenWidth - convertDpToPixel(100)); // left side offset
	}
	
	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The result is truncated toward zero: 100 dp at 480 dpi is 300 px, and at 213 dpi 133.125
		// becomes 133.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
	
	/**
	 * An unknown type yields an empty name.
	 */
	private String getTypeName(int typeId) {
		String name = "";
		switch (typeId) {
		case TYPE_TOREAD:
			name = getString(R.string.nav_toread);
			break;
		case TYPE_COLLECT:
			name = getString(R.string.popwin_fav);
			break;
		case TYPE_LOVE:
			name = getString(R.string.tip_love);
			break;
		}
		return name;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 从数据库读取
		articles = DBDataHelper.getInstance().getArticlesByType(typeId, PAGE_SIZE, pageIdx);
		// For TYPE_LOVE neither branch below runs, so the empty views keep what the layout sets.
		if (articles == null || articles.isEmpty()) {
			v_empty.setVisibility(View.VISIBLE);
			//空页面
			if(AttributeListFragment.TYPE_TOREAD==typeId){
				img_empty.setImageResource(R.drawable.later_image_none);
				tv_empty_toread.setText(R.string.tip_toread_empty_txt1);
				tv_empty_2.setText(R.string.tip_toread_empty_txt2);
				tv_empty_toread.setVisibility(TextView.VISIBLE);
				tv_empty.setVisibility(TextView.GONE);
			}else if(AttributeListFragment.TYPE_COLLECT==typeId){
				img_empty.setImageResource(R.drawable.collection_image_none);
				tv_empty.setText(R.string.tip_collect_empty_txt1);
				tv_empty_toread.setVisibility(TextView.GONE);
				tv_empty.setVisibility(TextView.VISIBLE);
			}
		} else {
			v_empty.setVisibility(View.GONE);
			// A full page may have more after it, so the footer is added, before setAdapter below.
			// A shorter page is the last one, and dropping the scroll listener stops
			// scroll-triggered loads.
			if (articles.size() == PAGE_SIZE) {
				listView.addFooterView(loadmoreView);
			} else {
				listView.setOnScrollListener(null);
			}
		}
		
		adapter = new ArticleDBAdapter(getActivity(), articles);
		adapter.setListener(this);
		listView.setAdapter(adapter);
		
		cr = getActivity().getContentResolver();
		// Starts from the service's actual state, so the menu is right when the screen reopens
		// while reading is under way.
		play = Util.isServiceStart(getActivity(), ReadService.class);
		IntentFilter filter = new IntentFilter("com.galdelin.szpaper.speak.finish");
		// From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(readReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(readReceiver, filter);
		}
		isRegiste = true;
	}

	/**
	 * ReadService sends speak.finish when it stops, at the end of the list or from the menu, so the
	 * menu offers play again.
	 */
	private BroadcastReceiver readReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			play = false;
			getActivity().supportInvalidateOptionsMenu();
		}
	};
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if (isRegiste) {
			getActivity().unregisterReceiver(readReceiver);
			isRegiste = false;
		}
		super.onDestroy();
	}
	
	/**
	 * Reads the next page synchronously on the main thread, and pageIdx only advances when rows
	 * come back. For example, 45 saved articles load as 20, 20 and 5; the next call finds nothing,
	 * so the footer and scroll listener are removed.
	 */
	private void loadMore() {
		//1.更新底部菊花
		loadmoreProgress.setVisibility(View.VISIBLE);
		//2.拉取更多
		List<Article> list = DBDataHelper.getInstance().getArticlesByType(typeId, PAGE_SIZE, pageIdx + 1);
		if (list == null || list.isEmpty()) {
			Util.showTextS(getActivity(), "没有新数据！", false);
			listView.removeFooterView(loadmoreView);
			listView.setOnScrollListener(null);
		} else {
			pageIdx++;
			articles.addAll(list);
			adapter.setArticles(articles);
			adapter.notifyDataSetChanged();
			loadmoreProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the footer. With 20 rows plus the footer, the load fires when the list
		// stops with index 20 in view.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibileItem + 1 == listView.getCount()) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibileItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.l_loadmore_txt:
			loadMore();
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the read-later list has a menu, and it shows play or stop according to the play
		// flag.
		if (TYPE_TOREAD == typeId) {
			inflater.inflate(R.menu.toread, menu);
			MenuItem m_play = menu.findItem(R.id.menu_toread_play);
			MenuItem m_stop = menu.findItem(R.id.menu_toread_stop);
			if (!play) {
				m_play.setVisible(true);
				m_stop.setVisible(false);
			} else {
				m_play.setVisible(false);
				m_stop.setVisible(true);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_toread_play:
			play = true;
			getActivity().startService(new Intent(getActivity(), ReadService.class));
			break;
		case R.id.menu_toread_stop:
			play = false;
			getActivity().stopService(new Intent(getActivity(), ReadService.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Rebuilds the menu so the other of play and stop appears.
		getActivity().supportInvalidateOptionsMenu();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((BaseActivity) getActivity()).toNewsDo((Article) parent.getItemAtPosition(position));
	}
	
	/**
	 * Removes the row from the list first, then clears the flag that matches this type in the
	 * content provider; a read-later row also leaves the list ReadService reads. The article itself
	 * stays in the database.
	 */
	public void removeItem (int position) {
		// The id is read before the row is removed.
		long aid = articles.get(position).getArticleId();
		adapter.remove(position);
		ContentValues values = new ContentValues();
		switch (typeId) {
		case AttributeListFragment.TYPE_TOREAD:
			values.put("istoread", 0);
			DBDataHelper.getInstance().delAttribute(ActionType.TOREAD, aid);
			break;
		case AttributeListFragment.TYPE_COLLECT:
			values.put("iscollect", 0);
			break;
		case AttributeListFragment.TYPE_LOVE:
			values.put("islove", 0);
			break;
		}
		// Only the one flag column is written, on the row addressed by the article id, so an
		// article that is both collected and loved keeps its other flag.
		cr.update(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(aid)),
				values, null, null);
	}

	@Override
	public void onClick(int position) {
		// Called by the adapter's back button with the row position.
		removeItem(position);
	}

}
