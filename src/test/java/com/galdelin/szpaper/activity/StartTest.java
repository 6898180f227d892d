/*
 * Tests the app's start: the splash with its date, picture and update dialog, the guide pages, and
 * the first-run user setup. Before each test a local HttpServer sits between the app and server.
 * It records each request body as JSON in sent, forwards the same bytes, and passes the reply
 * through answer, which tests swap to change replies. settle runs the main looper without moving
 * its clock while background requests answer. nextAfter moves the clock to fire the splash timer.
 * last finds the newest request body with a given msgCode.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.util.Lunar;
import com.galdelin.szpaper.widget.XViewPager;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Splash, guide and first-run user setup: the app's start. */
public class StartTest extends AppTestBase {

    /** Stands between the app and the backend stand-in: keeps each request, and may change an answer. */
    private HttpServer spy;
    /**
     * Filled on the server's handler thread and read on the test thread, hence a copy-on-write
     * list.
     */
    private final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests set it while the handler thread reads it; identity passes replies
     * through unchanged.
     */
    private volatile UnaryOperator<String> answer = UnaryOperator.identity();

    @Before
    public void spy() throws Exception {
        // The flag is static; tests wait for it to turn true, so each test resets it first.
        XApp.isLast = false;
        spy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        spy.createContext("/", ex -> {
            byte[] form = ex.getRequestBody().readAllBytes();
            // Drops the first four characters of the form body, the part before the URL-encoded
            // JSON, then decodes and parses the rest.
            sent.add(JSON.parseObject(URLDecoder.decode(new String(form, "UTF-8").substring(4), "UTF-8")));
            HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form);
            // The reply is read from server first and only then rewritten, so tests can change
            // fields the real reply carries.
            byte[] reply = answer.apply(new String(c.getInputStream().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            // The length is taken from the rewritten reply, so a replacement that changes its size
            // still sends a correct header.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        spy.start();
        Conf.SERVER_URL = "http://127.0.0.1:" + spy.getAddress().getPort() + "/";
    }

    @After
    public void stopSpy() {
        spy.stop(0);
    }

    @Test
    public void firstLaunchOpensTheGuideALaterLaunchTheMainScreen() throws Exception {
        XApp.verCode = 2; // the version the backend offers: nothing to update
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The splash shows today's date and the matching lunar date.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日EEEE").format(new Date()), text(splash, R.id.tv_m));
        assertEquals(new Lunar(Calendar.getInstance()).toString(), text(splash, R.id.tv_d));
        ImageView ad = splash.findViewById(R.id.iv_ad);
        settle(() -> shadowOf(ad.getDrawable()).getCreatedFromResId() != R.drawable.default_ad); // the 1185 picture
        // The clock is moved only once XApp.isLast is true; moving it earlier could fire the timer
        // before the splash's requests answer.
        settle(() -> XApp.isLast);
        // Three seconds on, a first launch opens the guide and finishes the splash.
        assertEquals(GuideActivity.class.getName(), nextAfter(3));
        assertTrue(splash.isFinishing());

        // With show_guide set, the next launch goes to MainActivity; isLast is reset for the
        // second splash.
        app.getSharedPreferences("sys_set", 0).edit().putBoolean("show_guide", true).commit();
        XApp.isLast = false;
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        settle(() -> XApp.isLast);
        assertEquals(MainActivity.class.getName(), nextAfter(3));
    }

    @Test
    public void anOptionalUpdateLetsTheUserGoOnAForcedOneOnlyQuits() throws Exception {
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AlertDialog dialog = updateDialog();
        assertNull(nextAfter(3)); // the dialog holds the timer back
        dialog.onBackPressed(); // only a button closes it
        assertTrue(dialog.isShowing());
        // An optional update offers 取消, and tapping it goes on to the guide at once.
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(GuideActivity.class.getName(), nextAfter(0));
        assertTrue(splash.isFinishing());

        // Rewrites force from 0 to 1 in the update reply; the negative button then quits, and no
        // screen starts even after the timer's 3 s.
        answer = a -> a.replace("\"force\":0", "\"force\":1");
        splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        dialog = updateDialog();
        assertEquals("退出程序", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(nextAfter(3));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anUpdateAnsweredAfterTheTimerOpenedTheNextScreenShowsNoDialog() throws Exception {
        CountDownLatch late = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // Holds back only replies that contain a force field, the update check, until the latch
        // opens; other replies pass at once.
        answer = a -> {
            if (!a.contains("\"force\"")) return a;
            try {
                late.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            answered.set(true);
            return a;
        };
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The timer opens the guide while the update reply is still held.
        assertEquals(GuideActivity.class.getName(), nextAfter(3));
        late.countDown();
        settle(answered::get);
        // After the reply arrives, the sleep lets the client post its result, and idle runs it;
        // the splash is already finishing, so no dialog is shown.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutTheBackendTheSplashKeepsItsPictureAndTheTimerGoesOn() throws Exception {
        // With the spy stopped, every request fails, yet the timer still opens the guide, the
        // default picture stays and no dialog appears.
        spy.stop(0);
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(GuideActivity.class.getName(), nextAfter(0));
        ImageView ad = splash.findViewById(R.id.iv_ad);
        assertEquals(R.drawable.default_ad, shadowOf(ad.getDrawable()).getCreatedFromResId());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theGuidesLastPageOpensTheUserSetup() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        XViewPager pager = guide.findViewById(R.id.a_guide_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the last of the three pages without scrolling, and idling lets the pager lay
        // out.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, pager.getChildCount()); // the first page is dropped once it is two away
        List<View> buttons = new ArrayList<>();
        // Of the pages still held, only one shows its button; tapping it opens InitUserActivity
        // and finishes the guide.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.pi_guide_btn);
            if (button.getVisibility() == View.VISIBLE) buttons.add(button);
        }
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        assertEquals(InitUserActivity.class.getName(), nextAfter(0));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void theUserSetupSendsThePickedChannelsNameAndPictureThenOpensTheMainScreen() throws Exception {
        InitUserActivity setup = initUser();
        // Opening the setup screen already stores show_guide, so later launches skip the guide.
        assertTrue(app.getSharedPreferences("sys_set", 0).getBoolean("show_guide", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = setup.findViewById(R.id.a_inituser_gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Taps the grid item named 体育; the request below then lists channels 1 to 6 and six
            // are selected locally.
            if (text(item, R.id.gi_channel_name).equals("体育")) grid.performItemClick(item, i, i);
        }

        // The header picture asks the gallery through ACTION_PICK on external images.
        setup.findViewById(R.id.a_inituser_header_logo).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        ContentValues photo = new ContentValues(); // a picture in the gallery
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "me.jpg");
        // A row inserted into the media store gives a content Uri to return as the pick result.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // a source that gives no file path keeps that picture
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker.example/1")));

        ((EditText) setup.findViewById(R.id.a_inituser_username)).setText("小明");
        setup.findViewById(R.id.a_inituser_submit).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextAfter(0));

        // The newest 1173 request carries the chosen channel ids in order and the typed nickname.
        JSONObject body = last(1173);
        JSONArray chosen = body.getJSONArray("channelList");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < chosen.size(); i++) ids.add(chosen.getJSONObject(i).getInteger("channelId"));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), ids);
        assertEquals("小明", body.getString("nickName"));
        assertEquals(6, DBDataHelper.getInstance().getSelectChannels().size());
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        assertEquals("小明", user.getString("user_name", null));
        // The stored picture is a file URL for me.jpg, the first pick, not the later path-less
        // one.
        assertTrue(user.getString("user_img", "").matches("file:///.+/me[^/]*\\.jpg"));
    }

    @Test
    public void aFailedSubmitStaysAnEmptyNameIsNotSentSkipGoesStraightOn() throws Exception {
        InitUserActivity setup = initUser();
        ((EditText) setup.findViewById(R.id.a_inituser_username)).setText("");
        // Sets ret to 1 in every reply, so the submit fails, a toast shows and the screen stays.
        answer = a -> a.replace("\"ret\":0", "\"ret\":1");
        setup.findViewById(R.id.a_inituser_submit).performClick();
        waitFor(() -> "网络不给力，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextAfter(0));
        assertFalse(setup.isFinishing());

        answer = UnaryOperator.identity();
        setup.findViewById(R.id.a_inituser_submit).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextAfter(0));
        // With an empty name the retry sends no nickName field and stores no user_name.
        assertFalse(last(1173).containsKey("nickName"));
        assertNull(app.getSharedPreferences("user_info", 0).getString("user_name", null));

        // Skip opens MainActivity without sending any request, so the count stays the same.
        int requests = sent.size();
        setup = initUser();
        setup.findViewById(R.id.a_inituser_skip).performClick();
        assertEquals(MainActivity.class.getName(), nextAfter(0));
        assertEquals(requests, sent.size());
    }

    /** Frames then follow the clock, so the endlessly panning pictures don't hold setup() up. */
    private static InitUserActivity initUser() {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(InitUserActivity.class).setup().get();
    }

    private static String text(Object in, int id) {
        // Accepts an Activity, searched through its decor view, or a View searched directly.
        View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper without moving its clock, while background work answers, until cond holds. */
    private static void settle(Callable<Boolean> cond) throws Exception {
        // Allows 10 s of real time. Each round sleeps 20 ms so background threads can answer, then
        // runs only tasks already due.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen the app starts once the clock has run on by that many seconds, or null. */
    private String nextAfter(int seconds) {
        // Moves the looper clock by that many seconds and runs what falls due; 0 runs only what is
        // already due. The intent is taken off the queue, so a second call does not see it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private AlertDialog updateDialog() throws Exception {
        // Waits until the latest dialog is a showing AlertDialog, the update prompt.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private JSONObject last(int msgCode) {
        // Scans from the newest request so the latest one with that code wins; null if none was
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getJSONObject("header").getIntValue("msgCode") == msgCode) return sent.get(i).getJSONObject("body");
        }
        return null;
    }
}
