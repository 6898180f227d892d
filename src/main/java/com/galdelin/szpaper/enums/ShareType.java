package com.galdelin.szpaper.enums;

/**
 * 分享渠道。The id is sent to the server in shareArticles and stored in the action table.
 */
public enum ShareType {
	WXALL(1), WXONE(2), WEIBO(3), QQ(4), QZONE(5), EMAIL(6);

	private final int id;

	ShareType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static ShareType get(int id) {
		// The same scan as ActionType.get; ids must stay unique, or the first match wins.
		for (ShareType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
}
