/*
 * Wraps a list of BookBean items read from the articleList array of a JSON object.
 */
package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class Book {
	List<BookBean> articleList;
	public List<BookBean> getArticleList() {
		return articleList;
	}
	public void setArticleList(List<BookBean> articleList) {
		this.articleList = articleList;
	}
	
	/**
	 * Returns null both for a null json and for one with no articleList array. Otherwise fastjson
	 * re-serializes the array to text and binds it to BookBean.
	 */
	public static Book parse(JSONObject json) {
		Book obj = null;
		if (json != null) {
			obj = new Book();
			
			JSONArray arr =json.getJSONArray("articleList");
			if (arr == null) return null;
			obj.articleList = JSONArray.parseArray(arr.toJSONString(), BookBean.class);
		}
		return obj;
	}
}
