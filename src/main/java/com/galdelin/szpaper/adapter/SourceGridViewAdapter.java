/*
 * Fills a grid with Source names, each cell sized to a quarter of the screen width as its height.
 * The set flag shows or hides every cell's selection icon at once. Each source's isSelect chooses
 * the icon and the text colour. setSrcs swaps the list without a refresh, while setSet refreshes
 * when it takes effect.
 */
package com.galdelin.szpaper.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.entity.Source;

import java.util.List;

public class SourceGridViewAdapter extends BaseAdapter
{

	private Context context;
	private List<Source> srcs;
	
	private AbsListView.LayoutParams lp;
	private boolean set;
	
	public SourceGridViewAdapter(Activity context, List<Source> srcs)
	{
		this.context = context;
		this.srcs = srcs;
		
		// Needs an Activity for the window manager; on a 1080-pixel-wide screen each cell is 270
		// pixels tall.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				mScreenWidth / 4); 	
	}
	
	public void setSrcs(List<Source> srcs)
	{
		this.srcs = srcs;
	}

	@Override
	public int getCount()
	{
		return srcs.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position, not the Source.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_source, null);
			// The layout params are applied only to newly inflated cells, which recycled cells
			// keep.
			convertView.setLayoutParams(lp);
		}
		
		SourceHolder holder = null;
		Object object = convertView.getTag();
		if(object != null && object instanceof SourceHolder)
		{
			holder = (SourceHolder) object;
		}
		
		if(holder == null)
		{
			holder = new SourceHolder();
			convertView.setTag(holder);
			holder.name = (TextView) convertView.findViewById(R.id.gi_src_name);
			holder.select = (ImageView) convertView.findViewById(R.id.gi_src_select);
		}
		
		Source source = srcs.get(position);
		
		if(set)
		{
			holder.select.setVisibility(View.VISIBLE);
		}else
		{
			holder.select.setVisibility(View.GONE);
		}
		
		if(source.isSelect())
		{
			holder.select.setImageResource(R.drawable.source_select_on);
			holder.name.setTextColor(context.getResources().getColor(R.color.source_text_on));
		}else
		{
			holder.select.setImageResource(R.drawable.source_select_off);
			holder.name.setTextColor(context.getResources().getColor(R.color.source_text_off));
		}
		holder.name.setText(source.getName());
		
		return convertView;
	}
	
	/**
	 * Skips only when the flag is already true and true is asked again; repeated false calls still
	 * refresh the grid.
	 */
	public void setSet(boolean set)
	{
		if(this.set && set)
		{
			
		}else
		{
			this.set = set;
			notifyDataSetChanged();
		}
	}

	class SourceHolder
	{
		TextView name;
		ImageView select;
	}
	
}
