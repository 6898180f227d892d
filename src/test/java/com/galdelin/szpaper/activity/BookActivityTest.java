/*
 * Checks the book screen's two pages, recommended books and book classes, against the test
 * backend. It covers paging by pull-up, what failed pull-downs leave behind, and closing the
 * screen around its first loads. Pages are found by the tag FragmentPagerAdapter gives them, and
 * refreshes are driven by calling the pull listeners directly rather than through gestures.
 * pullDownForNothing changes the static network flag and the server URL and restores both, so
 * later steps in a test reach the real backend again.
 */
package com.galdelin.szpaper.activity;

import static com.galdelin.szpaper.activity.MainActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.fragment.BookClassFragment;
import com.galdelin.szpaper.fragment.BookFragment;
import com.galdelin.szpaper.receiver.NetstateReceiver;
import com.galdelin.util.mylistview.PullToRefreshBase;
import com.galdelin.util.view.ViewFlipperView;

import backend.BackendServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BookActivityTest extends AppTestBase {

    private static Fragment page(BookActivity activity, int position) {
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>; the lookup
        // returns null until that page has been created.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.a_book_pager + ":" + position);
    }

    /** A pull-down while offline, then one whose request fails: neither brings a page. */
    private void pullDownForNothing(Activity activity, PullToRefreshBase.OnRefreshListener2 listener, PullToRefreshBase<?> view)
            throws Exception {
        NetstateReceiver.NET_STATUS = false;
        try {
            listener.onPullDownToRefresh(view);
        } finally {
            // Restored in finally, so a listener that throws cannot leave every later request
            // offline.
            NetstateReceiver.NET_STATUS = true;
        }
        // A server started on a free port and then stopped gives a URL that refuses connections,
        // so this pull fails at the request itself.
        BackendServer gone = BackendServer.start(0);
        gone.stop();
        Conf.SERVER_URL = gone.url();
        listener.onPullDownToRefresh(view);
        // Gives the failing request time to finish on its thread and post back before the URL is
        // restored.
        run(activity, 500);
        Conf.SERVER_URL = server.url();
    }

    /**
     * One screen holds the recommended books (1223: banner for the top book, rows for the rest) and
     * the classes (1221), each paged by pull-up to the last page; a book opens as an article.
     */
    @Test
    public void showsRecommendedBooksAndClassesWithPaging() throws Exception {
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        BookFragment books = (BookFragment) page(activity, 0);
        // The articles stay null until the first load arrives.
        waitFor(() -> books.getArticles() != null);
        ListView list = books.listView;
        assertEquals(1, list.getHeaderViewsCount());
        // The header is the banner, so the adapter's count includes it; minus the header, 19 rows
        // follow.
        assertEquals(ViewFlipperView.class, list.getAdapter().getView(0, null, list).getClass());
        assertEquals(19, list.getAdapter().getCount() - 1);

        // The first pull-up appends up to 21 books; a second pull-up finds no more and shows the
        // no-more toast.
        books.refreshListener.onPullUpToRefresh(books.prls);
        waitFor(() -> books.getArticles().size() == 21);
        books.refreshListener.onPullUpToRefresh(books.prls);
        assertEquals(app.getString(R.string.tip_search_nomore), ShadowToast.getTextOfLatestToast());

        // Position 1 is the first row after the banner header.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("海边的工厂", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class, shadowOf(next).getIntentClass());
        assertEquals(4002, next.getLongExtra(ArticleDetailActivity.ARG_ARTICLE_ID, -1));

        // Tapping the class tab switches the pager, which creates page 1 so that it can be found.
        activity.findViewById(R.id.a_book_class).performClick();
        BookClassFragment classes = (BookClassFragment) page(activity, 1);
        // The class page's pull listener is read by reflection by its field name.
        PullToRefreshBase.OnRefreshListener2 more = ReflectionHelpers.getField(classes, "refreshListener2");
        PullToRefreshBase<?> pull = classes.getView().findViewById(R.id.lv_1);
        ExpandableListView groups = (ExpandableListView) pull.getRefreshableView();
        // The first page holds 20 groups, with group 0 expanded and holding 2 children.
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 20);
        assertEquals(true, groups.isGroupExpanded(0));
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        // Cleared so the toast check below sees only the toast from this page's last pull-up, not
        // the books page's.
        ShadowToast.reset();
        more.onPullUpToRefresh(pull);
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 21);
        more.onPullUpToRefresh(pull);
        assertEquals(app.getString(R.string.tip_search_nomore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void booksPulledDownForNothingStillGetTheNextPageAppended() throws Exception {
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        BookFragment books = (BookFragment) page(activity, 0);
        waitFor(() -> books.getArticles() != null);
        pullDownForNothing(activity, books.refreshListener, books.prls);
        books.refreshListener.onPullUpToRefresh(books.prls);
        // The list held 19 books before the failed pulls. The pull-up appends rather than
        // replaces, giving 21 with the first title unchanged.
        waitFor(() -> books.getArticles().size() != 19);
        assertEquals(21, books.getArticles().size());
        assertEquals("海边的工厂", books.getArticles().get(0).getTitle());
    }

    @Test
    public void classesPulledDownForNothingStillGetTheNextPageAppended() throws Exception {
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        activity.findViewById(R.id.a_book_class).performClick();
        BookClassFragment classes = (BookClassFragment) page(activity, 1);
        PullToRefreshBase.OnRefreshListener2 more = ReflectionHelpers.getField(classes, "refreshListener2");
        PullToRefreshBase<?> pull = classes.getView().findViewById(R.id.lv_1);
        ExpandableListView groups = (ExpandableListView) pull.getRefreshableView();
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 20);
        // As on the books page: the failed pulls leave the 20 groups, and the next pull-up appends
        // to 21.
        pullDownForNothing(activity, more, pull);
        more.onPullUpToRefresh(pull);
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() != 20);
        assertEquals(21, groups.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void theBannerCanBeRemoved() throws Exception {
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        BookFragment books = (BookFragment) page(activity, 0);
        waitFor(() -> books.getArticles() != null);
        // removeImageView drops the banner header from the list.
        books.removeImageView();
        assertEquals(0, books.listView.getHeaderViewsCount());
    }

    @Test
    public void leavingBeforeTheFirstLoadsStartCrashesNothing() throws Exception {
        List<Throwable> crashes = recordCrashes();
        // The screen closes at once. The sleeps and the idle let any delayed first load start and
        // post back after destroy, and an empty crash list means none of that threw.
        Robolectric.buildActivity(BookActivity.class).setup().pause().stop().destroy();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void firstLoadsThatEndAfterTheScreenClosesAreDropped() throws Exception {
        ActivityController<BookActivity> c = Robolectric.buildActivity(BookActivity.class).setup();
        // Here the loads start first and finish while the screen closes; the test passes if the
        // last idle runs their results without throwing.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000); // the books and classes come while the screen closes
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
