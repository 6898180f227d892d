package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * What a web page asks to share through the JavaScript bridge. defaultcontent stands in for an
 * empty content.
 */
public class ShareBean {
	private String shareUrl;
	private String content;
	/**
	 * Stands in for content when content is empty.
	 */
	private String defaultcontent;
	private String imgUrl;

	/**
	 * Returns null only for null input.
	 */
	public static ShareBean parse(JSONObject json) {
		ShareBean obj = null;
		if (json != null) {
			obj = new ShareBean();
			// getString gives null for a missing key, so any of these fields may be null.
			obj.shareUrl = json.getString("shareUrl");
			obj.content = json.getString("content");
			obj.defaultcontent = json.getString("defaultcontent");
			obj.imgUrl = json.getString("imgUrl");
		}
		return obj;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getContent() {
		return content;
	}

	public String getDefaultcontent() {
		return defaultcontent;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
