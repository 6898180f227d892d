package com.galdelin.util.mylistview;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Setters for the pull, release and refreshing labels, the update time, the image and the typeface
 * of a loading layout.
 */
public interface ILoadingLayout {

	/**
	 * Set the last update time
	 *
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Set the drawable of image
	 *
	 */
	public void setLoadingDrawable(Drawable drawable);

	/**
	 * In the over below the pull of the label to display
	 *
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * In the refresh label display
	 *
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * In the release label display
	 *
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Set the text typeface.
	 *
	 */
	public void setTextTypeface(Typeface tf);
}
