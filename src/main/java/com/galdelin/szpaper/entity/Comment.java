/*
 * Holds one comment read from JSON. parse creates the instance and fill copies the user name,
 * image, content and date string into it, so Notice can reuse fill from its own parse.
 */
package com.galdelin.szpaper.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * 评论
 *
 */
public class Comment {
	private String userName;
	private String userImg;
	private String content;
	private Date time;

	/**
	 * Returns null only for null input. date uses Article.DFT (yyyyMMddHHmmss); an empty or bad
	 * date leaves time null.
	 */
	public static Comment parse(JSONObject json) {
		Comment obj = null;
		if (json != null) {
			obj = new Comment();
			obj.fill(json);
		}
		return obj;
	}

	/**
	 * Package-private so that Notice in the same package can fill its own instance; an absent key
	 * leaves the matching field null.
	 */
	void fill(JSONObject json) {
		userName = json.getString("userName");
		userImg = json.getString("userImg");
		content = json.getString("content");
		String date = json.getString("date");
		if (!TextUtils.isEmpty(date)) {
			try {
				time = Article.DFT.parse(date);
			} catch (Exception e) {
				time = null;
			}
		}
	}

	public String getUserName() {
		return userName;
	}

	public String getUserImg() {
		return userImg;
	}

	public String getContent() {
		return content;
	}

	public Date getTime() {
		return time;
	}
}
