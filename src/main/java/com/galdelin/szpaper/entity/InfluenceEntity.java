/*
 * Holds the read count and source name of one article, built from a JSON object, with its date
 * parsed from a 14-digit yyyyMMddHHmmss string.
 */
package com.galdelin.szpaper.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InfluenceEntity {

	private long articleId;
	private String title;
	private Date date;
	/**
	 * The parser never sets this; only setRecommendTime does.
	 */
	private Date recommendTime;
	private int readTimes;
	private String sourceName;
	
	 /**
	  * One static instance, shared by every call to parse.
	  */
	 public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Returns null for a null json. Missing numeric keys read as 0 and missing strings as null.
	 */
	public static InfluenceEntity parse(JSONObject json) {
		InfluenceEntity obj = null;
		if (json != null) {
			obj = new InfluenceEntity();
			obj.setArticleId(json.getLongValue("articleId"));
			obj.setTitle(json.getString("title"));
			obj.setReadTimes(json.getIntValue("readTimes"));
			obj.setSourceName(json.getString("sourceName"));
			String date = json.getString("date");
			// An empty or absent date leaves date null. A malformed date prints the stack trace
			// and also leaves date null. The other fields are assigned before this step, so they
			// keep their values either way.
			if (!TextUtils.isEmpty(date)) {
				try {
					obj.setDate(SDF.parse(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}
	

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getRecommendTime() {
		return recommendTime;
	}

	public void setRecommendTime(Date recommendTime) {
		this.recommendTime = recommendTime;
	}

	public int getReadTimes() {
		return readTimes;
	}

	public void setReadTimes(int readTimes) {
		this.readTimes = readTimes;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

}
