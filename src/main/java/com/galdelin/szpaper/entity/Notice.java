package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * 通知: the server sends notices in commentList, with the same keys as a Comment.
 */
public class Notice extends Comment {

	/**
	 * Returns null only for null input.
	 */
	public static Notice parse(JSONObject json) {
		Notice obj = null;
		if (json != null) {
			obj = new Notice();
			// Reuses Comment.fill, so a notice has the same fields and the same date rule.
			obj.fill(json);
		}
		return obj;
	}
}
