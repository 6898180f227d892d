/*
 * Tests for offline downloading across three screens. OfflineSetActivity picks channels and a
 * text-only mode. OfflineActivity lists the picked channels with their progress, shows a finished
 * count and starts or stops OfflineDownloadService. Selection and progress live in DBDataHelper
 * and are re-read when OfflineActivity resumes, so tests change settings and then call
 * pause().resume(). As these tests show, 要闻 starts selected. Saved articles are read back through
 * app.readContent under the md5 of the article id.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.serv.OfflineDownloadService;
import com.galdelin.szpaper.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class OfflineActivityTest extends AppTestBase {

    /** Taps the toggle of the channel row with that name in OfflineSetActivity. */
    private static void toggle(OfflineSetActivity set, String channel) {
        // Only searches rows currently laid out, not the whole adapter, so the channel must be on
        // screen; otherwise it fails with an AssertionError.
        ListView list = set.findViewById(R.id.a_offlineset_lv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (channel.equals(((TextView) row.findViewById(R.id.li_offlineset_name)).getText().toString())) {
                row.findViewById(R.id.li_offlineset_btn).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + channel);
    }

    /**
     * The row index counts laid-out children, in the list's display order.
     */
    private static String progress(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.li_offline_progress)).getText().toString();
    }

    private ServiceController<OfflineDownloadService> run(Intent start) throws Exception {
        // Creates the service and delivers one start command (flags 0, startId 1). It then blocks
        // until the service stops itself, so the download has run to its end when this returns.
        ServiceController<OfflineDownloadService> sc = Robolectric.buildService(OfflineDownloadService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(sc.get()).isStoppedBySelf());
        return sc;
    }

    @Test
    public void twoChosenChannelsDownloadToDoneAndTheirArticlesOpenWithoutNetwork() throws Exception {
        // Going through UserInfoActivity's entry gives OfflineActivity the same intent the app
        // builds.
        UserInfoActivity hub = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        hub.findViewById(R.id.ll_unline).performClick();
        ActivityController<OfflineActivity> c = Robolectric.buildActivity(OfflineActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        OfflineActivity act = c.get();
        act.findViewById(R.id.btn_set).performClick();
        OfflineSetActivity set = Robolectric.buildActivity(OfflineSetActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        toggle(set, "科技");
        set.findViewById(R.id.a_offlineset_back).performClick();
        // Pausing and resuming makes OfflineActivity re-read the selection, so 科技 joins 要闻.
        c.pause().resume();

        ListView list = act.findViewById(R.id.a_offline_lv);
        waitFor(() -> list.getChildCount() == 2);
        // Row 1 is 科技, picked but not yet started.
        assertEquals("未开启", progress(list, 1));
        act.findViewById(R.id.btn_start).performClick();
        // Runs the service with the exact intent the start button issued.
        ServiceController<OfflineDownloadService> sc = run(shadowOf(act).getNextStartedService());
        waitFor(() -> "已完成".equals(progress(list, 0)) && "已完成".equals(progress(list, 1)));
        assertEquals("现已下载 2/2", ((TextView) act.findViewById(R.id.tv_total)).getText().toString());
        // The service already stopped itself; destroy ends its lifecycle.
        sc.destroy();

        // Pictures in saved content point at local files, which is what lets the article render
        // with the network off below.
        String saved = app.readContent(Util.md5("2001"));
        assertTrue(saved, saved.contains("<img src=\"file://"));
        setNetwork(false);
        Intent open = new Intent(app, ArticleDetailActivity.class).putExtra(ArticleDetailActivity.ARG_ARTICLE_ID, 2001L);
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, open).setup().get();
        WebView web = detail.findViewById(R.id.f_artdetail_webview);
        // the blank themed page comes first; the article's text follows
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("人工智能新品"));
    }

    @Test
    public void withoutOfflineChannelsNothingStartsUntilOneIsChosen() {
        OfflineSetActivity set = Robolectric.buildActivity(OfflineSetActivity.class).setup().get();
        toggle(set, "要闻");
        ActivityController<OfflineActivity> c = Robolectric.buildActivity(OfflineActivity.class).setup();
        OfflineActivity act = c.get();
        // Dropping the only selected channel hides both the list and the start button.
        assertFalse(act.findViewById(R.id.a_offline_lv).isShown());
        assertFalse(act.findViewById(R.id.btn_start).isShown());

        toggle(Robolectric.buildActivity(OfflineSetActivity.class).setup().get(), "科技");
        c.pause().resume();
        assertTrue(act.findViewById(R.id.btn_start).isShown());
        // A fresh settings screen writes the same shared selection, and resuming brings back the
        // start button with one row.
        assertEquals(1, ((ListView) act.findViewById(R.id.a_offline_lv)).getAdapter().getCount());
    }

    @Test
    public void aChannelDroppedInTheSettingsDropsOutOfTheFinishedCount() {
        toggle(Robolectric.buildActivity(OfflineSetActivity.class).setup().get(), "科技");
        DBDataHelper.getInstance().updateOfflineChannelProgress(1, 100); // 要闻 is done, 科技 still loading
        ActivityController<OfflineActivity> c = Robolectric.buildActivity(OfflineActivity.class).setup();
        TextView total = c.get().findViewById(R.id.tv_total);
        assertEquals("现已下载 1/2", total.getText().toString());

        toggle(Robolectric.buildActivity(OfflineSetActivity.class).setup().get(), "要闻");
        c.pause().resume();
        // Once 要闻 is dropped, its finished progress no longer counts, and 科技 alone gives 0/1.
        assertEquals("现已下载 0/1", total.getText().toString());
    }

    @Test
    public void stopEndsTheServiceAndOffersStartAgain() {
        OfflineActivity act = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        act.findViewById(R.id.btn_start).performClick();
        // Start and stop go through startService and stopService on the application, so both show
        // in the application's shadow.
        assertEquals(OfflineDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        act.findViewById(R.id.btn_stop).performClick();
        assertEquals(OfflineDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(act.findViewById(R.id.btn_start).isShown());
        // Only the default 要闻 is selected and it never finished, hence 0/1.
        assertEquals("现已下载 0/1", ((TextView) act.findViewById(R.id.tv_total)).getText().toString());
    }

    @Test
    public void whenTheBackendFailsAChosenChannelStillEndsDone() throws Exception {
        // A loopback port with no server makes every request fail.
        Conf.SERVER_URL = "http://127.0.0.1:1/szpaper/api";
        run(new Intent(app, OfflineDownloadService.class));
        // Even with every request failing, the service still broadcasts progress 100 for channel
        // 1, and it saves nothing for article 1001.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.galdelin.szpaper.offline.update".equals(i.getAction())
                && i.getIntExtra("channel_id", 0) == 1 && i.getIntExtra("progress", 0) == 100));
        assertEquals(null, app.readContent(Util.md5("1001")));
    }

    @Test
    public void textOnlyModeSavesContentWithoutPictures() throws Exception {
        OfflineSetActivity set = Robolectric.buildActivity(OfflineSetActivity.class).setup().get();
        // The mode is chosen before the channel, and the download that follows keeps the text but
        // writes no img tags.
        set.findViewById(R.id.a_offlineset_mode_txt).performClick();
        toggle(set, "科技");
        run(new Intent(app, OfflineDownloadService.class));
        String saved = app.readContent(Util.md5("2001"));
        assertTrue(saved.contains("人工智能新品"));
        assertFalse(saved.contains("<img"));
    }
}
