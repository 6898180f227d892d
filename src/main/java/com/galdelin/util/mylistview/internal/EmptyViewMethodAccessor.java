package com.galdelin.util.mylistview.internal;

import android.view.View;

/**
 * Gives access to both the overridden setEmptyView method and the
 * view's own internal implementation of it.
 */
public interface EmptyViewMethodAccessor {
	
	/**
	 * Overridden entry point that callers use to attach the view shown while the list has no
	 * items.
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Reaches the view's own setEmptyView implementation, bypassing the override above.
	 */
	public void setEmptyViewInternal(View emptyView);
	
}
