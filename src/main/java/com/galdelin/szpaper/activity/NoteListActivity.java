/*
 * Lists the articles that carry notes, grouped under their calendar day in an expandable list.
 * initData loads the articles from DBDataHelper, and dealAttrs folds them into Item groups, one
 * per run of equal day strings. HistorySimpleAdapter then draws a header for each group and one
 * row per article. Tapping a row opens NoteDetailActivity, and a row's delete button removes that
 * article's notes, reloads, regroups and expands every group again. The items list is shared by
 * reference between the activity and the adapter, so when dealAttrs rewrites it, the adapter's
 * data changes too.
 */
package com.galdelin.szpaper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.util.mylistview.PullToRefreshExpandableListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NoteListActivity extends BaseActivity implements OnClickListener {
	private ExpandableListView listView;
	private HistorySimpleAdapter adapter;

	/**
	 * The pattern stops at the day, so every article from the same calendar day formats to the
	 * same string.
	 */
	private static final SimpleDateFormat SDFF = new SimpleDateFormat(
			"yyyy年MM月dd日");
	private String currDate;
	private List<Article> list;
	/**
	 * dealAttrs rebuilds this list in place, and the adapter holds this same list object.
	 */
	private List<Item> items = new ArrayList<Item>();
	private PullToRefreshExpandableListView pre_1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_notelist);
		initView();
		initData();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.l_title_name);
		ImageButton btn_back = (ImageButton) findViewById(R.id.l_tltle_back);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.l_tltle_back_rl);
		pre_1 = (PullToRefreshExpandableListView) findViewById(R.id.lv_1);
		// The pull-to-refresh wrapper owns the empty view, while the adapter and group expansion
		// go to the inner ExpandableListView.
		listView = pre_1.getRefreshableView();

		View v_empty = LayoutInflater.from(this).inflate(R.layout.view_empty,
				null);
		ImageView iv_empty = (ImageView) v_empty.findViewById(R.id.iv_empty);
		// The empty-state picture follows the day or night mode reported by isDay.
		if (isDay()) {
			iv_empty.setImageResource(R.drawable.other_default_pic_note);
		} else {
			iv_empty.setImageResource(R.drawable.other_default_pic_note_night);
		}
		pre_1.setEmptyView(v_empty);

		tv_title.setText("我的笔记");
		btn_back.setOnClickListener(this);
		rl_back.setOnClickListener(this);
	}

	private void initData() {
		list = DBDataHelper.getInstance().getArticlesWithNoteNum();
		dealAttrs(list);
		adapter = new HistorySimpleAdapter(this, items, onClickListener);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(itemClickListener);
		// Groups are not expanded by default, so each one is expanded here to show all notes at
		// once.
		for (int i = 0; i < items.size(); i++) {
			listView.expandGroup(i);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.l_tltle_back_rl:
		case R.id.l_tltle_back:
			finish();
			break;
		}
	}

	/**
	 * Handles a row's delete button, whose tag (set in getChildView) carries the article id. After
	 * the delete, the list is reloaded and regrouped, and every group is expanded again because
	 * the group count and positions can change.
	 */
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DBDataHelper.init(NoteListActivity.this).deleteNoteArt(
					(Long) v.getTag());
			list = DBDataHelper.getInstance().getArticlesWithNoteNum();
			dealAttrs(list);
			// items is already the adapter's list, so this call mainly triggers
			// notifyDataSetChanged to redraw.
			adapter.setItems(items);
			for (int i = 0; i < items.size(); i++) {
				listView.expandGroup(i);
			}
		}
	};
	private ExpandableListView.OnChildClickListener itemClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			ExpandableListAdapter adapter = parent.getExpandableListAdapter();
			Article item = (Article) adapter.getChild(groupPosition, childPosition);
			Intent intent = new Intent(NoteListActivity.this,
					NoteDetailActivity.class);
			intent.putExtra(NoteDetailActivity.ARG_AID, item.getArticleId());
			startActivity(intent);
			// Returning true marks the child click as handled.
			return true;
		}
	};

	/**
	 * Groups articles by consecutive equal day strings. For dates A, A, B, size goes from -1 to 0
	 * on the first A, both A articles join group 0, and size becomes 1 on B. Only neighbours
	 * merge, so a day recurring later in the input starts another group. A null list leaves items
	 * unchanged.
	 */
	private void dealAttrs(List<Article> atts) {
		int size = -1;
		if (atts != null) {
			items.clear();
			// Cleared so that the first article always opens a new group; TextUtils.isEmpty covers
			// this null.
			currDate = null;
			for (Article att : atts) {
				String time = SDFF.format(att.getTime());
				if (TextUtils.isEmpty(currDate) || !currDate.equals(time)) {
					Item i = new Item();
					i.setText(time);
					i.setArticles(new ArrayList<Article>());
					items.add(i);
					currDate = time;
					size++;
				}
				items.get(size).getArticles().add(att);
			}
		}
	}

	private static class HistorySimpleAdapter extends BaseExpandableListAdapter {
		private List<Item> items;

		private Context context;
		private OnClickListener clickListener;

		public HistorySimpleAdapter(Context context, List<Item> items,
				OnClickListener l) {
			super();
			this.items = items;
			this.context = context;
			this.clickListener = l;
		}

		public List<Item> getItems() {
			return items;
		}

		public void setItems(List<Item> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return items.get(groupPosition).getArticles().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Article item = items.get(groupPosition).getArticles()
					.get(childPosition);
			View view = LayoutInflater.from(context).inflate(
					R.layout.expand_item_note, null);
			TextView tv_num = (TextView) view.findViewById(R.id.tv_num);
			tv_num.setText(item.getNoteNum() + "");
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText(item.getTitle());
			Button btn_del = (Button) view.findViewById(R.id.delete);
			// The article id rides on the button so the shared clickListener knows whose notes to
			// delete.
			btn_del.setTag(item.getArticleId());
			btn_del.setOnClickListener(clickListener);
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return items.get(groupPosition).getArticles().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Item item = items.get(groupPosition);
			String text = item.getText();
			View view = LayoutInflater.from(context).inflate(
					R.layout.expand_title, null);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText(text);
			ImageView iv_up = (ImageView) view.findViewById(R.id.iv_up);
			// The header arrow image shows whether the group is open or closed.
			if (isExpanded) {
				iv_up.setImageResource(R.drawable.boardside_btn_off);
			} else {
				iv_up.setImageResource(R.drawable.boardside_btn_on);
			}

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * One group: the formatted day shown in the header and the articles listed under it.
	 */
	static class Item {
		public List<Article> articles;
		public String text;

		public List<Article> getArticles() {
			return articles;
		}

		public void setArticles(List<Article> articles) {
			this.articles = articles;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

	}

}
