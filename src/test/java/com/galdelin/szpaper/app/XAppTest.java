/*
 * Exercises the application object end to end against local HTTP servers: what a first start
 * loads, how read marks and sessions are stored, how requests are resent, how user actions are
 * queued and sent, and what is served from the database cache offline. Most tests use the shared
 * backend from AppTestBase. Some point Conf.SERVER_URL at a freshly started BackendServer or at a
 * small HttpServer with fixed replies, so the test controls what the app hears.
 */
package com.galdelin.szpaper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.data.CPConsts;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.Source;
import com.galdelin.szpaper.entity.UserAction;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.enums.ShareType;
import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class XAppTest extends AppTestBase {

    @Test
    public void startsFromTheManifestAndLoadsTheBundledChannels() {
        List<Channel> selected = DBDataHelper.getInstance().getSelectChannels();
        // Five channels come back as selected, and the first_init flag in sys_set shows that the
        // first-start loading ran.
        assertEquals(5, selected.size());
        assertTrue(app.getSharedPreferences("sys_set", 0).getBoolean("first_init", false));
        // Channel 144 is looked up by appending its id to the channel content URI, which is the
        // provider's single-item form.
        Cursor book = app.getContentResolver().query(Uri.withAppendedPath(CPConsts.CHANNEL_CONTENT_URI, "144"),
                null, null, null, null);
        assertTrue(book.moveToFirst());
        assertEquals("读书", book.getString(book.getColumnIndex(CPConsts.ChannelCols.NAME)));
        book.close();
    }

    /** onCreate again stands for a later launch, with the sources a sync stored. */
    @Test
    public void aLaunchKnowsTheStoredSources() {
        Source paper = new Source();
        paper.setId(11);
        paper.setName("深圳特区报");
        DBDataHelper.getInstance().addSources(paper);
        // getSource answers from what onCreate loaded, so the source added just before the call
        // must be found afterwards.
        app.onCreate();
        assertEquals("深圳特区报", app.getSource(11).getName());
    }

    @Test
    public void theReadMarkGoesThroughTheProviderIntoTheDatabase() {
        // The list fetch stores articles 1001 and 1004, and the provider update below needs that
        // row to exist; both articles start unread.
        app.getArticleList(1, "", 20, 1, false);
        assertFalse(app.getArticleReadStatus(1001));
        ContentValues values = new ContentValues();
        values.put("isread", 1);
        // The provider reports one changed row. Both the app's read status and the DBDataHelper
        // row then show the mark, while 1004 stays unread.
        assertEquals(1, app.getContentResolver().update(
                Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, "1001"), values, null, null));
        assertTrue(app.getArticleReadStatus(1001));
        assertTrue(DBDataHelper.getInstance().getArticle(1001).isRead());
        assertFalse(app.getArticleReadStatus(1004));
    }

    /** Sign-in, a page, a detail and a search, answered by the backend stand-in. */
    @Test
    public void theAppsCallsGetTheirAnswersFromTheBackend() {
        // With no stored session, checkSession signs in and leaves a non-empty session id and a
        // positive user id in user_info.
        assertTrue(app.checkSession());
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        assertFalse(user.getString("sessionid", "").isEmpty());
        assertTrue(user.getInt("user_id", -1) > 0);

        List<Article> page = app.getArticleList(1, "", 20, 1, false);
        // The page comes newest first, 1004 before 1001, and 1004 carries topic 7; the call
        // filtered by source 11 keeps only 1001.
        assertEquals(Arrays.asList(1004L, 1001L), ids(page));
        assertEquals(7, page.get(0).getTopicId());
        assertEquals(1, DBDataHelper.getInstance().getArticle(1001).getChannelId());
        assertEquals(Collections.singletonList(1001L), ids(app.getArticleList(1, 11, 20, 1)));

        Article detail = app.getArticle(1001);
        assertTrue(detail.getContent().contains("深圳地铁新线今日开通运营"));
        assertEquals("深圳地铁新线开通运营", detail.getTitle());

        assertEquals(Collections.singletonList(1001L), ids(app.search(1, 20, -1, "地铁")));
    }

    @Test
    public void signsInOnceAndAgainWhenTheBackendAnswersRet2() throws Exception {
        assertTrue(app.checkSession());
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        String first = user.getString("sessionid", "");
        // A second checkSession with a session already stored does not sign in again, so the id is
        // unchanged.
        assertTrue(app.checkSession());
        assertEquals(first, user.getString("sessionid", ""));

        // The restarted server does not know the earlier session. The app signs in again and
        // repeats the request, so the page still arrives with two articles and a new session id.
        BackendServer restarted = BackendServer.start(0);
        try {
            Conf.SERVER_URL = restarted.url();
            assertEquals(2, app.getArticleList(1, "", 20, 1, false).size());
            assertNotEquals(first, user.getString("sessionid", ""));
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void givesUpAfterRetryNumResends() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        HttpServer always2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        always2.createContext("/", ex -> {
            // The body is URL-decoded and checked for message code 1001, which marks a sign-in
            // request; only the other requests are counted.
            boolean signIn = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8")
                    .contains("\"msgCode\":1001");
            if (!signIn) posts.incrementAndGet();
            // Sign-in always succeeds with session s and user 1, while every other request gets
            // ret 2, so the app keeps signing in and resending.
            byte[] reply = (signIn ? "{\"header\":{\"sessionId\":\"s\"},\"body\":{\"ret\":0,\"userId\":1}}"
                    : "{\"body\":{\"ret\":2}}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        always2.start();
        try {
            Conf.SERVER_URL = "http://127.0.0.1:" + always2.getAddress().getPort() + "/";
            assertNull(app.getArticleList(1, "", 20, 1, false));
            // Four counted posts bound how often the list request goes out before getArticleList
            // gives up and returns null.
            assertEquals(4, posts.get());
        } finally {
            always2.stop(0);
        }
    }

    /** The backend stand-in has no logout; this server accepts it. */
    @Test
    public void aLogoutForgetsTheStoredSession() throws Exception {
        // login stores a session first, so the logout below has something to forget.
        assertTrue(app.login("1", "weibo-uid", "", "", "", "", "小明"));
        HttpServer accepts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        accepts.createContext("/", ex -> {
            byte[] reply = "{\"body\":{\"ret\":0}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        accepts.start();
        try {
            Conf.SERVER_URL = "http://127.0.0.1:" + accepts.getAddress().getPort() + "/";
            assertTrue(app.logout());
        } finally {
            accepts.stop(0);
        }
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        // After a logout the server accepted, the session id is emptied and user_login reads
        // false.
        assertEquals("", user.getString("sessionid", ""));
        assertFalse(user.getBoolean("user_login", false));
    }

    @Test
    public void theFirstActionIsUploadedAtOnceLaterOnesWhenTenAreQueued() throws Exception {
        DBDataHelper db = DBDataHelper.getInstance();
        // Counts are read before acting, so each check is relative to what the backend already
        // holds.
        int loves = app.getUpAndDown(1001).getPraiseCount();
        assertTrue(app.addAction(new UserAction(ActionType.LOVE, 1001)));
        // The first action is sent at once, which empties the queue and raises the praise count by
        // one.
        waitFor(() -> db.getActionCount() == 0);
        assertEquals(loves + 1, app.getUpAndDown(1001).getPraiseCount());

        int hates = app.getUpAndDown(1002).getHateCount();
        // Nine READ actions stay queued. The tenth action, a HATE, brings the queue to ten and
        // sends it, after which the queue is empty and the hate count is up by one.
        for (int i = 0; i < 9; i++) app.addAction(new UserAction(ActionType.READ, 1002));
        assertEquals(9, db.getActionCount());
        app.addAction(new UserAction(ActionType.HATE, 1002));
        waitFor(() -> db.getActionCount() == 0);
        assertEquals(hates + 1, app.getUpAndDown(1002).getHateCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queuedActionsAreGroupedByType() {
        // map_userAction builds the request map. Its body joins article ids per action type with
        // commas; for example, READ on 5 and on 7 gives "5,7".
        Map<String, Object> body = (Map<String, Object>) app.map_userAction(Arrays.asList(
                new UserAction(ActionType.READ, 5), new UserAction(ActionType.READ, 7),
                new UserAction(ActionType.SHARE, 5, ShareType.WXALL), new UserAction(ActionType.SHARE, 5, ShareType.WEIBO),
                new UserAction(ActionType.COLLECT, 7))).get("body");
        assertEquals("5,7", body.get("readArticles"));
        assertEquals("7", body.get("collectArticles"));
        assertFalse(body.containsKey("loveArticles"));
        List<Map<String, String>> shares = (List<Map<String, String>>) body.get("shareArticles");
        // The two shares of article 5 merge into one entry whose shareType joins both share types'
        // codes as "1,3". A type with no actions, such as LOVE, gets no key, and an empty list
        // gives null instead of a map.
        assertEquals(1, shares.size());
        assertEquals("5", shares.get(0).get("articleId"));
        assertEquals("1,3", shares.get(0).get("shareType"));
        assertNull(app.map_userAction(Collections.<UserAction>emptyList()));
    }

    @Test
    public void aFetchedArticleIsReadFromTheCacheOffline() {
        app.getArticleList(1, "", 20, 1, false);
        Article fetched = app.getArticle(1001);
        // A network fetch is not marked as coming from the database, its content starts with a
        // style block, and it takes channel 1 from the list fetched before.
        assertFalse(fetched.isFromdb());
        assertTrue(fetched.getContent().startsWith("<style>"));
        assertEquals(1, fetched.getChannelId());
        // getArticleTxtContent returns the tag-stripped text of a stored article, here 1004.
        assertEquals("湾区城市专题：交通与产业。", app.getArticleTxtContent(DBDataHelper.getInstance().getArticle(1004)));

        setNetwork(false);
        Article cached = app.getArticle(1001);
        assertTrue(cached.isFromdb());
        // Offline, the cached copy returns the fetched content with a trailing newline added.
        // Article 1002 was never fetched, so both it and its text come back null.
        assertEquals(fetched.getContent() + "\n", cached.getContent());
        assertEquals("深圳地铁新线开通运营", cached.getTitle());
        assertNull(app.getArticle(1002));
        assertNull(app.getArticleTxtContent(new Article(1002)));
    }

    @Test
    public void theTagStrippedTextIsNullWithoutCacheOrNetwork() {
        setNetwork(false);
        // With no network and 1002 never cached, getArticleTxtContent1 has no text to strip and
        // returns null.
        assertNull(app.getArticleTxtContent1(new Article(1002)));
    }

    private static List<Long> ids(List<Article> articles) {
        Long[] ids = new Long[articles.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = articles.get(i).getArticleId();
        return Arrays.asList(ids);
    }
}
