/*
 * Binds a list of Channel entities to rows showing a name and a toggle button, colouring each row
 * by the channel's selection flag. getView reuses a recycled row, caches its child views in a
 * ChannelHolder stored as the view tag, then attaches new click listeners on every bind. A row tap
 * reports onItemClick to the optional listener. A button tap flips the row's look at once and
 * reports onItemChange with the inverted flag, but never changes the Channel itself, so the
 * listener must update it for later binds to match.
 */
package com.galdelin.szpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.entity.Channel;

import java.util.List;

public class ChannelAdapter extends BaseAdapter
{
	private LayoutInflater inflater;

	private Context context;
	private List<Channel> channels;

	/**
	 * May stay null; both click handlers check for null before calling it.
	 */
	private onChannelItemClickListener listener;

	public ChannelAdapter(Context context, List<Channel> channels)
	{
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.channels = channels;
	}

	@Override
	public int getCount()
	{
		return channels.size();
	}

	@Override
	public Object getItem(int position)
	{
		return channels.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_channel, null);
		}

		ChannelHolder holder = null;
		Object object = convertView.getTag();

		// A recycled row already carries its holder, so the findViewById lookups run only once per
		// inflated row.
		if (object instanceof ChannelHolder)
		{
			holder = (ChannelHolder) object;
		} else
		{
			holder = new ChannelHolder();
			convertView.setTag(holder);

			holder.view = convertView;
			holder.name = (TextView) convertView.findViewById(R.id.li_channel_name);
			holder.button = (Button) convertView.findViewById(R.id.li_channel_select);
		}

		holder.name.setText(channels.get(position).getName());
		if (channels.get(position).isSelect())
		{
			holder.button.setBackgroundResource(R.drawable.btn_selected);
			holder.name.setTextColor(context.getResources().getColor(R.color.text_on));

		} else
		{
			holder.button.setBackgroundResource(R.drawable.btn_add);
			holder.name.setTextColor(context.getResources().getColor(R.color.text_off));

		}

		// Listeners are replaced on every bind, so a recycled row reports the position it now
		// shows, not the one it was first built for.
		holder.view.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.onItemClick(position, channels.get(position));

				}
			}
		});

		// A final copy is needed so the anonymous listener below can capture the holder.
		final ChannelHolder holder1 = holder;
		holder.button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (channels.get(position).isSelect())
				{
					holder1.button.setBackgroundResource(R.drawable.btn_add);
					holder1.name.setTextColor(context.getResources().getColor(R.color.text_off));

				} else
				{
					holder1.button.setBackgroundResource(R.drawable.btn_selected);
					holder1.name.setTextColor(context.getResources().getColor(R.color.text_on));
				}
				if (listener != null)
				{
					// The flag sent is the inverse of the current one, so for a selected channel
					// it passes false, a request to deselect.
					listener.onItemChange(position, channels.get(position), !channels.get(position).isSelect());
				}
			}

		});

		return convertView;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must do it for the list to redraw.
	 */
	public void setChannels(List<Channel> channels)
	{
		this.channels = channels;
	}

	public void setListener(onChannelItemClickListener listener)
	{
		this.listener = listener;
	}

	class ChannelHolder
	{
		View view;
		TextView name;
		Button button;
	}

	public static interface onChannelItemClickListener
	{
		public void onItemClick(int position, Channel channel);

		public void onItemChange(int position, Channel channel, boolean select);
	}

}
