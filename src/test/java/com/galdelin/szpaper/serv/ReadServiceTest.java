package com.galdelin.szpaper.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.util.Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ReadServiceTest extends AppTestBase {

    /**
     * The ids of the articles the service announced, in order; a notice without "article_id"
     * counts as 0.
     */
    private List<Long> spoken() {
        List<Long> ids = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.galdelin.szpaper.read.update.notify".equals(i.getAction())) ids.add(i.getLongExtra("article_id", 0));
        }
        return ids;
    }

    /** Runs the service's thread and what is due on the main looper, without the speech's time passing. */
    private static void settle(Callable<Boolean> c) throws Exception {
        // Polls up to 500 times 20 ms, about 10 s; idle() runs only what is due now, so the clock
        // never moves and no timed speech ends by itself.
        for (int i = 0; i < 500 && !c.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.call());
    }

    /**
     * Sends read.ACTION and waits until exactly one more article has been announced.
     */
    private void control(String action, int spokenBefore) throws Exception {
        app.sendBroadcast(new Intent("com.galdelin.szpaper.read." + action));
        settle(() -> spoken().size() == spokenBefore + 1);
    }

    @Test
    public void nextAndPrevStepOneEntryThroughTheReadLaterList() throws Exception {
        app.getArticleList(-1, "", 20, 1, false);
        for (long id : new long[]{1001, 1003, 2001}) {
            DBDataHelper.getInstance().addAttribute(new Attribute(ActionType.TOREAD, id));
        }
        Robolectric.buildService(ReadService.class).create().startCommand(0, 1);
        settle(() -> spoken().size() == 1);
        control("next", 1);
        control("next", 2);
        control("prev", 3);
        // Reading starts with the last entry added, 2001; next goes toward the first added, and
        // prev goes back one.
        assertEquals(List.of(2001L, 1003L, 1001L, 1003L), spoken());
    }

    /** A second start while reading neither reads again from the newest entry nor doubles the controls. */
    @Test
    public void aSecondStartGoesOnWithTheArticleBeingRead() throws Exception {
        app.getArticleList(-1, "", 20, 1, false);
        for (long id : new long[]{1001, 1003, 2001}) {
            DBDataHelper.getInstance().addAttribute(new Attribute(ActionType.TOREAD, id));
        }
        ServiceController<ReadService> sc = Robolectric.buildService(ReadService.class).create().startCommand(0, 1);
        settle(() -> spoken().size() == 1);
        // The second start comes while 2001 is being read; one next must then give 1003 only.
        sc.startCommand(0, 2);
        control("next", 1);
        // Leaves time for a late second announcement, which would show up in the list below.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2001L, 1003L), spoken());
    }

    /** 1003 is read in two chunks, 9000 = 8192 + 808 characters; next during the second starts 1001, of one chunk. */
    @Test
    public void nextDuringALaterChunkReadsTheNextArticleFromItsStart() throws Exception {
        app.getArticleList(-1, "", 20, 1, false);
        // Exactly 8192 characters, so 1001 is read as one chunk.
        app.saveContent("读".repeat(8192), Util.md5("1001"));
        app.saveContent("长".repeat(9000), Util.md5("1003"));
        for (long id : new long[]{1001, 1003}) {
            DBDataHelper.getInstance().addAttribute(new Attribute(ActionType.TOREAD, id));
        }
        Robolectric.buildService(ReadService.class).create().startCommand(0, 1);
        settle(() -> spoken().size() == 1);
        // 8192 characters times 0.25 s is 2048 s, so after 2100 s the second chunk of 1003 is
        // being read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2100)); // the first chunk, at 250 ms a character
        control("next", 1);
        assertEquals(List.of(1003L, 1001L), spoken());
    }

    @Test
    public void destroyingTheServiceEndsItsThread() throws Exception {
        app.getArticleList(-1, "", 20, 1, false);
        DBDataHelper.getInstance().addAttribute(new Attribute(ActionType.TOREAD, 1001));
        // The threads running before the start, so an older "ReadService" thread is not taken for
        // this one.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<ReadService> sc = Robolectric.buildService(ReadService.class).create().startCommand(0, 1);
        settle(() -> spoken().size() == 1);
        Thread reader = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("ReadService".equals(t.getName()) && !before.contains(t)) reader = t;
        }
        sc.destroy();
        // If no new "ReadService" thread was found, reader is null and this line throws.
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void withNothingToReadTheServiceStopsAndTellsTheList() {
        // No read-later entries: the service stops itself during its first start.
        ServiceController<ReadService> sc = Robolectric.buildService(ReadService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        assertEquals(0, spoken().size());
        // The last broadcast must be the finish notice, which the list waits for.
        assertEquals("com.galdelin.szpaper.speak.finish", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }
}
