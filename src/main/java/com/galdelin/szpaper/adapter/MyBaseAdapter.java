package com.galdelin.szpaper.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list that may still be null; subclasses build the rows in getView.
 */
public abstract class MyBaseAdapter extends BaseAdapter {
	protected Context context;
	/**
	 * May be null, which reads as empty. The list is held, not copied.
	 */
	protected List<?> list;

	public MyBaseAdapter(Context context, List<?> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Replaces the list and refreshes the view.
	 */
	public void setList(List<?> list) {
		this.list = list;
		notifyDataSetChanged();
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
		// The id is the position, so ids change when rows are added or removed before it.
		return position;
	}
}
