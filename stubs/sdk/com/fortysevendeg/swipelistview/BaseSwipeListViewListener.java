// Stand-in for the SwipeListView library's BaseSwipeListViewListener, used here because no registry serves it.
package com.fortysevendeg.swipelistview;

/** Told about taps on a row's front view; override what you need. */
public abstract class BaseSwipeListViewListener {
    /** A tap on the front view of a closed row, with its list position. */
    public void onClickFrontView(int position) {
    }
}
