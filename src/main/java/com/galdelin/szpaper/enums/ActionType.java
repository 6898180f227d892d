package com.galdelin.szpaper.enums;

/**
 * 用户行为类型。The id is what the action and attribute tables store.
 */
public enum ActionType {
	READ(1), LOVE(2), TOREAD(3), SHARE(4), COLLECT(5), HATE(6), READTIME(7);

	private final int id;

	ActionType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static ActionType get(int id) {
		// A linear scan over seven values; ids must stay unique, or the first match wins.
		for (ActionType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
}
