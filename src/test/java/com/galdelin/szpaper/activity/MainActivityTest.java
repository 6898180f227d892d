/*
 * Drives the main screen, which has channel pages in a ViewPager under radio tabs, inside a
 * sliding menu. It uses real touch drags and timed looper runs and checks that tabs, pages and
 * menu stay in step. run and drag are public statics that other screen tests also use. run
 * advances the main looper in 20 ms steps and draws the window at each step. drag feeds a full
 * down, move, up sequence through the root view, so the views themselves decide which one takes
 * the gesture.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.util.PopShare;

import backend.BackendServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /** Runs the screen for ms as a device would: threads, the main looper, and frames drawn (scrolls move on). */
    public static void run(Activity a, long ms) throws InterruptedException {
        View root = a.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so the window must already be laid out with a
        // non-zero size, or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Each step advances the looper clock by 20 ms. For example, ms 1000 gives 50 steps, each
        // with a short real sleep so background threads can post their results.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Drawing calls computeScroll down the view tree, which animated scrolls rely on to
            // advance.
            root.draw(canvas);
        }
    }

    /** A finger drag across the middle of v by dx, dy, through the window. */
    public static void drag(View v, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The start is moved back by half the drag so the gesture is centred on v. For example, v
        // 400 wide at x 0 with dx -240 starts at 320 and ends at 80.
        float x = at[0] + v.getWidth() / 2f - dx / 2, y = at[1] + v.getHeight() / 2f - dy / 2;
        View root = v.getRootView();
        // Every event uses this down time, as all events of one gesture must.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each after 10 ms of looper time, give the gesture a measurable speed.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    public static String titles(MainActivity main) {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string while the current page's articles are still null; otherwise the
        // titles are joined, each followed by ';'.
        if (main.getFragment().getArticles() != null) {
            for (Article a : main.getFragment().getArticles()) sb.append(a.getTitle()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void onePagePerSelectedChannelWithTheTabsInStep() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup tabs = main.findViewById(R.id.rg1);
        // Five channel pages by default, one per tab.
        assertEquals(5, main.viewPager.getAdapter().getCount());
        waitFor(() -> titles(main).contains("深圳地铁新线开通运营"));

        // Below the banner, which takes horizontal drags for itself.
        ListView list = main.getFragment().listView;
        // A leftward drag of 60% of the pager width moves to the next page; run lets the page
        // settle before its index is read.
        drag(list.getChildAt(1), -main.viewPager.getWidth() * 0.6f, 0);
        run(main, 1000);
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(R.id.near_r2, tabs.getCheckedRadioButtonId());
        waitFor(() -> titles(main).contains("夏季用电高峰来临"));

        main.findViewById(R.id.near_r4).performClick();
        run(main, 1000);
        assertEquals(3, main.viewPager.getCurrentItem());
        waitFor(() -> titles(main).contains("科技园发布人工智能新品"));

        // A right swipe pages back; only on the first page does it open the menu.
        main.findViewById(R.id.near_r2).performClick();
        run(main, 1000);
        // The menu's scroll offset while closed, kept to check that a right swipe on a later page
        // leaves the menu shut.
        int closed = main.slidingMenu.getScrollX();
        drag(main.getFragment().listView.getChildAt(1), main.viewPager.getWidth() * 0.6f, 0);
        run(main, 1000);
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(R.id.near_r1, tabs.getCheckedRadioButtonId());
        assertEquals(closed, main.slidingMenu.getScrollX());
        // list still belongs to the first page. On page 0 the same right drag opens the menu,
        // which shows as a scroll offset of 0.
        drag(list.getChildAt(1), main.viewPager.getWidth() * 0.6f, 0);
        run(main, 1000);
        assertEquals(0, main.slidingMenu.getScrollX());
    }

    @Test
    public void aSixthChosenChannelGetsAPageBeyondTheFiveTabs() throws Exception {
        Channel sport = new Channel();
        sport.setId(6);
        // Selecting a sixth channel in the database before the screen starts gives six pages. The
        // fifth tab stays checked when paging beyond it to index 5.
        DBDataHelper.getInstance().updateChannelSelect(sport, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(6, main.viewPager.getAdapter().getCount());
        main.findViewById(R.id.near_r5).performClick();
        run(main, 1000);
        waitFor(() -> titles(main).contains("世界杯赛程一览"));
        drag(main.getFragment().listView.getChildAt(1), -main.viewPager.getWidth() * 0.6f, 0);
        run(main, 1000);
        assertEquals(5, main.viewPager.getCurrentItem());
        assertEquals(R.id.near_r5, ((RadioGroup) main.findViewById(R.id.rg1)).getCheckedRadioButtonId());
        waitFor(() -> titles(main).contains("深圳湾马拉松报名开启"));
    }

    @Test
    public void titleButtonTogglesTheMenuAndScoreOpensTheShop() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        int closed = main.slidingMenu.getScrollX();
        // Closed, the menu has a positive scroll offset; open, it has 0.
        assertTrue(closed > 0);
        main.findViewById(R.id.l_tltle_index).performClick();
        run(main, 1000);
        assertEquals(0, main.slidingMenu.getScrollX());
        main.findViewById(R.id.l_tltle_index_rl).performClick();
        run(main, 1000);
        assertEquals(closed, main.slidingMenu.getScrollX());
        // Coming back from a screen the menu opened shows the content.
        main.findViewById(R.id.l_tltle_index).performClick();
        run(main, 1000);
        // The pause and resume stand for returning from a screen opened from the menu; the menu is
        // shut afterwards.
        c.pause().resume();
        assertEquals(closed, main.slidingMenu.getScrollX());

        main.findViewById(R.id.a_score).performClick();
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), shop.getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back only toasts. After 2.1 s of looper time the window has passed, so the
        // second back only toasts again, and a third right after it quits.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowToast.showedToast("再按一次返回键退出"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void scoreToastThenTheFirstStartPopupAndScoreOnlyOnce() throws Exception {
        // A fresh backend on a free port, stopped in finally, so that state left on the shared
        // server by other tests does not carry over.
        BackendServer fresh = BackendServer.start(0);
        try {
            Conf.SERVER_URL = fresh.url();
            app.toScore(1, 0); // today's sign-in task is done before the start asks for it again
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowToast.showedToast("当前积分 5，还有 8 个任务未完成"));
            // The first-start popup shows after a delay, and 1.5 s of looper time is past it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            PopupWindow pop = shadowOf(app).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            assertEquals(app.getString(R.string.pop_share_50),
                    ((TextView) pop.getContentView().findViewById(R.id.pop_share_text)).getText().toString());
            waitFor(() -> ShadowToast.showedToast("积分 +10"));
            pop.getContentView().findViewById(R.id.pop_share_ok).performClick();
            assertFalse(pop.isShowing());

            // A later start shows neither again; the score task was awarded once.
            Robolectric.buildActivity(MainActivity.class).setup();
            // The second start uses main only for run's timing. The latest popup being the same
            // object shows that no new popup appeared.
            run(main, 2000);
            assertEquals(pop, shadowOf(app).getLatestPopupWindow());
            // 15 is the 5 from the toast plus 10 awarded once; a second award would make it 25.
            assertEquals(15, app.getScoreInfo().getScore());

            final boolean[] closed = {false};
            // Dismissing the popup runs the callback. Built again with the same number, and then
            // with another, neither shows a new popup, so the latest popup is still share.
            new PopShare(main, 52, () -> closed[0] = true);
            PopupWindow share = shadowOf(app).getLatestPopupWindow();
            share.dismiss();
            assertTrue(closed[0]);
            new PopShare(main, 52, null);
            new PopShare(main, 51, null);
            assertEquals(share, shadowOf(app).getLatestPopupWindow());
        } finally {
            fresh.stop();
        }
    }
}
