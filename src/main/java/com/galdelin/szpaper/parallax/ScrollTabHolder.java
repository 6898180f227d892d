/*
 * Contract for a paged list that reports its scrolling along with its page index, and that accepts
 * a scroll adjustment by height.
 */
package com.galdelin.szpaper.parallax;

import android.widget.AbsListView;

public interface ScrollTabHolder {
	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);

	void adjustScroll(int scrollHeight);
}
