package com.galdelin.szpaper.entity;

import android.database.Cursor;

import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.enums.ShareType;

/**
 * 用户行为: one row of the action table. param_int holds the share type id for SHARE and the
 * time for READTIME.
 */
public class UserAction {
	private long aid;
	private ActionType type;
	private ShareType shareType;
	private long time;

	public UserAction(ActionType type, long aid) {
		this.type = type;
		this.aid = aid;
	}

	public UserAction(ActionType type, long aid, ShareType shareType) {
		this(type, aid);
		this.shareType = shareType;
	}

	/**
	 * Reads the cursor's current row.
	 */
	public static UserAction parse(Cursor cursor) {
		UserAction action = new UserAction(ActionType.get(cursor.getInt(cursor.getColumnIndex("type"))),
				cursor.getLong(cursor.getColumnIndex("art_id")));
		// param_int is read as an int, so a READTIME time stays within int range even though time
		// is a long.
		int param = cursor.getInt(cursor.getColumnIndex("param_int"));
		if (ActionType.SHARE == action.type) {
			// Other action types ignore param_int, which leaves shareType null and time 0.
			action.shareType = ShareType.get(param);
		} else if (ActionType.READTIME == action.type) {
			action.time = param;
		}
		return action;
	}

	public long getAid() {
		return aid;
	}

	public ActionType getType() {
		return type;
	}

	public ShareType getShareType() {
		return shareType;
	}

	public long getTime() {
		return time;
	}
}
