package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * Answer of the version check. force 0 lets the user go on without updating.
 */
public class VersionUpdate {
	private boolean update;
	private String desc;
	private String url;
	private int force;

	/**
	 * Returns null only for null input. update accepts true/false or 1/0.
	 */
	public static VersionUpdate parse(JSONObject json) {
		VersionUpdate obj = null;
		if (json != null) {
			obj = new VersionUpdate();
			// fastjson gives false for a missing or null update and 0 for a missing force, so a
			// bare answer means no update and no forcing.
			obj.update = json.getBooleanValue("update");
			obj.desc = json.getString("desc");
			obj.url = json.getString("url");
			obj.force = json.getIntValue("force");
		}
		return obj;
	}

	public boolean isUpdate() {
		return update;
	}

	public String getDesc() {
		return desc;
	}

	public String getUrl() {
		return url;
	}

	public int getForce() {
		return force;
	}
}
