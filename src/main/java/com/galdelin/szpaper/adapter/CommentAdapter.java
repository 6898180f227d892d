/*
 * Shows a list of Comment entries as rows with user name, relative time, text and an avatar loaded
 * through Universal Image Loader. Every constructor first builds the shared image options, then
 * stores the context and the optional list. getCount and getItem treat a null list as empty.
 * addCommentHead and addCommentFoot create the list on first use and insert at the front or the
 * back. No mutator calls notifyDataSetChanged, so callers refresh the view.
 */
package com.galdelin.szpaper.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.entity.Comment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter
{
	/**
	 * Date-only format, used once a comment is ten or more days old.
	 */
	private final static DateFormat DFT_1 = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Full timestamp, used when the comment time lies in the future.
	 */
	private final static DateFormat DFT_2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@SuppressWarnings("unused")
	private XApp app;
	
	private DisplayImageOptions options;
	
	private Context context;
	private List<Comment> comments;

	public CommentAdapter(Context context)
	{
		this.context = context;

		// The same user icon serves as the loading, empty-URI and failure image, and RGB_565
		// halves bitmap memory compared with ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.icon_comment_user)
		.showImageForEmptyUri(R.drawable.icon_comment_user)
		.showImageOnFail(R.drawable.icon_comment_user)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	public CommentAdapter(Context context, List<Comment> comments)
	{
		// Runs the first constructor so the image options exist before the fields are set.
		this(context);

		this.context = context;
		this.comments = comments;
	}

	public CommentAdapter(Context context, XApp app, List<Comment> comments)
	{
		this(context);

		this.context = context;
		this.app = app;
		this.comments = comments;
	}

	@Override
	public int getCount()
	{
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position)
	{
		return comments == null ? null : comments.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = LayoutInflater.from(context).inflate(R.layout.list_item_comment, null);
		}

		CommentViewHolder holder = null;
		Object object = view.getTag();

		if (object != null && object instanceof CommentViewHolder)
		{
			holder = (CommentViewHolder) object;
		}

		if (holder == null)
		{
			holder = new CommentViewHolder();
			view.setTag(holder);

			holder.name = (TextView) view.findViewById(R.id.li_comment_name);
			holder.time = (TextView) view.findViewById(R.id.li_comment_time);
			holder.content = (TextView) view.findViewById(R.id.li_comment_content);
			holder.img = (ImageView) view.findViewById(R.id.li_comment_img);
		}

		String username = comments.get(position).getUserName();
		// A null or empty user name falls back to a default string resource.
		if (TextUtils.isEmpty(username))
		{
			holder.name.setText(context.getString(R.string.tip_default_username));

		} else
		{
			holder.name.setText(username);
		}

		holder.time.setText(dealTime(comments.get(position).getTime()));
		holder.content.setText(comments.get(position).getContent());

		// With no avatar URL the row shows the default icon, and a load still pending for a
		// recycled row is cancelled, so no earlier comment's avatar stays or lands on it.
		if (!TextUtils.isEmpty(comments.get(position).getUserImg()))
		{
			ImageLoader.getInstance().displayImage(comments.get(position).getUserImg(), holder.img, options); 
			
		}else
		{
			ImageLoader.getInstance().displayImage(null, holder.img, options);
			holder.img.setBackgroundResource(R.drawable.icon_comment_user);
		}

		return view;
	}

	/**
	 * Turns the elapsed milliseconds into the largest whole unit, truncated by integer division;
	 * for 90 minutes, ltime is 5,400,000, past the hour bound of 3,600,000 and below the day
	 * bound, so it yields 1 plus the hours suffix. A null date gives an empty string.
	 */
	private String dealTime(Date date)
	{
		if (date == null)
		{
			return "";
		}

		long ltime = System.currentTimeMillis() - date.getTime();

		if (ltime < 0)
		{
			return DFT_2.format(date);
		} else
		{
			if (ltime < 1000 * 60)
			{
				return context.getString(R.string.tip_now);

			} else if (ltime < 1000 * 60 * 60)
			{
				return ltime / (1000 * 60) + context.getString(R.string.tip_mins);

			} else if (ltime < 1000 * 60 * 60 * 24)
			{
				return ltime / (1000 * 60 * 60) + context.getString(R.string.tip_hours);

			} else if (ltime < 1000 * 60 * 60 * 24 * 10)
			{
				return ltime / (1000 * 60 * 60 * 24) + context.getString(R.string.tip_days);

			} else
			{
				return DFT_1.format(date);
			}
		}
	}

	public void setComments(List<Comment> comments)
	{
		this.comments = comments;
	}

	/**
	 * Inserts the collection before the existing comments, keeping its own order.
	 */
	public void addCommentHead(Collection<Comment> collection)
	{
		if (this.comments == null)
		{
			this.comments = new ArrayList<Comment>();
		}
		this.comments.addAll(0, collection);
	}

	public void addCommentFoot(Collection<Comment> collection)
	{
		if (this.comments == null)
		{
			this.comments = new ArrayList<Comment>();
		}
		this.comments.addAll(collection);
	}

	static class CommentViewHolder
	{
		ImageView img;
		TextView time;
		TextView name;
		TextView content;
	}

}
