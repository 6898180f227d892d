/*
 * Binds a List of Article objects to rows of list_item_article for a ListView, reusing row views
 * through an ArticleViewHolder kept in each view's tag. The list can be replaced, prepended to or
 * appended to. Only remove() calls notifyDataSetChanged itself, so after the other changes callers
 * must notify. The refresh flag controls whether titles of articles already read are drawn in the
 * lighter ccc colour.
 */
package com.galdelin.szpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 文章列表适配器类
 * 
 */
public class ArticleAdapter extends BaseAdapter {

	private Context context;
	private List<Article> articles;
	private XApp app;
	/**
	 * True from every constructor. When false, read articles keep the black title colour of unread
	 * ones.
	 */
	private boolean refresh;

	public ArticleAdapter(Context context) {
		refresh = true;
		this.context = context;
	}

	public ArticleAdapter(Context context, XApp app, List<Article> articles) {
		refresh = true;
		this.context = context;
		this.app = app;
		this.articles = articles;
	}

	public ArticleAdapter(Context context, List<Article> articles) {
		refresh = true;
		this.context = context;
		this.articles = articles;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the adapter can be attached before any data arrives.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_article, null);
		}
		ArticleViewHolder holder = null;
		Object obj = convertView.getTag();
		// Holder lookups happen once per row view; a recycled view that already carries a holder
		// skips all the findViewById calls.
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
		}

		// 设置文章数据
		holder.title.setText(articles.get(position).getTitle());
		// Each bind sets the colour in both branches because a recycled row may still carry the
		// other colour.
		if (refresh && articles.get(position).isRead()) {
			holder.title.setTextColor(context.getResources().getColor(R.color.ccc));
		} else {
			holder.title.setTextColor(context.getResources().getColor(R.color.black));
		}
		holder.from.setText(articles.get(position).getSourceName());
		holder.time.setText(Util.dealTime(context, articles.get(position).getTime()));
		int loves = articles.get(position).getLoves();
		// Zero or negative counts hide the label; 3 loves show as "3" followed by the tip_love
		// string.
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

		return convertView;
	}

	public static class ArticleViewHolder {

		TextView title;
		TextView from;
		TextView time;
		
		TextView loves;
		TextView cmts;

		public TextView getTitle() {
			return title;
		}

		public void setTitle(TextView title) {
			this.title = title;
		}

	}

	/*
	 * 设置ArticleBean
	 */
	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}


	/**
	 * New items go before the existing ones in the collection's iteration order; a null list is
	 * first replaced by an empty ArrayList.
	 */
	public void addArticleHead(Collection<Article> c) {
		if (this.articles == null) {
			this.articles = new ArrayList<Article>();
		}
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
	 * @param pos
	 */
	public void remove(int pos) {
		// Needs a non-null list and 0 <= pos < size, otherwise List.remove throws; the view
		// refresh is triggered here.
		this.articles.remove(pos);
		notifyDataSetChanged();
	}

	/**
	 * The new value only shows after the next getView pass, so callers need to notify or rebind.
	 */
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
	
}
