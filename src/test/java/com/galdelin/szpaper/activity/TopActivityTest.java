/*
 * Follows a topic article from the main screen into TopActivity, then checks what the topic screen
 * shows and how it reacts to taps and a pull-up. rowWithText and holds walk the view tree depth
 * first. They find the first shown, clickable group whose subtree holds a TextView with exactly
 * the given text, so a row can be tapped without knowing its adapter position. waitFor holds the
 * test until each screen's loaded content appears.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.util.mylistview.PullToRefreshExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TopActivityTest extends AppTestBase {

    /** The shown row that holds this text and answers a tap. */
    private static View rowWithText(View v, String text) {
        // Returns the group, not the inner TextView, because the click listener sits on the row. A
        // qualifying parent is returned before any of its children are tried.
        if (v.hasOnClickListeners() && v.isShown() && v instanceof ViewGroup && holds(v, text)) return v;
        // Searches children in order and returns the first match, or null when nothing in the
        // subtree qualifies.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = rowWithText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean holds(View v, String text) {
        // Only the exact, whole text counts as a match.
        if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A topic article (type 2) on a channel page opens its topic (1301): picture, description, group buttons, groups. */
    @Test
    public void topicArticleOnAChannelPageOpensItsTopic() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = main.getWindow().getDecorView();
        // The channel page fills in after a load, so the test waits until the topic row exists.
        waitFor(() -> rowWithText(decor, "湾区城市专题") != null);
        rowWithText(decor, "湾区城市专题").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TopActivity.class, shadowOf(intent).getIntentClass());
        // The row passes its topic id, 7 here, as the topId extra.
        assertEquals(7, intent.getIntExtra("topId", 0));

        TopActivity top = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
        assertEquals("湾区城市", ((TextView) top.findViewById(R.id.a_viewhistory_name)).getText().toString());
        TextView descr = top.findViewById(R.id.tv_des);
        // The description arrives after a load and must be awaited. The title and buttons are
        // already set after setup.
        waitFor(() -> descr.getText().length() > 0);
        assertEquals("湾区城市的交通与产业。", descr.getText().toString());
        assertEquals("交通", ((Button) top.findViewById(R.id.btn_1)).getText().toString());
        assertEquals("产业", ((Button) top.findViewById(R.id.btn_2)).getText().toString());
        // The topic has two groups, so only two group buttons carry names, and the third stays in
        // the layout but invisible.
        assertEquals(View.INVISIBLE, top.findViewById(R.id.btn_3).getVisibility());

        PullToRefreshExpandableListView pull = top.findViewById(R.id.lv_1);
        ExpandableListView groups = pull.getRefreshableView();
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        // Collapsing group 1 first shows that tapping the second button expands that group again.
        groups.collapseGroup(1);
        top.findViewById(R.id.btn_2).performClick();
        assertTrue(groups.isGroupExpanded(1));
        // Child 1 of group 1 is built directly from the adapter. Clicking it starts the detail
        // screen for article 2001.
        View child = groups.getExpandableListAdapter().getChildView(1, 1, true, null, groups);
        assertEquals("科技园发布人工智能新品", ((TextView) child.findViewById(R.id.tv_title)).getText().toString());
        child.performClick();
        assertEquals(2001, shadowOf(top).getNextStartedActivity().getLongExtra(ArticleDetailActivity.ARG_ARTICLE_ID, -1));

        // A pull-up at the end has nothing more to load: the footer goes away again.
        groups.setSelection(groups.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // A down at y 400, then moves up to y 0 in 50 px steps, all with one time stamp. During
        // the drag the view scrolls to show its footer, so scrollY is above 0. On release there is
        // nothing more to load, and it returns to 0.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 350; y >= 0; y -= 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertTrue(pull.getScrollY() > 0);
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
        assertEquals(0, pull.getScrollY());
    }

    /** Without a topic id the screen closes at once. */
    @Test
    public void closesWithoutATopicId() {
        // No extras means no topId, so setup already leaves the activity finishing.
        assertTrue(Robolectric.buildActivity(TopActivity.class).setup().get().isFinishing());
    }
}
