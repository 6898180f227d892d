package com.galdelin.szpaper.adapter;

import android.content.Context;

/**
 * 搜索结果列表: the article rows of ArticleAdapter.
 */
public class ArticleListAdapter extends ArticleAdapter {

	/**
	 * Adds no behaviour of its own; rows come from ArticleAdapter.
	 */
	public ArticleListAdapter(Context context) {
		super(context);
	}
}
