/*
 * Callbacks a popup menu calls on its host for item taps, share targets, toggle states and
 * closing.
 */
package com.galdelin.szpaper.widget;

public interface OnPopWinItemClickListener {
	void fav(boolean isCollect);
	void note();
	void dismiss();
	void share_wxall();
	void share_wxfriend();
	void share_qq();
	void share_qqzone();
	void share_sina();
	void share_email();
	void toRead(boolean isToRead);
	void fontSet();
}
