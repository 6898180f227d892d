package com.galdelin.szpaper.entity;

/**
 * A pushed message, sent in the "pushMsg" extra of the broadcast
 * "com.galdelin.szpaper.message.push". type 1 update, 3 notice, 4 article, 5 web page.
 */
public class PushMsg extends Base {
	private int type;
	private String title;
	private String message;
	/**
	 * The web page address that type 5 opens.
	 */
	private String url;
	/**
	 * The article id for type 4; it stays 0 when the message has no article.
	 */
	private long artid;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getArtid() {
		return artid;
	}

	public void setArtid(long artid) {
		this.artid = artid;
	}
}
