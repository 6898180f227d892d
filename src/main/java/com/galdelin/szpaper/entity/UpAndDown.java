package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * Praise, hate and hit counts of one article, under the same keys as in Article.
 */
public class UpAndDown {
	private int praiseCount;
	private int hateCount;
	private int hit;

	/**
	 * Returns null only for null input. Missing keys read as 0.
	 */
	public static UpAndDown parse(JSONObject json) {
		UpAndDown obj = null;
		if (json != null) {
			obj = new UpAndDown();
			// The keys are lower case (praisecount, hatecount), unlike the field names. Missing
			// keys read as 0.
			obj.praiseCount = json.getIntValue("praisecount");
			obj.hateCount = json.getIntValue("hatecount");
			obj.hit = json.getIntValue("hit");
		}
		return obj;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public int getHateCount() {
		return hateCount;
	}

	public int getHit() {
		return hit;
	}
}
