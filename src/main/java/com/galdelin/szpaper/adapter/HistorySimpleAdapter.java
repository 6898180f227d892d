/*
 * Backs an expandable list in which each group is a TopBean and its children are the BookBean
 * articles from getArticleList. Group and child views are inflated fresh on every call and ignore
 * convertView. hasCount switches the group title to a numbered "n/total" form and the child info
 * line to the source name; otherwise the info line shows the author and the group name. A child
 * tap casts the context to BaseActivity and calls toNewsDo, so the context passed in must be a
 * BaseActivity. Thumbnails go through TopActivity's static imageLoader and options.
 */
package com.galdelin.szpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.activity.TopActivity;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.entity.BookBean;
import com.galdelin.szpaper.entity.TopBean;

import java.util.List;

import org.jsoup.helper.StringUtil;

public class HistorySimpleAdapter extends BaseExpandableListAdapter {
	private List<TopBean> list;
	private boolean hasCount;
	private Context context;

	public HistorySimpleAdapter(Context context, List<TopBean> list,
			boolean hasCount) {
		this.list = list;
		this.context = context;
		this.hasCount = hasCount;
	}

	/**
	 * Unlike the other adapters here, this one refreshes the view itself after replacing the data.
	 */
	public void setTopBeans(List<TopBean> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return list.get(groupPosition).getArticleList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child gets id 0, which is consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The cast assumes every entry in an article list is a BookBean.
		final BookBean bookBean = (BookBean) list.get(groupPosition)
				.getArticleList().get(childPosition);
		View view = LayoutInflater.from(context).inflate(
				R.layout.art_list_item, null);

		// A blank small-image URL hides the thumbnail entirely instead of showing a placeholder.
		if (!StringUtil.isBlank(bookBean.getSmallImg())) {
			TopActivity.imageLoader.displayImage(bookBean.getSmallImg(),
					((ImageView) view.findViewById(R.id.iv_img)),
					TopActivity.options);
			view.findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.iv_img).setVisibility(View.GONE);
		}

		if (bookBean.getIsRecommend() == 0) {
			// A value of 0 hides the recommend label with INVISIBLE, so its space stays and rows
			// keep aligned.
			view.findViewById(R.id.tv_re).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.tv_re).setVisibility(View.VISIBLE);

		}

		TextView tv_type = ((TextView) view.findViewById(R.id.tv_type));

		// Only types 2 and 3 show a fixed type label; any other type removes it with GONE.
		if (bookBean.getType() == 2) {
			tv_type.setVisibility(View.VISIBLE);
			tv_type.setText("专题");
		} else if (bookBean.getType() == 3) {
			tv_type.setVisibility(View.VISIBLE);
			tv_type.setText("视频");
		} else {
			tv_type.setVisibility(View.GONE);
		}

		if (hasCount) {
			((TextView) view.findViewById(R.id.tv_info)).setText(bookBean
					.getSourceName());
		} else {
			((TextView) view.findViewById(R.id.tv_info)).setText(bookBean
					.getAuthor()
					+ "/著      "
					+ list.get(groupPosition).getName());// 作者等信息
		}
		builtNormalTopBean(view, bookBean);
		return view;
	}

	/**
	 * Sets the title and makes the whole row open the article through the hosting activity.
	 */
	private void builtNormalTopBean(View view, final BookBean bookBean) {

		TextView tv_title = ((TextView) view.findViewById(R.id.tv_title));
		tv_title.setText(bookBean.getTitle());
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((BaseActivity) context).toNewsDo(bookBean);
			}
		});
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).getArticleList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		return list.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String text = list.get(groupPosition).getName();
		View view = LayoutInflater.from(context).inflate(
				R.layout.expand_title_top, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		if (hasCount) {
			// Java adds left to right, so groupPosition + 1 is computed as a number first; group 0
			// of 5 reads "1/5" followed by the name.
			tv_title.setText(groupPosition + 1 + "/" + list.size() + "    "
					+ text);
		} else {
			tv_title.setText(text);
		}

		ImageView iv_up = (ImageView) view.findViewById(R.id.iv_up);

		// An expanded group shows the off arrow drawable, a collapsed one the on drawable.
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
