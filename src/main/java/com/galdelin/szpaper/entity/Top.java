package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题: a header picture and description over groups (TopBean) of book/article entries.
 */
public class Top {
	private String titleImg;
	private String descr;
	/**
	 * Starts empty, so a Top with no articleList has no groups instead of null.
	 */
	private List<TopBean> articleList = new ArrayList<TopBean>();

	/**
	 * Returns null only for null input. A missing articleList gives an empty list.
	 */
	public static Top parse(JSONObject json) {
		Top obj = null;
		if (json != null) {
			obj = new Top();
			obj.titleImg = json.getString("titleImg");
			obj.descr = json.getString("descr");
			JSONArray arr = json.getJSONArray("articleList");
			if (arr != null) {
				// The array is written back to text and parsed again so that fastjson fills each
				// TopBean, with its BookBean entries, from their properties.
				obj.articleList = JSONArray.parseArray(arr.toJSONString(), TopBean.class);
			}
		}
		return obj;
	}

	public String getTitleImg() {
		return titleImg;
	}

	public String getDescr() {
		return descr;
	}

	public List<TopBean> getArticleList() {
		return articleList;
	}

	/**
	 * The group names, in the order of getArticleList().
	 */
	public List<String> getNames() {
		// One name per group at the same index as its group. A group without a name gives null.
		List<String> names = new ArrayList<String>();
		for (TopBean bean : articleList) {
			names.add(bean.getName());
		}
		return names;
	}
}
