/*
 * Represents a content source that is read either from a database cursor row or from a JSON
 * object. Both parse methods read the same four keys, sourceId, sourceName, imageUrl and channels,
 * so stored rows and server data fill the same fields.
 */
package com.galdelin.szpaper.entity;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;

/**
 * 来源
 *
 */
public class Source {
	private int id;
	private String name;
	private String img;
	/**
	 * Ids of the channels this source belongs to, comma separated, e.g. "1,3".
	 */
	private String channels;
	private boolean select = false;

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first. Each named
	 * column has to be in the query, since getColumnIndex returns -1 for a missing column.
	 */
	public static Source parse(Cursor cursor) {
		Source src = new Source();
		src.setId(cursor.getInt(cursor.getColumnIndex("sourceId")));
		src.setName(cursor.getString(cursor.getColumnIndex("sourceName")));
		src.setImg(cursor.getString(cursor.getColumnIndex("imageUrl")));
		src.setChannels(cursor.getString(cursor.getColumnIndex("channels")));
		return src;
	}

	/**
	 * Returns null only for null input.
	 */
	public static Source parse(JSONObject json) {
		Source src = null;
		if (json != null) {
			src = new Source();
			// getIntValue reads a missing sourceId as 0, while a missing string key gives null.
			src.setId(json.getIntValue("sourceId"));
			src.setName(json.getString("sourceName"));
			src.setImg(json.getString("imageUrl"));
			src.setChannels(json.getString("channels"));
		}
		return src;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getChannels() {
		return channels;
	}

	public void setChannels(String channels) {
		this.channels = channels;
	}

	public boolean isSelect() {
		return select;
	}
}
