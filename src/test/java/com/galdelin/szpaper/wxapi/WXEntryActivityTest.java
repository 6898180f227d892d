/*
 * Walks the WeChat login through two WXEntryActivity instances. The first, launched with login=1,
 * starts the second and finishes at once. The second, given that intent, shows a dialog while the
 * code is traded through WXWebApi, then finishes. Tests then read the user_info preferences and
 * toasts left behind; one points the backend at an unreachable port so the login fails.
 */
package com.galdelin.szpaper.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.activity.ArticleDetailActivity;
import com.galdelin.szpaper.conf.Conf;
import com.tencent.mm.sdk.openapi.WXWebApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WXEntryActivityTest extends AppTestBase {

    /** The side menu's 微信: WeChat answers with a code, which WXEntryActivity trades through WeChat's web API. */
    private WXEntryActivity logIn() throws Exception {
        // Starts WXWebApi before any activity so the code exchange has something to answer it.
        WXWebApi.start();
        WXEntryActivity ask = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(app, WXEntryActivity.class).putExtra("login", 1)).setup().get();
        assertTrue(ask.isFinishing());
        // The intent the first activity started is delivered to a new WXEntryActivity, as WeChat's
        // reply would be.
        WXEntryActivity answer = Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(ask).getNextStartedActivity()).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The exchange finishes off the main thread; polling until the activity finishes makes the
        // saved profile or toast final.
        waitFor(answer::isFinishing);
        return answer;
    }

    @Test
    public void weChatLoginSignsTheUserInWithTheWeChatProfile() throws Exception {
        logIn();
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        assertTrue(user.getBoolean("user_login", false));
        // Login type 5 marks a WeChat sign-in; the display name is 微信用户 plus the first four
        // characters of the WeChat uid.
        assertEquals(5, user.getInt("login_type", 0));
        assertTrue(user.getString("user_name", "").startsWith("微信用户"));
        assertEquals("微信用户" + user.getString("user_wx_uid", "").substring(0, 4), user.getString("user_wx_name", null));
        assertFalse("a login is no share", ArticleDetailActivity.isWx_shared);
    }

    @Test
    public void aLoginTheBackendRefusesSaysSoAndLeavesTheUserSignedOut() throws Exception {
        // Port 1 on the loopback has no server here, so the backend step fails after WeChat itself
        // has answered.
        Conf.SERVER_URL = "http://127.0.0.1:1/szpaper/api";
        logIn();
        assertEquals("登录失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("user_info", 0).getBoolean("user_login", false));
    }
}
