/*
 * Drives the article list fragment inside MainActivity under Robolectric. The tests cover pull-up
 * paging, pull-down reloads of the list and its banner header, starting offline from stored
 * articles, taps that open a detail or topic screen, read-title colours in night mode, and
 * refreshes that end after the screen is gone. Gestures and UI time come from helpers in
 * MainActivityTest. waitFor covers results that arrive from the backend after the call returns.
 */
package com.galdelin.szpaper.fragment;

import static com.galdelin.szpaper.activity.MainActivityTest.drag;
import static com.galdelin.szpaper.activity.MainActivityTest.run;
import static com.galdelin.szpaper.activity.MainActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.activity.ArticleDetailActivity;
import com.galdelin.szpaper.activity.MainActivity;
import com.galdelin.szpaper.activity.TopActivity;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.data.CPConsts;
import com.galdelin.szpaper.receiver.NetstateReceiver;
import com.galdelin.util.view.ViewFlipperView;

import backend.BackendServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ArticlePagerFragmentTest extends AppTestBase {

    /**
     * Finds the visible row whose title equals the given text, failing the test if there is none.
     * Only laid-out children are searched, so callers let the UI run first.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Reads the current text colour of that row's title, for comparison with colour resources.
     */
    private static int colour(ListView list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.tv_title)).getCurrentTextColor();
    }

    @Test
    public void pullUpLoadsTheNextPageUntilThereIsNoMore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // near_r3 selects a channel whose first page fills all 20 slots, so a further page can
        // follow.
        main.findViewById(R.id.near_r3).performClick();
        run(main, 700);
        waitFor(() -> main.getArts().size() == 20);
        ArticlePagerFragment page = main.getFragment();
        // Scrolling to the last row lets the upward drag reach the pull-up loader, which appends
        // the one remaining article.
        page.listView.setSelection(page.listView.getCount() - 1);
        run(main, 100);
        drag(page.prls, 0, -300);
        waitFor(() -> main.getArts().size() == 21);
        assertTrue(titles(main).endsWith("财经简讯第20期;"));

        page.listView.setSelection(page.listView.getCount() - 1);
        run(main, 100);
        drag(page.prls, 0, -300);
        run(main, 100);
        // A second pull-up finds nothing more, shows the no-more-content toast and leaves the
        // count at 21.
        assertTrue(ShadowToast.showedToast("没有更多内容了"));
        assertEquals(21, main.getArts().size());
    }

    @Test
    public void pullDownReloadsTheFirstPageAndTheBanner() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArticlePagerFragment page = main.getFragment();
        // The banner is a list header counted once, and the list holds two articles.
        waitFor(() -> page.listView.getHeaderViewsCount() == 1 && main.getArts().size() == 2);
        run(main, 100);
        View banner = page.listView.getChildAt(0);
        assertTrue(banner instanceof ViewFlipperView);
        drag(row(page.listView, "深圳地铁新线开通运营"), 0, 300);
        // The refresh is done when a new ViewFlipperView sits at the top. The header count stays
        // at one, so the old banner was replaced rather than stacked.
        waitFor(() -> page.listView.getChildAt(0) instanceof ViewFlipperView && page.listView.getChildAt(0) != banner);
        assertEquals(1, page.listView.getHeaderViewsCount());
        assertEquals("湾区城市专题;深圳地铁新线开通运营;", titles(main));
    }

    @Test
    public void storedArticlesShowFirstAndOfflineRefreshOnlyTellsSo() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> first.getArts().size() == 2 && first.getFragment().listView.getHeaderViewsCount() == 1);
        // The first activity stores the two articles. The second starts offline, must show them
        // from the database, and then only shows the network toast.
        first.finish();

        setNetwork(false);
        // NET_STATUS is static, so it is restored in finally to keep later tests online.
        NetstateReceiver.NET_STATUS = false;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("湾区城市专题;深圳地铁新线开通运营;", titles(main));
            waitFor(() -> ShadowToast.showedToast("网络不给力，请检查网络设置"));
            assertEquals(2, main.getArts().size());
        } finally {
            NetstateReceiver.NET_STATUS = true;
        }
    }

    @Test
    public void aTapOnARowOrTheBannerOpensTheArticleOrTheTopic() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getArts().size() == 2);
        ListView list = main.getFragment().listView;
        run(main, 100);
        row(list, "深圳地铁新线开通运营").performClick();
        // Tapping a row starts ArticleDetailActivity with the article id 1001 as extra.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001L, detail.getLongExtra(ArticleDetailActivity.ARG_ARTICLE_ID, 0));
        waitFor(() -> list.getHeaderViewsCount() == 1);
        run(main, 100);
        // A zero-length drag on the header ends as a click on the banner, which starts TopActivity
        // with topic 7.
        drag(list.getChildAt(0), 0, 0); // the banner's first picture, the topic
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(7, topic.getIntExtra("topId", 0));
    }

    @Test
    public void readTitlesKeepTheirColourInDayAndNightMode() throws Exception {
        // Storing sp_t_mode 1 in user_guide before the start puts the activity in night mode, so
        // titles use the night colour.
        app.getSharedPreferences("user_guide", 0).edit().putInt("sp_t_mode", 1).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        waitFor(() -> main.getArts().size() == 2);
        run(main, 100);
        ListView list = main.getFragment().listView;
        assertEquals(main.getResources().getColor(R.color.title_night), colour(list, "深圳地铁新线开通运营"));

        ContentValues read = new ContentValues();
        read.put("isread", 1);
        app.getContentResolver().update(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, "1001"), read, null, null);
        // Pause and resume make the list pick up the new read status, so 1001 turns to the read
        // colour while the unread article keeps the night colour.
        c.pause().resume();
        run(main, 100);
        assertEquals(main.getResources().getColor(R.color.text_title_read), colour(list, "深圳地铁新线开通运营"));
        assertEquals(main.getResources().getColor(R.color.title_night), colour(list, "湾区城市专题"));
        // A refresh of the list and its banner keeps what was read.
        View banner = list.getChildAt(0);
        drag(row(list, "深圳地铁新线开通运营"), 0, 300);
        waitFor(() -> list.getChildAt(0) instanceof ViewFlipperView && list.getChildAt(0) != banner);
        run(main, 100);
        assertEquals(main.getResources().getColor(R.color.text_title_read), colour(list, "深圳地铁新线开通运营"));
    }

    @Test
    public void aPullDownThatBringsNothingLeavesThePullUpAppending() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.near_r3).performClick();
        run(main, 700);
        waitFor(() -> main.getArts().size() == 20);
        ArticlePagerFragment page = main.getFragment();
        // The first pull-down runs with the network flag off and the second against a stopped
        // server, so neither brings any articles.
        NetstateReceiver.NET_STATUS = false;
        try {
            page.prls.setRefreshing();
            run(main, 100);
        } finally {
            NetstateReceiver.NET_STATUS = true;
        }
        // Starting and then stopping a BackendServer gives a URL with nothing listening.
        BackendServer gone = BackendServer.start(0);
        gone.stop();
        Conf.SERVER_URL = gone.url();
        page.prls.setRefreshing();
        run(main, 500);
        Conf.SERVER_URL = server.url();

        // After two empty pull-downs, a pull-up must still append to the 20 shown rather than
        // replace them, giving 21 with the expected last two titles.
        page.refreshListener.onPullUpToRefresh(page.prls);
        waitFor(() -> main.getArts().size() != 20);
        assertEquals(21, main.getArts().size());
        assertTrue(titles(main).endsWith("财经简讯第19期;财经简讯第20期;"));
    }

    @Test
    public void leavingBeforeTheFirstRefreshStartsCrashesNothing() throws Exception {
        List<Throwable> crashes = recordCrashes();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // The sleeps and the looper idle give a delayed first refresh time to fire after destroy;
        // the recorded crash list must stay empty.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void aPullDownThatEndsAfterTheScreenClosesIsDropped() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        ArticlePagerFragment page = main.getFragment();
        waitFor(() -> page.listView.getHeaderViewsCount() == 1 && main.getArts().size() == 2);
        run(main, 100);
        drag(row(page.listView, "深圳地铁新线开通运营"), 0, 300);
        Thread.sleep(1000); // the list and the banner come while the screen closes
        // Destroying while the pull-down's results come in. Idling the looper afterwards delivers
        // them, and the test passes only if that throws nothing.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
