package com.galdelin.szpaper.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One named group of a Top, filled by fastjson from the keys name and articleList.
 */
public class TopBean {
	private String name;
	/**
	 * Starts empty, so a group with no articleList key has no entries instead of null.
	 */
	private List<BookBean> articleList = new ArrayList<BookBean>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<BookBean> getArticleList() {
		return articleList;
	}

	public void setArticleList(List<BookBean> articleList) {
		this.articleList = articleList;
	}
}
