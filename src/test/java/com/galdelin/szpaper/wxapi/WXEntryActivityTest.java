package com.galdelin.szpaper.wxapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.activity.ArticleDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WXEntryActivityTest extends AppTestBase {

    @After
    public void dropProxy() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void weChatLoginEndsInItsErrorPathWhenWeChatsWebApiIsUnreachable() throws Exception {
        // nothing leaves this machine: WeChat's web API lies behind a proxy that isn't there
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        WXEntryActivity ask = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(app, WXEntryActivity.class).putExtra("login", 1)).setup().get();
        assertTrue(ask.isFinishing());

        WXEntryActivity answer = Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(ask).getNextStartedActivity()).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(answer::isFinishing);
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        assertFalse(user.getBoolean("user_login", false));
        assertNull(user.getString("user_wx_uid", null));
        assertFalse("a login is no share", ArticleDetailActivity.isWx_shared);
    }
}
