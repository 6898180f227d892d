package com.galdelin.szpaper.entity;

/**
 * Side menu entry, filled by fastjson from the keys menuName, imgUrl, type and url. type 1 opens
 * url in a web view.
 */
public class MenuBean {
	private String menuName;
	private String imgUrl;
	/**
	 * A missing type stays 0, which is not the web view type 1.
	 */
	private int type;
	private String url;

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
