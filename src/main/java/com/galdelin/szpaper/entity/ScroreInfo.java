/*
 * Holds a score and a notFinish count read from a JSON object.
 */
package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONObject;

public class ScroreInfo {
	private int score;
	private int notFinish;

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getNotFinish() {
		return notFinish;
	}

	public void setNotFinish(int notFinish) {
		this.notFinish = notFinish;
	}

	/**
	 * Returns null for a null json. Assigns the fields directly, and an absent key leaves its
	 * field at 0.
	 */
	public static ScroreInfo parse(JSONObject json) {
		ScroreInfo obj = null;
		if (json != null) {
			obj = new ScroreInfo();
			obj.score = json.getIntValue("score");
			obj.notFinish = json.getIntValue("notFinish");
		}
		return obj;
	}
}
