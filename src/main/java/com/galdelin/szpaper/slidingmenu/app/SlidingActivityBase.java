package com.galdelin.szpaper.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.galdelin.szpaper.widget.SlidingMenu;

/**
 * Contract for activities that host a SlidingMenu: the behind view is set through
 * setBehindContentView, and the menu is shown, hidden or toggled through these calls.
 */
public interface SlidingActivityBase {

	/**
	 * 设置含有内容的View当sliding menu展开或者关闭的时候.
	 * 
	 * @param v
	 *            The content View.
	 * @param params
	 *            Layout parameters for the View.
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params);

	/**
	 * 设置含有内容的View当sliding menu展开或者关闭的时候.
	 * 
	 * @param view
	 *            The content View.
	 */
	public void setBehindContentView(View view);

	/**
	 * 设置含有内容的View当sliding menu展开或者关闭的时候.
	 * 
	 * @param layoutResID
	 *            Resource ID to be inflated.
	 */
	public void setBehindContentView(int layoutResID);

	/**
	 * @return The {@link SlidingMenu} associated with this {@link SlidingActivityBase}.
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * 显示.
	 */
	public void showMenu();

	/**
	 * 显示次级目录
	 */
	public void showSecondaryMenu();

	/**
	 * 关闭
	 */
	public void showContent();

	/**
	 * 切换目录, 展开或者关闭
	 */
	public void toggle();

	/**
	 * 在使用时为真，确保Sliding功能在ActionBar上且要在setContentView()之前
	 * @param slidingActionBarEnabled true if you wish the Sliding feature to be on top of the ActionBar
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);

}
