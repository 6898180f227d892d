/*
 * Covers ViewHistoryActivity in its history and favourites modes, reached from the
 * UserInfoActivity hub. It also holds helpers that ToReadActivityTest reuses: read seeds articles
 * with attributes, and open starts a screen the way the hub does. drag sends a vertical finger
 * drag. The tests read the grouped list through the adapter of the expandable list inside the
 * pull-to-refresh view, and check both that adapter and DBDataHelper after deletes and clears.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.util.mylistview.PullToRefreshExpandableListView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ViewHistoryActivityTest extends AppTestBase {

    /** Articles 1..n read (as ArticleDetailActivity marks them), the first ones a day earlier. */
    static void read(ActionType type, int n, int yesterday) {
        for (int i = 1; i <= n; i++) {
            // Ids run from 1 to n, each titled "title i" and given one attribute of the requested
            // type.
            Article a = new Article(i);
            a.setTitle("title " + i);
            a.setTime(new Date());
            DBDataHelper.getInstance().addArticles(a);
            Attribute attr = new Attribute(type, i);
            // Attributes for ids up to yesterday are dated 86400000 ms (24 h) back. With n 3 and
            // yesterday 1, article 1 falls on the day before and articles 2 and 3 on today.
            if (i <= yesterday) attr.setDate(new Date(System.currentTimeMillis() - 86400000L));
            DBDataHelper.getInstance().addAttribute(attr);
        }
    }

    /** Opens the hub's row as the side menu's menu_3 screen does, and the screen it starts. */
    static <T extends android.app.Activity> T open(Class<T> cls, int row) {
        UserInfoActivity hub = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        hub.findViewById(row).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        // Fails at once if the row starts a screen other than cls.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The intent the hub started is replayed into a new controller, so its extras reach the
        // screen as they would from the system.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * Total rows across all groups, however they are split by day.
     */
    private static int children(ExpandableListAdapter a) {
        int n = 0;
        for (int g = 0; g < a.getGroupCount(); g++) n += a.getChildrenCount(g);
        return n;
    }

    @Test
    public void historyGroupsByDayDeletesOneOpensAndClearsAll() throws Exception {
        read(ActionType.READ, 3, 1);
        ViewHistoryActivity act = open(ViewHistoryActivity.class, R.id.ll_his);
        assertEquals("浏览历史", ((TextView) act.findViewById(R.id.a_viewhistory_name)).getText().toString());
        ExpandableListView list = ((PullToRefreshExpandableListView) act.findViewById(R.id.lv_1)).getRefreshableView();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // Two day groups, newest first: today holds articles 3 and 2, yesterday holds article 1.
        assertEquals(2, a.getGroupCount());
        assertEquals("title 3", ((Attribute) a.getChild(0, 0)).getArticle().getTitle());
        assertEquals("title 1", ((Attribute) a.getChild(1, 0)).getArticle().getTitle());

        // Flat position 1 is the first child under group header 0, which is article 3.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(act).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3L, detail.getLongExtra("article_id", 0));

        // Deleting child (0,1), article 2, leaves two rows and removes its READ status from the
        // store.
        a.getChildView(0, 1, false, null, list).findViewById(R.id.delete).performClick();
        assertEquals(2, children(list.getExpandableListAdapter()));
        assertFalse(DBDataHelper.getInstance().getStatus(ActionType.READ, 2));

        act.findViewById(R.id.a_viewhistory_trash).performClick();
        // Clearing all completes asynchronously, so the test waits for the groups to empty before
        // checking the store and the empty view.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        assertEquals(0, DBDataHelper.getInstance().getAttributes(ActionType.READ, 20, 1).size());
        assertEquals(View.VISIBLE, act.findViewById(R.id.iv_empty).getVisibility());
    }

    @Test
    public void favouritesPullUpLoadsTheNextPageAndADeleteKeepsEveryLoadedPage() throws Exception {
        read(ActionType.COLLECT, 25, 0);
        ViewHistoryActivity act = open(ViewHistoryActivity.class, R.id.ll_fav);
        assertEquals("我的收藏", ((TextView) act.findViewById(R.id.a_viewhistory_name)).getText().toString());
        PullToRefreshExpandableListView pull = act.findViewById(R.id.lv_1);
        ExpandableListView list = pull.getRefreshableView();
        // 25 favourites, but only the first page of 20 is loaded.
        assertEquals(20, children(list.getExpandableListAdapter()));

        // Scrolls to the last row so the drag below counts as a pull-up at the bottom.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A 600 px upward drag loads the remaining 5.
        drag(pull, -600);
        assertEquals(25, children(list.getExpandableListAdapter()));

        // After paging, a delete leaves 24 rows, not 19, so both loaded pages are kept.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.delete).performClick();
        assertEquals(24, children(list.getExpandableListAdapter()));
    }

    @Test
    public void emptyHistoryShowsTheEmptyView() {
        ViewHistoryActivity act = open(ViewHistoryActivity.class, R.id.ll_his);
        View empty = act.findViewById(R.id.iv_empty);
        assertTrue(empty.isShown());
    }

    /** A finger drag over the view by dy pixels. */
    static void drag(View v, float dy) {
        // Drags from the view's centre in ten equal moves 10 ms apart, then lifts at 120 ms. A
        // negative dy moves the finger up; -600 gives 60 px steps.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
