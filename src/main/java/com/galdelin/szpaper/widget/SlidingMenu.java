package com.galdelin.szpaper.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.galdelin.szpaper.R;

/**
 * Holds the side menu and the content side by side in its one child, a horizontal LinearLayout
 * (menu first, content second), and slides between them. The content takes the whole width; the
 * menu leaves a strip of the content in sight when open. A right swipe opens the menu only while
 * the pager's first page (setIndex) is shown, so other swipes stay with the pager.
 */
public class SlidingMenu extends HorizontalScrollView {

	private final int menuRightPadding;
	private final int touchSlop;
	private int menuWidth;
	private boolean isOpen = false;
	private int index = 0;
	private float downX, downY;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		menuRightPadding = getResources().getDimensionPixelSize(R.dimen.main_menu_right_padding);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		ViewGroup wrapper = (ViewGroup) getChildAt(0);
		menuWidth = width - menuRightPadding;
		wrapper.getChildAt(0).getLayoutParams().width = menuWidth;
		wrapper.getChildAt(1).getLayoutParams().width = width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	/**
	 * The page the pager shows now.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Shows the content again when the screen comes back, e.g. from a page the menu opened.
	 */
	public void onResume() {
		isOpen = false;
		scrollTo(menuWidth, 0);
	}

	public void toggle() {
		if (isOpen) {
			closeMenu();
		} else {
			openMenu();
		}
	}

	private void openMenu() {
		smoothScrollTo(0, 0);
		isOpen = true;
	}

	private void closeMenu() {
		smoothScrollTo(menuWidth, 0);
		isOpen = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isOpen) {
				float dx = ev.getX() - downX;
				return index == 0 && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Focus moving to a page or into the menu does not slide it: only toggle and drags do.
	 */
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}

	/**
	 * On release the menu settles open or closed, whichever side is nearer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		boolean handled = super.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (getScrollX() > menuWidth / 2) {
				closeMenu();
			} else {
				openMenu();
			}
			return true;
		}
		return handled;
	}
}
