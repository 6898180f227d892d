package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * Score for one action. status 1 means the score was awarded.
 */
public class Scrore {
	private int status;
	private int score;

	/**
	 * Returns null only for null input. Missing keys read as 0.
	 */
	public static Scrore parse(JSONObject json) {
		Scrore obj = null;
		if (json != null) {
			obj = new Scrore();
			// getIntValue gives 0 for a missing key, so a missing status reads as not awarded.
			obj.status = json.getIntValue("status");
			obj.score = json.getIntValue("score");
		}
		return obj;
	}

	public int getStatus() {
		return status;
	}

	public int getScore() {
		return score;
	}
}
