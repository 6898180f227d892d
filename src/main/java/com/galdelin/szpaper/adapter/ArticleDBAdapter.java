/*
 * Shows a List of Article objects in list_item_article4db rows, which add a delete button to the
 * title, source, time, love and comment fields. Each bind gives the button a click handler that
 * reports the row's position to an optional OnBackBtnClickListener. The owner can then act on that
 * index, for example through remove(pos), which updates the list and refreshes the view. Titles
 * are always shown in the layout's colour, with no read state.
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
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 数据库文章适配器类
 * 
 */
public class ArticleDBAdapter extends BaseAdapter {

	private Context context;
	private List<Article> articles;

	public ArticleDBAdapter(Context context) {
		this.context = context;
	}

	public ArticleDBAdapter(Context context, List<Article> articles) {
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
			holder.loves = ((TextView) convertView.findViewById(R.id.li_article_loves));
			holder.cmts = ((TextView) convertView.findViewById(R.id.li_article_cmts));
			holder.del = ((Button) convertView.findViewById(R.id.delete));
		}

		holder.title.setText(articles.get(position).getTitle());
		holder.from.setText(articles.get(position).getSourceName());
		holder.time.setText(Util.dealTime(context, articles.get(position).getTime()));
		int loves = articles.get(position).getLoves();
		if (loves > 0) {
			holder.loves.setVisibility(View.VISIBLE);
			holder.loves.setText(loves + context.getString(R.string.tip_love));
		} else {
			holder.loves.setVisibility(View.GONE);
		}
		int cmts = articles.get(position).getCmts();
		if (cmts > 0) {
			holder.cmts.setVisibility(View.VISIBLE);
			holder.cmts.setText(cmts + context.getString(R.string.tip_cmt));
		} else {
			holder.cmts.setVisibility(View.GONE);
		}

		// A fresh handler replaces the old one on every bind, so a recycled row reports its
		// current position. The listener field is read at click time, so a listener set later
		// still receives clicks.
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

		TextView loves;
		TextView cmts;
	}

	/**
	 * While null, delete clicks do nothing.
	 */
	private OnBackBtnClickListener listener;

	public void setListener(OnBackBtnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The reported index is the position at bind time, which matches the list index only while the
	 * list has not changed since that row was last bound.
	 */
	public interface OnBackBtnClickListener {
		void onClick(int pos);
	}

	/*
	 * 设置文章列表
	 */
	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}

	public void addArticleHead(Collection<Article> c) {
		if (this.articles == null) {
			this.articles = new ArrayList<Article>();
		}
		// Prepends without notifying; callers refresh the view themselves.
		this.articles.addAll(0, c);
	}

	public void addArticleFoot(Collection<Article> c) {
		if (this.articles == null) {
			this.articles = new ArrayList<Article>();
		}
		this.articles.addAll(c);
	}

	/**
	 * 删除记录
	 * 
	 * @param pos
	 */
	public void remove(int pos) {
		// Requires a non-null list and a valid index; it notifies the ListView itself.
		this.articles.remove(pos);
		notifyDataSetChanged();
	}

}
