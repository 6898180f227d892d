/*
 * Holds one ranking entry, with its position, nickname and influence score, read from a JSON
 * object.
 */
package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONObject;

public class RankEntity {

	private int ranking;
	private String nickName;
	private int influence;

	/**
	 * Returns null for a null json. The key is lowercase nickname but feeds nickName, and missing
	 * numbers read as 0.
	 */
	public static RankEntity parse(JSONObject json) {
		RankEntity obj = null;
		if (json != null) {
			obj = new RankEntity();
			obj.setInfluence(json.getIntValue("influence"));
			obj.setNickName(json.getString("nickname"));
			obj.setRanking(json.getIntValue("ranking"));
		}
		return obj;
	}

	public int getInfluence() {
		return influence;
	}

	public void setInfluence(int influence) {
		this.influence = influence;
	}

	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

}
