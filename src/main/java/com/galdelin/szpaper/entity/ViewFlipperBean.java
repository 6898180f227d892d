package com.galdelin.szpaper.entity;

/**
 * Picture address and caption of one page of the flipping header.
 */
public class ViewFlipperBean {
	private String url;
	private String name;

	/**
	 * Either value may be null; the bean keeps both as given.
	 */
	public ViewFlipperBean(String url, String name) {
		this.url = url;
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}
}
