// Stand-in for the SwipeListView library's SwipeListView, used here because no registry serves it.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide open to the left. A row is a container whose last child is the front
 * view, drawn over the back views (the other children); a row without children has no back and
 * does not slide. A horizontal drag or fling to the left
 * opens the row until offsetLeft pixels of the front stay in view; one to the right, or a tap on
 * the open front, closes it. Only one row is open at a time. A tap on the front of a closed row
 * goes to the listener's onClickFrontView; the back views take their own taps while open.
 */
public class SwipeListView extends ListView {
    private final int touchSlop, minFling;
    private BaseSwipeListViewListener listener;
    private float offsetLeft;
    private VelocityTracker velocity;
    private float downX, downY, startTranslation;
    private int downPosition = INVALID_POSITION;
    private View row, front;
    private boolean swiping, moved;
    private View openFront;
    private int openPosition = INVALID_POSITION;

    private final DataSetObserver closeOnChange = new DataSetObserver() {
        @Override
        public void onChanged() {
            openFront = null;
        }

        @Override
        public void onInvalidated() {
            openFront = null;
        }
    };

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    /** How much of an open row's front stays in view, in pixels. */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(closeOnChange);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(closeOnChange);
        }
    }

    /** Rows that are reused or rebound show their front closed, except the open one. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View f = frontOf(getChildAt(i));
            if (f != getChildAt(i) && (f != openFront || getFirstVisiblePosition() + i != openPosition)) {
                f.setTranslationX(0);
            }
        }
        if (openFront != null && openFront.getTranslationX() == 0) {
            openFront = null;
        }
    }

    /** Touches on a swipeable row's front are the list's, so the back views under it get none. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && front != null && front != row
                && onFront(ev.getX())) {
            return true;
        }
        return intercept;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(ev);
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            touchDown(ev);
            if (openFront != null && openFront != front) {
                close(openFront);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            moved |= Math.abs(dx) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
            if (!swiping && front != null && front != row && Math.abs(dx) > touchSlop
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                swiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (swiping) {
                front.setTranslationX(Math.max(-openDistance(front),
                        Math.min(0, startTranslation + dx)));
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (swiping) {
                velocity.computeCurrentVelocity(1000);
                float vx = velocity.getXVelocity();
                boolean open = Math.abs(vx) >= minFling ? vx < 0
                        : -front.getTranslationX() > openDistance(front) / 2;
                if (open) {
                    // Rows snap open and shut with no animation in this stub, while the library
                    // animates the slide.
                    front.setTranslationX(-openDistance(front));
                    openFront = front;
                    openPosition = downPosition;
                } else {
                    close(front);
                }
                endTouch();
                return true;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && !moved && front != null
                    && onFront(ev.getX())) {
                if (front == openFront) {
                    close(front);
                } else if (listener != null) {
                    listener.onClickFrontView(downPosition);
                }
            }
            endTouch();
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Finds the data row under the finger and its front view. */
    private void touchDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        moved = false;
        downPosition = pointToPosition((int) downX, (int) downY);
        row = null;
        front = null;
        if (downPosition >= getHeaderViewsCount()
                && downPosition < getCount() - getFooterViewsCount()) {
            row = getChildAt(downPosition - getFirstVisiblePosition());
            front = row == null ? null : frontOf(row);
        }
        startTranslation = front == null ? 0 : front.getTranslationX();
    }

    private void endTouch() {
        swiping = false;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    private void close(View f) {
        f.setTranslationX(0);
        if (f == openFront) {
            openFront = null;
        }
    }

    private boolean onFront(float x) {
        float left = front.getLeft() + front.getTranslationX() + (front == row ? 0 : row.getLeft());
        return x >= left && x < left + front.getWidth();
    }

    private float openDistance(View f) {
        return Math.max(0, f.getWidth() - offsetLeft);
    }

    /** The last child of a row with more than one, else the row itself (which cannot slide). */
    private static View frontOf(View row) {
        // The front is the row's last child in this stub; the library instead finds the front and
        // back views by the ids set in its swipeFrontView and swipeBackView attributes.
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
            ViewGroup g = (ViewGroup) row;
            return g.getChildAt(g.getChildCount() - 1);
        }
        return row;
    }
}
