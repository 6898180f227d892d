package com.galdelin.szpaper.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

/**
 * ViewPager that keeps its own position-to-object record, so an adapter can find the child view of
 * a page by its position.
 */
public class XViewPager extends ViewPager {

	/** Page transition styles. */
	public enum TransitionEffect {
		Standard, Tablet, CubeOut, FlipVertical, FlipHorizontal, ZoomIn, RotateUp, RotateDown, Accordion
	}

	private HashMap<Integer, Object> objs = new HashMap<Integer, Object>();

	/** False while a child (e.g. a banner) handles horizontal drags itself. */
	private boolean pagingEnabled = true;

	public XViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Records the object the adapter returned for this position. */
	public void setObjectForPosition(Object obj, int position) {
		objs.put(position, obj);
	}

	/** The child view that holds the object recorded for this position, or null. */
	public View findViewFromObject(int position) {
		Object obj = objs.get(position);
		PagerAdapter adapter = getAdapter();
		if (obj == null || adapter == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (adapter.isViewFromObject(child, obj)) {
				return child;
			}
		}
		return null;
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pagingEnabled && super.onTouchEvent(ev);
	}
}
