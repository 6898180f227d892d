package com.galdelin.szpaper.entity;

/**
 * A book or article entry of the book channel and of topics, filled by fastjson from the keys
 * named as its properties. isTop other than 0 puts the entry in the flipping header.
 */
public class BookBean {
	/**
	 * The id that BaseActivity.toNewsDo(BookBean) opens as an article.
	 */
	private long articleId;
	private String title;
	private String smallImg;
	private String sourceName;
	private String author;
	private String classify;
	/**
	 * A missing key leaves isRecommend, isTop and type at 0.
	 */
	private int isRecommend;
	private int isTop;
	private int type;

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

	public String getSmallImg() {
		return smallImg;
	}

	public void setSmallImg(String smallImg) {
		this.smallImg = smallImg;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getClassify() {
		return classify;
	}

	public void setClassify(String classify) {
		this.classify = classify;
	}

	public int getIsRecommend() {
		return isRecommend;
	}

	public void setIsRecommend(int isRecommend) {
		this.isRecommend = isRecommend;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
