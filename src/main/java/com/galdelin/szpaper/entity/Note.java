package com.galdelin.szpaper.entity;

import android.database.Cursor;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 笔记: type 1 is a text note (content), type 2 a voice note (fileName, length in ms).
 */
public class Note {
	/**
	 * Format of the notetime column, the same 14 digits as Article.DFT, which reads it back.
	 */
	public static final DateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss");

	private long id;
	private Article article;
	private int type;
	private String content;
	private String fileName;
	/**
	 * Voice-note duration in ms; for example, 2500 is 2.5 seconds. It only has a meaning for type
	 * 2.
	 */
	private long length;
	/**
	 * Null when notetime was empty or did not match yyyyMMddHHmmss.
	 */
	private Date time;

	/**
	 * Reads the cursor's current row. The article holds only its id.
	 */
	public static Note parse(Cursor cursor) {
		Note note = new Note();
		note.id = cursor.getLong(cursor.getColumnIndex("_id"));
		// Only art_id is read; the article's other fields stay unset.
		note.article = new Article(cursor.getLong(cursor.getColumnIndex("art_id")));
		note.type = cursor.getInt(cursor.getColumnIndex("type"));
		note.content = cursor.getString(cursor.getColumnIndex("content"));
		note.fileName = cursor.getString(cursor.getColumnIndex("filename"));
		note.length = cursor.getLong(cursor.getColumnIndex("length"));
		String time = cursor.getString(cursor.getColumnIndex("notetime"));
		// An empty notetime leaves time null; an unparsable one does the same through the catch.
		if (!TextUtils.isEmpty(time)) {
			try {
				note.time = SDF.parse(time);
			} catch (Exception e) {
				note.time = null;
			}
		}
		return note;
	}

	public long getId() {
		return id;
	}

	public Article getArticle() {
		return article;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public Date getTime() {
		return time;
	}
}
