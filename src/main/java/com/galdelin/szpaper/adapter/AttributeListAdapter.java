/*
 * Lists Attribute objects in the same list_item_article4db rows used for stored articles, taking
 * the title, source and time from each Attribute's Article. The love and comment fields are never
 * touched and stay as the layout defines them. A per-row delete button passes the bound position
 * to an optional OnBackBtnClickListener. The list can be replaced or extended without
 * notification, while remove(pos) notifies by itself.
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
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Holds Attribute objects despite its name; every accessor below reads and writes it.
	 */
	private List<Attribute> articles;

	public AttributeListAdapter(Context context) {
		this.context = context;
	}

	public AttributeListAdapter(Context context, List<Attribute> articles) {
		this.context = context;
		this.articles = articles;
	}

	@Override
	public int getCount() {
		return articles == null ? 0 : articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles == null ? null : articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_article4db, null);
		}
		ArticleViewHolder holder = null;
		Object obj = convertView.getTag();
		if (obj != null && obj instanceof ArticleViewHolder) {
			holder = (ArticleViewHolder) obj;
		}
		if (holder == null) {
			holder = new ArticleViewHolder();
			convertView.setTag(holder);
			holder.title = ((TextView) convertView.findViewById(R.id.li_article_title));
			holder.from = ((TextView) convertView.findViewById(R.id.li_article_from));
			holder.time = ((TextView) convertView.findViewById(R.id.li_article_time));
			holder.del = ((Button) convertView.findViewById(R.id.delete));
		}

		// Each Attribute must return a non-null Article, or binding throws.
		holder.title.setText(articles.get(position).getArticle().getTitle());
		holder.from.setText(articles.get(position).getArticle().getSourceName());
		holder.time.setText(Util.dealTime(context, articles.get(position).getArticle().getTime()));

		// Rebound on every getView so that recycled rows report the index they now show; the
		// listener is looked up at click time.
		holder.del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(position);
				}
			}
		});
		return convertView;
	}

	static class ArticleViewHolder {
		TextView title;
		TextView from;
		TextView time;
		Button del;
	}

	private OnBackBtnClickListener listener;

	public void setListener(OnBackBtnClickListener listener) {
		this.listener = listener;
	}

	public interface OnBackBtnClickListener {
		void onClick(int pos);
	}

	/*
	 * 设置attribute
	 */
	public void setAttributes(List<Attribute> articles) {
		this.articles = articles;
	}

	/**
	 * A null list is replaced by an empty ArrayList before the items are inserted at index 0; no
	 * notification is sent.
	 */
	public void addAttributeHead(Collection<Attribute> c) {
		if (this.articles == null) {
			this.articles = new ArrayList<Attribute>();
		}
		this.articles.addAll(0, c);
	}

	public void addAttributeFoot(Collection<Attribute> c) {
		if (this.articles == null) {
			this.articles = new ArrayList<Attribute>();
		}
		this.articles.addAll(c);
	}

	/**
	 * 删除记录
	 * 
	 * @param pos
	 */
	public void remove(int pos) {
		// Fails on a null list or an out-of-range index; otherwise the row disappears after the
		// notify.
		this.articles.remove(pos);
		notifyDataSetChanged();
	}

}
