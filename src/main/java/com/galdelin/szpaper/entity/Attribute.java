package com.galdelin.szpaper.entity;

import com.galdelin.szpaper.enums.ActionType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 阅读/稍后读/收藏等记录: one row of the attribute table (art_id, type, savetime).
 */
public class Attribute extends Base {
	/**
	 * Format of the savetime column, the same 14 digits as Article.DFT.
	 */
	public static final DateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss");

	private long id;
	private Article article;
	private ActionType type;
	private Date date;

	public Attribute() {
	}

	/**
	 * The article holds only its id, and date stays null until set.
	 */
	public Attribute(ActionType type, long aid) {
		this.type = type;
		this.article = new Article(aid);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Article getArticle() {
		return article;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public ActionType getType() {
		return type;
	}

	public void setType(ActionType type) {
		this.type = type;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
