/*
 * Drives the read-later screen end to end under Robolectric. Each test seeds articles through the
 * app's content provider and DBDataHelper, then opens the screen from the user hub with
 * ViewHistoryActivityTest.open. It then checks the list, the options menu and the intents the
 * screen starts. The play test hands the started service intent to its own ReadService controller,
 * waits with until for the service to stop itself, and reads the spoken order back from the
 * broadcasts it sent. Taps and swipes are synthesised with touch, and paging is followed through
 * the list's footer.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.data.CPConsts;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.serv.ReadService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ToReadActivityTest extends AppTestBase {

    /** Marks articles read-later as ArticleDetailActivity.toRead(true) does. */
    private void toRead(long... ids) {
        app.getArticleList(-1, "", 20, 1, false);
        for (long id : ids) {
            ContentValues values = new ContentValues();
            // Read-later state is written in two places: the istoread column behind the article's
            // content URI, and a TOREAD attribute in DBDataHelper. The swipe test checks the
            // DBDataHelper side after a delete.
            values.put("istoread", 1);
            app.getContentResolver().update(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(id)), values, null, null);
            DBDataHelper.getInstance().addAttribute(new Attribute(ActionType.TOREAD, id));
        }
    }

    /** Lets the app's threads and the speech stand-in's timeline run until the condition holds. */
    private static void until(Callable<Boolean> c) throws Exception {
        // Polls at most 500 times. Each round sleeps 20 ms of real time so background threads can
        // progress, then advances the paused main looper by 500 ms. The final assert fails the
        // test if the condition never held, after about 10 s of real time.
        for (int i = 0; i < 500 && !c.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(c.call());
    }

    private List<Long> spoken() {
        List<Long> ids = new ArrayList<>();
        // Keeps send order, so the list gives the order in which articles were spoken. A broadcast
        // without the extra shows up as 0.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.galdelin.szpaper.read.update.notify".equals(i.getAction())) ids.add(i.getLongExtra("article_id", 0));
        }
        return ids;
    }

    /**
     * Sends a down, up to five evenly spaced moves covering dx, and an up 150 ms later, all at one
     * height. With dx 0 no moves are sent and it acts as a tap. With dx -800 the moves land at
     * x-160, x-320 and so on down to x-800. Idling the looper afterwards runs any posted click
     * handlers.
     */
    private static void touch(View v, float x, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5 && dx != 0; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playReadsTheReadLaterListAloudOneAfterAnother() throws Exception {
        toRead(1001, 1003);
        ToReadActivity act = ViewHistoryActivityTest.open(ToReadActivity.class, R.id.ll_later);
        ListView list = act.findViewById(R.id.f_alistdb_lv);
        // Exactly the two marked articles. A load-more footer would add one to this count, as the
        // paging test shows.
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(act).clickMenuItem(R.id.menu_toread_play);
        // The play item only starts ReadService, so the test builds and runs the service itself
        // from that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ReadService.class.getName(), start.getComponent().getClassName());
        ServiceController<ReadService> sc = Robolectric.buildService(ReadService.class, start).create().startCommand(0, 1);
        until(() -> shadowOf(sc.get()).isStoppedBySelf());
        // Spoken in reverse of marking order: 1003 was marked last and is read first.
        assertEquals(List.of(1003L, 1001L), spoken());

        // Once the service is destroyed and the looper idles, the menu offers play again and hides
        // stop.
        sc.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(act).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_toread_play).isVisible());
        assertFalse(menu.findItem(R.id.menu_toread_stop).isVisible());
    }

    @Test
    public void swipeRemovesAnEntryAndATapOpensTheArticle() {
        toRead(1001, 1003);
        ToReadActivity act = ViewHistoryActivityTest.open(ToReadActivity.class, R.id.ll_later);
        ListView list = act.findViewById(R.id.f_alistdb_lv);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // Vertical centre of the first row, which the tap below shows to be article 1001.
        float y = row.getTop() + row.getHeight() / 2f;

        touch(list, list.getWidth() / 2f, y, 0);
        Intent detail = shadowOf(act).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001L, detail.getLongExtra(ArticleDetailActivity.ARG_ARTICLE_ID, 0));

        // Swipes left from 90% of the width by 80% of it. On a 1000 px list that runs from x 900
        // to x 100, which slides the row's second child left to uncover its delete button.
        touch(list, list.getWidth() * 0.9f, y, -list.getWidth() * 0.8f);
        assertTrue(row.getChildAt(1).getTranslationX() < 0);
        row.findViewById(R.id.delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // Delete clears the TOREAD attribute, and one article of type 1 is left in the store.
        assertFalse(DBDataHelper.getInstance().getStatus(ActionType.TOREAD, 1001));
        assertEquals(1, DBDataHelper.getInstance().getArticlesByType(1, 20, 1).size());
    }

    @Test
    public void aFullPageOffersMoreUntilTheNextPageIsEmpty() {
        // 21 articles, one more than the page size of 20, so the first page is full and a footer
        // is offered.
        ViewHistoryActivityTest.read(ActionType.TOREAD, 21, 0);
        toRead(java.util.stream.LongStream.rangeClosed(1, 21).toArray());
        ToReadActivity act = ViewHistoryActivityTest.open(ToReadActivity.class, R.id.ll_later);
        ListView list = act.findViewById(R.id.f_alistdb_lv);
        assertEquals(1, list.getFooterViewsCount());
        // The first click adds the 21st article while the footer stays, so the count is 21 rows
        // plus the footer. The second click finds an empty page and removes the footer.
        act.findViewById(R.id.l_loadmore_txt).performClick();
        assertEquals(21, list.getAdapter().getCount() - 1);
        act.findViewById(R.id.l_loadmore_txt).performClick();
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void emptyReadLaterListShowsItsTip() {
        ToReadActivity act = ViewHistoryActivityTest.open(ToReadActivity.class, R.id.ll_later);
        assertTrue(act.findViewById(R.id.f_alistdb_empty_ll).isShown());
        assertEquals(app.getString(R.string.tip_toread_empty_txt1),
                ((TextView) act.findViewById(R.id.f_alistdb_empty_toread_txt1)).getText().toString());
    }
}
