/*
 * Drives the article screen through Robolectric against the test backend and checks what each
 * action leaves behind: views, the local database's action queue and status flags, the app's
 * score, toasts, and the activities or services started. Every test starts with open, which builds
 * the activity for one article id and waits for its content or its message and for the first
 * action upload. The helpers tap, tapPopup and press feed clicks and touches, then idle the main
 * looper so that work the click posted runs before the asserts. Scores asserted within one test
 * add up across its steps.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Note;
import com.galdelin.szpaper.entity.UserAction;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.enums.ShareType;
import com.galdelin.szpaper.serv.DownloadVideoService;
import com.galdelin.szpaper.wxapi.WXEntryActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ArticleDetailActivityTest extends AppTestBase {

    /**
     * Kept from the last open so a test can pause, resume, stop or destroy the screen that a
     * points to.
     */
    private ActivityController<ArticleDetailActivity> controller;
    private ArticleDetailActivity a;

    /** Opens the article as the lists do, and waits until it shows (or its message does). */
    private void open(long id) throws Exception {
        // The id goes in the same extra that SourceDetailActivity puts on the intent it starts, so
        // this is the path a real tap takes.
        Intent intent = new Intent(app, ArticleDetailActivity.class).putExtra(ArticleDetailActivity.ARG_ARTICLE_ID, id);
        // setup runs create, start, postCreate, resume and visible in order, so the article load
        // is already under way when it returns.
        controller = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup();
        a = controller.get();
        // Either view can end up shown: the container for a loaded article, the message for a
        // missing one or a failed load. Waiting on both lets the failure test use open too.
        waitFor(() -> shown(R.id.f_artdetail_container) || shown(R.id.f_artdetail_msg));
        // the first-share tip pops up half a second later; the READ action is uploaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A non-zero action_pull_time in sys_set is taken as the sign that the upload has
        // finished. Without this wait, a test's later checks on the action count or the score
        // would race it.
        waitFor(() -> app.getSharedPreferences("sys_set", 0).getLong("action_pull_time", 0) > 0);
    }

    private boolean shown(int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        // Throws ClassCastException if the view is not a TextView or one of its subclasses, such
        // as EditText or Button.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper, but not work on background
        // threads; the tests wait for that separately.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the popup that the last tap showed. */
    private void tapPopup(int id) {
        // Reads the latest popup the shadowed application recorded, so it must follow the tap that
        // showed that popup.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int score() {
        return app.getScoreInfo().getScore();
    }

    private List<ShareType> queuedShares() {
        // Keeps only SHARE actions, in queue order, so a test can check both which shares were
        // queued and their order.
        List<ShareType> types = new ArrayList<>();
        for (UserAction action : DBDataHelper.getInstance().getActions()) {
            if (action.getType() == ActionType.SHARE) types.add(action.getShareType());
        }
        return types;
    }

    @Test
    public void readsTheArticleInTheThemeAndSizeAndMarksItRead() throws Exception {
        // commit writes synchronously, so both values are stored before open builds the page. The
        // size maps as follows: stored 4 gives LARGER here, and the font test shows progress 4
        // stored as 5 and giving LARGEST, so the stored size is the progress plus one.
        app.getSharedPreferences("user_guide", 0).edit().putInt("sp_t_mode", 1).commit();
        app.getSharedPreferences("user_set", 0).edit().putInt("textsize", 4).commit();
        open(1001);
        assertEquals("深圳地铁新线开通运营", text(R.id.f_artdetail_title));
        assertEquals("深圳特区报", text(R.id.f_artdetail_from));
        assertFalse(text(R.id.f_artdetail_time).isEmpty());
        assertTrue(shown(R.id.f_artdetail_webview) && !shown(R.id.f_artdetail_progress));
        // The HTML handed to loadDataWithBaseURL. Finding both the colour and the body text in it
        // shows that the theme and the article body both reached the page.
        String page = shadowOf((WebView) a.findViewById(R.id.f_artdetail_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("#171b1e") && page.contains("深圳地铁新线今日开通运营"));
        assertEquals(WebSettings.TextSize.LARGER, ((WebView) a.findViewById(R.id.f_artdetail_webview)).getSettings().getTextSize());
        // the counts come from 1043
        waitFor(() -> text(R.id.tv_artdetail_up).equals(" " + app.getUpAndDown(1001).getPraiseCount())
                && text(R.id.tv_hit).equals(app.getUpAndDown(1001).getHit() + "人阅读"));
        // Read status is kept in two places, the app and the local database, and both are checked.
        assertTrue(app.getArticleReadStatus(1001));
        assertTrue(DBDataHelper.getInstance().getStatus(ActionType.READ, 1001));
        // the READ action went out with 1101, and reading scored (1207)
        assertEquals(0, DBDataHelper.getInstance().getActionCount());
        waitFor(() -> score() == 1);
    }

    @Test
    public void aCachedArticleCountsAHit() throws Exception {
        // Loading a list page first puts article 1001 in the cache, which is the case this test
        // needs.
        app.getArticleList(1, 11, 20, 1);
        open(1001);
        // The first screen is closed fully, so the second open is a new visit.
        controller.pause().stop().destroy();
        // Read after the first visit, so the second visit must add exactly one hit.
        int hits = app.getUpAndDown(1001).getHit();
        open(1001);
        waitFor(() -> app.getUpAndDown(1001).getHit() == hits + 1);
    }

    @Test
    public void likeAndDislikeRuleEachOtherOut() throws Exception {
        open(2002);
        // Read before the tap, because the screen shows the backend's count plus one.
        int up = app.getUpAndDown(2002).getPraiseCount(), down = app.getUpAndDown(2002).getHateCount();
        tap(R.id.tv_artdetail_up);
        // The label changes as soon as the click is handled; the wait below covers the backend's
        // count and the score.
        assertEquals(" " + (up + 1), text(R.id.tv_artdetail_up));
        waitFor(() -> app.getUpAndDown(2002).getPraiseCount() == up + 1 && score() == 2);
        // Once an article is liked, a dislike is refused with a toast, and neither the dislike
        // count nor the HATE status changes.
        tap(R.id.tv_artdetail_down);
        assertTrue(ShadowToast.showedToast("已经赞过!"));
        assertEquals(" " + down, text(R.id.tv_artdetail_down));
        assertFalse(DBDataHelper.getInstance().getStatus(ActionType.HATE, 2002));
    }

    @Test
    public void collectAndReadLaterToggle() throws Exception {
        open(1002);
        DBDataHelper db = DBDataHelper.getInstance();
        // The row toggles. The first tap sets COLLECT in both the database and the app's copy of
        // the article; the second tap clears both.
        tap(R.id.f_artdetail_fav_rl);
        assertTrue(((ToggleButton) a.findViewById(R.id.f_artdetail_fav)).isChecked());
        assertTrue(db.getStatus(ActionType.COLLECT, 1002) && app.getArticle(1002).isCollect());
        waitFor(() -> score() == 2);
        tap(R.id.f_artdetail_fav_rl);
        // assertFalse over an OR passes only if both flags are cleared.
        assertFalse(db.getStatus(ActionType.COLLECT, 1002) || app.getArticle(1002).isCollect());

        tap(R.id.f_artdetail_more);
        tapPopup(R.id.l_popwin_more_toread_l);
        assertTrue(db.getStatus(ActionType.TOREAD, 1002) && app.getArticle(1002).isToread());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.user_later))); // a score toast may follow it
        // Only the action types are compared, so neither the queue order nor any other queued
        // action affects the check.
        List<ActionType> queued = new ArrayList<>();
        for (UserAction action : db.getActions()) queued.add(action.getType());
        assertTrue(queued.contains(ActionType.COLLECT) && queued.contains(ActionType.TOREAD));
    }

    @Test
    public void textAndVoiceNotesAreSaved() throws Exception {
        open(1003);
        tap(R.id.f_artdetail_more);
        tapPopup(R.id.l_popwin_more_note_l);
        // The note row of the more menu opens the text note panel; adding a note closes that
        // panel.
        assertTrue(shown(R.id.f_artdetail_noteView));
        ((EditText) a.findViewById(R.id.f_artdetail_note_et)).setText("错峰用电");
        tap(R.id.f_artdetail_note_add);
        assertFalse(shown(R.id.f_artdetail_noteView));
        waitFor(() -> score() == 3);

        // a voice note: held for two seconds, recorded to the audio path
        tap(R.id.f_artdetail_more);
        tapPopup(R.id.l_popwin_more_note_l);
        tap(R.id.f_artdetail_note2voice);
        assertTrue(shown(R.id.f_artdetail_voiceView));
        // press sleeps in real time, so a hold of 1100 ms is what lets the stored length be
        // checked against 1000 below.
        press(1100);
        // one held too short is dropped
        tap(R.id.f_artdetail_more);
        tapPopup(R.id.l_popwin_more_note_l);
        tap(R.id.f_artdetail_note2voice);
        // A hold of zero is refused with a toast and saves nothing, which is why only two notes
        // are counted below.
        press(0);
        assertEquals("语音太短。", ShadowToast.getTextOfLatestToast());

        // The notes come back newest first: the voice note (type 2) at index 0, then the text
        // note.
        List<Note> notes = DBDataHelper.getInstance().getNotes(1003);
        assertEquals(2, notes.size());
        assertEquals(2, notes.get(0).getType());
        assertTrue(notes.get(0).getFileName().startsWith(app.getAudioPath()) && notes.get(0).getLength() >= 1000);
        assertEquals("错峰用电", notes.get(1).getContent());
    }

    /** Holds the voice button for about that long (the code measures with the wall clock). */
    private void press(long millis) throws InterruptedException {
        View voice = a.findViewById(R.id.f_artdetail_voice);
        // Both events carry the same event times, so only the real sleep between them sets the
        // hold's length.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(millis);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void fontSizeFromTheMoreMenuIsKept() throws Exception {
        open(1003);
        tap(R.id.f_artdetail_more);
        tapPopup(R.id.l_popwin_more_font_l);
        assertTrue(shown(R.id.f_artdetail_setView));
        ((SeekBar) a.findViewById(R.id.sb_font)).setProgress(4);
        assertEquals(WebSettings.TextSize.LARGEST, ((WebView) a.findViewById(R.id.f_artdetail_webview)).getSettings().getTextSize());
        controller.pause();
        assertEquals(5, app.getSharedPreferences("user_set", 0).getInt("textsize", 0));
    }

    @Test
    public void readsAloudWithPlayAndStopInStep() throws Exception {
        open(1002);
        tap(R.id.a_artdetail_play);
        // Play and stop replace each other: only one of them is visible at a time, and the label
        // reads pause while speech is playing.
        assertTrue(shown(R.id.a_artdetail_stop) && !shown(R.id.a_artdetail_play));
        assertEquals(a.getString(R.string.pause), text(R.id.tv_artdetail_play));
        tap(R.id.a_artdetail_stop);
        assertTrue(shown(R.id.a_artdetail_play) && !shown(R.id.a_artdetail_stop));
        // spoken to its end, the buttons turn back by themselves
        tap(R.id.a_artdetail_play);
        waitFor(() -> shown(R.id.a_artdetail_play) && !shown(R.id.a_artdetail_stop));
    }

    /** The share the app hands on, once its thumbnail has loaded. */
    private Intent sent() throws Exception {
        // peek first, so the wait does not consume the intent; getNextStartedActivity then takes
        // it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void sharesThroughWeChatAndWeiboAreRewardedOnReturn() throws Exception {
        open(1001);
        tap(R.id.f_artdetail_share);
        tapPopup(R.id.l_popwin_share_wxall_l);
        // The share intent goes straight to WXEntryActivity as if WeChat had answered. The pause
        // and resume of the article screen stand for returning to it, and that is when the share
        // scores.
        Robolectric.buildActivity(WXEntryActivity.class, sent()).setup();
        controller.pause().resume();
        // Each share adds 2: the score is 13 after the first share, 15 after the second and 17
        // after the third.
        waitFor(() -> score() == 1 + 10 + 2);

        tap(R.id.f_artdetail_share);
        tapPopup(R.id.l_popwin_share_wxfriend_l);
        Robolectric.buildActivity(WXEntryActivity.class, sent()).setup();
        controller.pause().resume();
        waitFor(() -> score() == 1 + 10 + 4);

        tap(R.id.f_artdetail_share);
        tapPopup(R.id.l_popwin_share_sina_l);
        Intent answer = sent();
        // Resolving the intent through the package manager checks that the Weibo share lands on
        // this app's WeiboActivity.
        assertEquals(WeiboActivity.class.getName(), app.getPackageManager().resolveActivity(answer, 0).activityInfo.name);
        Robolectric.buildActivity(WeiboActivity.class, answer).setup();
        controller.pause().resume();
        waitFor(() -> score() == 1 + 10 + 6);
        assertEquals(List.of(ShareType.WXALL, ShareType.WXONE, ShareType.WEIBO), queuedShares());
    }

    @Test
    public void sharesThroughQQAndEmailAreRewardedAtOnce() throws Exception {
        open(1001);
        tap(R.id.f_artdetail_share);
        tapPopup(R.id.l_popwin_share_qq_l);
        // QQ and Qzone shares score with no return step, 2 each, the same as the shares above.
        waitFor(() -> score() == 1 + 10 + 2);
        tap(R.id.f_artdetail_share);
        tapPopup(R.id.l_popwin_share_qqzone_l);
        waitFor(() -> score() == 1 + 10 + 4);
        tap(R.id.f_artdetail_share);
        tapPopup(R.id.l_popwin_share_email_l);
        // The started intent wraps the mail in EXTRA_INTENT, as a chooser does; the mail's text
        // ends with the article's page path.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("/1001.jhtml"));
        waitFor(() -> score() == 1 + 10 + 6);
        assertEquals(List.of(ShareType.QQ, ShareType.QZONE, ShareType.EMAIL), queuedShares());
    }

    @Test
    public void opensTheOriginalPageAndTheSource() throws Exception {
        open(1001);
        tap(R.id.a_artdetail_seearticle);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The expected URL is the server URL with /szpaper/api swapped for /page/1001.
        assertEquals(server.url().replace("/szpaper/api", "/page/1001"), page.getStringExtra("url"));

        tap(R.id.f_artdetail_from);
        // Built from the intent that the tap on the source label started, so the source screen
        // gets the extras the article screen gave it.
        SourceDetailActivity src = Robolectric.buildActivity(SourceDetailActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        android.widget.ListView list = src.findViewById(R.id.a_srcdetail_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The source lists exactly one article, and clicking it opens article 1001 again.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(1001, shadowOf(src).getNextStartedActivity().getLongExtra(ArticleDetailActivity.ARG_ARTICLE_ID, 0));
    }

    @Test
    public void aWorldCupVideoIsDownloaded() throws Exception {
        open(3001);
        // Robolectric records the service start without running the service, so the test creates
        // it and calls startCommand itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadVideoService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DownloadVideoService.class, start).create().startCommand(0, 1);
        File video = new File(app.getExternalCacheDir(), "sd/videos/cup.mp4");
        waitFor(() -> "视频下载完成！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(video.length() > 0);
        List<String> sent = new ArrayList<>();
        // Each broadcast becomes its action followed by its progress extra, or -1 when that extra
        // is absent. So update100 is an update at 100, and finish-1 is a finish with no progress.
        for (Intent b : shadowOf(app).getBroadcastIntents()) sent.add(b.getAction() + b.getIntExtra("progress", -1));
        assertTrue(sent.contains("com.galdelin.szpaper.dlvideo.update100") && sent.contains("com.galdelin.szpaper.dlvideo.finish-1"));
        assertFalse(shown(R.id.a_artdetail_progressbar));
    }

    @Test
    public void aMissingArticleOrAFailedLoadShowsTheMessage() throws Exception {
        // An id the backend does not know shows the message, with the progress and the footer
        // hidden.
        open(999999);
        assertTrue(shown(R.id.f_artdetail_msg) && !shown(R.id.f_artdetail_progress) && !shown(R.id.f_artdetail_foot));
        controller.pause().stop().destroy();
        // known from its list, but the network is off before its text came
        app.getArticleList(4, 22, 20, 1);
        setNetwork(false);
        open(2002);
        assertTrue(shown(R.id.f_artdetail_msg) && !shown(R.id.f_artdetail_container));
    }

    @Test
    public void anEmptyOrOverlongNoteCannotBeAdded() throws Exception {
        open(1003);
        EditText et = a.findViewById(R.id.f_artdetail_note_et);
        // Typing and then clearing hides the add button and brings back the switch to voice.
        et.setText("x");
        et.setText("");
        assertFalse(shown(R.id.f_artdetail_note_add));
        assertTrue(shown(R.id.f_artdetail_note2voice));
        // Builds 201 characters. The counter shows -1, which fits 200 minus the length, and the
        // add button is disabled.
        et.setText(new String(new char[201]).replace('\0', '字'));
        assertFalse(a.findViewById(R.id.f_artdetail_note_add).isEnabled());
        assertEquals("-1", text(R.id.f_artdetail_note_txtlen));
    }
}
