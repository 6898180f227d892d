/*
 * Checks WebViewActivity as opened by its static starters and by other screens. It covers which
 * address loads, when the title bar shows, how the page's script bridge is answered, the
 * load-error panel and back-key navigation. open turns the intent an activity asked to start into
 * a running WebViewActivity and keeps its controller in web. shareWith needs that controller to
 * pause and resume the screen around the answer screen. The assertions read what ShadowWebView
 * recorded: loaded URLs, evaluated script, reloads and history moves.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.util.WebViewJavascriptBridge;
import com.galdelin.szpaper.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class WebViewActivityTest extends AppTestBase {

    private static final String SHOP = "https://test.paper-shop.example:18080/goods/index.jhtml?client=3";
    /**
     * A bridge message with a share address and content. Its callbackId, js_cb_1, must come back
     * as responseId in the page's answer.
     */
    private static final String SHARE = "{\"data\":{\"shareUrl\":\"http://page.example/a\",\"content\":\"c\"},\"callbackId\":\"js_cb_1\"}";

    /**
     * Controller of the screen most recently started by open, replaced on each call.
     */
    private ActivityController<WebViewActivity> web;

    /** Starts the page screen that the activity asked for, as the system does. */
    private WebViewActivity open(Activity from) {
        web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        return web.get();
    }

    private static ShadowWebView page(Activity a) {
        // The shadow records the WebView's loads, script calls and history moves.
        return shadowOf((WebView) a.findViewById(R.id.a_webview_webview));
    }

    /** What the page's script sends through the bridge's JavaScript interface. */
    private static void pageSends(Activity a, String message) {
        ((WebViewJavascriptBridge.JsInterface) page(a).getJavascriptInterface("_WebViewJavascriptBridge"))
                ._handleMessageFromJs(message);
    }

    /** A share row of the page's share menu is tapped; the answer screen it starts runs and closes. */
    private void shareWith(WebViewActivity a, int row, Class<? extends Activity> answer) throws Exception {
        // The page asks to share, and the share menu appears as a popup window only after a
        // further step, hence the wait.
        pageSends(a, SHARE);
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(row).performClick();
        // The page screen is paused while the answer screen runs and resumed afterwards, as when
        // the system brings it back to the front.
        web.pause();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent reply = shadowOf(a).getNextStartedActivity();
        // The reply intent is resolved through the package manager rather than read for a class
        // name, and it must resolve to answer.
        assertEquals(answer.getName(), app.getPackageManager().resolveActivity(reply, 0).activityInfo.name);
        // The answer screen handles the reply and finishes during setup.
        assertTrue(Robolectric.buildActivity(answer, reply).setup().get().isFinishing());
        web.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity a) {
        // Calls onKeyDown directly, so only the activity's own back handling runs.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void shopOpensWithTheLoginAndItsScoreButtonOpensScore() {
        Activity from = Robolectric.setupActivity(AboutActivity.class);
        WebViewActivity.toShop(from);
        // With no login stored, the shop address loads unchanged.
        assertEquals(SHOP, page(open(from)).getLastLoadedUrl());

        // Once a login type, user id and user_wx_uid are stored in user_info, they are appended as
        // type, userId and token.
        app.getSharedPreferences("user_info", 0).edit().putInt("login_type", 5).putInt("user_id", 7)
                .putString("user_wx_uid", "wx-openid").commit();
        WebViewActivity.toShop(from);
        WebViewActivity shop = open(from);
        assertEquals(SHOP + "&userId=7&token=wx-openid&type=5", page(shop).getLastLoadedUrl());
        // The shop page shows the title bar, which holds the score button.
        assertTrue(shop.findViewById(R.id.rl_title).isShown());
        shop.findViewById(R.id.a_score_info).performClick();
        assertEquals(ScoreActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuPageAndArticleOriginalOpenTheirAddresses() throws Exception {
        // Page addresses are built on the local test server's root, with its API path removed.
        String base = server.url().replace("/szpaper/api", "");
        Activity from = Robolectric.setupActivity(AboutActivity.class);
        WebViewActivity.toStart(from, base + "/page/1004");
        WebViewActivity menuPage = open(from);
        assertEquals(base + "/page/1004", page(menuPage).getLastLoadedUrl());
        // A page opened with toStart hides the title bar.
        assertFalse(menuPage.findViewById(R.id.rl_title).isShown());

        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent(app, ArticleDetailActivity.class).putExtra(ArticleDetailActivity.ARG_ARTICLE_ID, 1001L)).setup().get();
        View original = article.findViewById(R.id.a_artdetail_seearticle);
        // The original-article link gets its listener only after the article loads, so the test
        // waits until it is set and shown.
        waitFor(() -> shadowOf(original).getOnClickListener() != null && original.isShown());
        original.performClick();
        // Article 1001's original page is its id under /page/ on the same root.
        assertEquals(base + "/page/1001", page(open(article)).getLastLoadedUrl());
    }

    @Test
    public void pageShareMessageOpensShareMenuAndIsAnsweredOnceWeChatShared() throws Exception {
        Activity from = Robolectric.setupActivity(AboutActivity.class);
        WebViewActivity.toStart(from, "http://page.example/a");
        WebViewActivity a = open(from);
        // The script bridge depends on JavaScript being enabled.
        assertTrue(((WebView) a.findViewById(R.id.a_webview_webview)).getSettings().getJavaScriptEnabled());
        pageSends(a, "{\"data\":{\"content\":\"no address\"},\"callbackId\":\"js_cb_0\"}");
        // A share message without shareUrl opens no menu.
        assertNull("nothing to share without an address", shadowOf(app).getLatestPopupWindow());

        shareWith(a, R.id.l_popwin_share_wxall_l, WXEntryActivity.class);
        // The answer is a call into the page's bridge handler, with responseId equal to the
        // request's callbackId and responseData "1".
        String answer = page(a).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("WebViewJavascriptBridge._handleMessageFromJava(")
                && answer.contains("\"responseId\":\"js_cb_1\"") && answer.contains("\"responseData\":\"1\""));
    }

    @Test
    public void weiboShareAnswersThePageOnlyWhenWeiboSaysOk() throws Exception {
        Activity from = Robolectric.setupActivity(AboutActivity.class);
        WebViewActivity.toStart(from, "http://page.example/a");
        WebViewActivity a = open(from);
        shareWith(a, R.id.l_popwin_share_sina_l, WeiboActivity.class);
        // A successful share through WeiboActivity answers the page with "1".
        assertTrue(page(a).getLastEvaluatedJavascript().contains("\"responseData\":\"1\""));

        // A response carrying error code 1 still finishes the screen, but isWbShared stays false.
        Intent failed = new Intent("com.sina.weibo.sdk.action.RESPONSE").putExtra("weibo_errcode", 1);
        assertTrue(Robolectric.buildActivity(WeiboActivity.class, failed).setup().get().isFinishing());
        assertFalse(WeiboActivity.isWbShared);
    }

    @Test
    public void loadErrorPanelRetriesAndBackLeavesTheFirstPage() {
        Activity from = Robolectric.setupActivity(AboutActivity.class);
        WebViewActivity.toStart(from, "http://page.example/a");
        WebViewActivity a = open(from);
        WebView view = a.findViewById(R.id.a_webview_webview);
        WebViewClient client = page(a).getWebViewClient();
        View panel = a.findViewById(R.id.a_webview_msg_rl);

        // A host-lookup failure shows the panel with the error's description as its message.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://page.example/a");
        assertTrue(panel.isShown());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) a.findViewById(R.id.a_webview_msg)).getText().toString());
        // Retry reloads once. The panel hides only when the page finishes loading, and then the
        // content container shows again.
        a.findViewById(R.id.a_webview_retry).performClick();
        assertEquals(1, page(a).getReloadInvocations());
        client.onPageFinished(view, "http://page.example/a");
        assertFalse(panel.isShown());
        assertTrue(a.findViewById(R.id.a_webview_container).isShown());

        ShadowWebView history = page(a);
        // Two history entries give the screen one page to go back to.
        history.pushEntryToHistory("http://page.example/a");
        history.pushEntryToHistory("https://page.example/b"); // a link on the page was followed
        client.onReceivedSslError(view, new SslErrorHandler() {}, null);
        // An SSL error shows the panel with its own fixed message.
        assertEquals("SSL出错了", ((TextView) a.findViewById(R.id.a_webview_msg)).getText().toString());
        assertTrue(panel.isShown());
        // While the panel shows, back hides it and goes back one page.
        back(a);
        assertFalse(panel.isShown());
        assertEquals(1, history.getGoBackInvocations());
        client.onPageFinished(view, "http://page.example/a");
        // The pre button moves forward in the page history.
        a.findViewById(R.id.a_webview_pre).performClick();
        assertEquals(1, history.getGoForwardInvocations());
        // The first of these backs is handled inside the page history, so the screen stays. The
        // next one finishes it without starting any other screen.
        back(a);
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
