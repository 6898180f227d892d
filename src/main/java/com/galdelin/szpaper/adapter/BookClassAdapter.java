/*
 * Drives an ExpandableListView whose groups are TopBean objects and whose children are the
 * BookBean items in each group's article list. A fresh view is inflated for every group and child
 * row. Child rows load thumbnails through TopActivity's static imageLoader and options, and a
 * click passes the bean to the hosting BaseActivity's toNewsDo. The hasCount flag switches group
 * titles to an "index/total" prefix and changes the child info line from author plus group name to
 * the source name.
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

public class BookClassAdapter extends BaseExpandableListAdapter {

	private List<TopBean> list;

	private Context context;
	/**
	 * 组件位置是否有序号
	 */
	private boolean hasCount;

	public BookClassAdapter(Context context, List<TopBean> list, boolean hasCount) {
		super();
		this.list = list;
		this.context = context;
		this.hasCount = hasCount;
	}

	/**
	 * 数据发生改变时调用
	 * 
	 * @param list
	 */
	public void setTopBeans(List<TopBean> list) {
		// Replaces the groups and refreshes the list in one call, unlike the constructor, which
		// only stores them.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getArticleList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child gets id 0, which is why hasStableIds returns false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Every item in a group's article list must be a BookBean, or this cast throws
		// ClassCastException.
		final BookBean bean = (BookBean) list.get(groupPosition).getArticleList().get(childPosition);
		// The convertView is ignored, so each bind inflates a new row and no recycled state can
		// leak between children.
		View view = LayoutInflater.from(context).inflate(R.layout.art_list_item, null);
		// isBlank treats null, empty and whitespace-only URLs alike and hides the image view for
		// them.
		if (!StringUtil.isBlank(bean.getSmallImg())) {
			TopActivity.imageLoader.displayImage(bean.getSmallImg(), (ImageView)view.findViewById(R.id.iv_img), TopActivity.options);
			view.findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.iv_img).setVisibility(View.GONE);
		}
		// INVISIBLE rather than GONE keeps the badge's space, so titles line up whether or not an
		// item is recommended.
		if (bean.getIsRecommend() == 0) {
			view.findViewById(R.id.tv_re).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.tv_re).setVisibility(View.VISIBLE);
		}
		TextView tv_type = ((TextView) view.findViewById(R.id.tv_type));
		// Type 2 is labelled "专题" and type 3 "视频"; every other type hides the label with GONE.
		if (bean.getType() == 2) {
			tv_type.setVisibility(View.VISIBLE);
			tv_type.setText("专题");
		} else if (bean.getType() == 3) {
			tv_type.setVisibility(View.VISIBLE);
			tv_type.setText("视频");
		} else {
			tv_type.setVisibility(View.GONE);
		}
		
		// Without numbering the info line reads, for example, author "A" in group "B" as "A/著
		// B".
		if (hasCount) {
			((TextView) view.findViewById(R.id.tv_info)).setText(bean.getSourceName());
		} else {
			((TextView) view.findViewById(R.id.tv_info)).setText(bean.getAuthor() +"/著      " + list.get(groupPosition).getName());
		}
		
		builtNormalTopBean(view, bean);
		return view;
	}

	/**
	 * 构造普通的类别
	 * 
	 * @param view
	 * @param bean
	 */
	private void builtNormalTopBean(View view, final BookBean bean) {
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(bean.getTitle());

		// The whole row is clickable, and the context must be a BaseActivity or the cast throws
		// when the row is clicked.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) context).toNewsDo(bean);
			}
		});
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Assumes a non-null group list and a non-null article list in every TopBean.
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

		View titleView = LayoutInflater.from(context).inflate(R.layout.expand_title_top, null);
		TextView tv_title = (TextView) titleView.findViewById(R.id.tv_title);
		if (hasCount) {
			// With hasCount, the first of 5 groups named N is titled "1/5    N".
			tv_title.setText((groupPosition + 1) + "/" + list.size() + "    " + text);
		} else {
			tv_title.setText(text);
		}
		ImageView iv_up = (ImageView) titleView.findViewById(R.id.iv_up);
		// An expanded group shows boardside_btn_off and a collapsed one shows boardside_btn_on.
		if (isExpanded) {
			iv_up.setImageResource(R.drawable.boardside_btn_off);
		} else {
			iv_up.setImageResource(R.drawable.boardside_btn_on);
		}
		return titleView;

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
