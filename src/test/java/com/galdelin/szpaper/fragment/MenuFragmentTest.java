/*
 * Checks the side menu of MainActivity: QQ, Weibo and WeChat login, a refused login, a login that
 * outlasts its screen, menu entries that open other screens, and the day/night switch. Login
 * results are read back from the user_info preferences. Conf.SERVER_URL is pointed elsewhere where
 * a failing backend is needed.
 */
package com.galdelin.szpaper.fragment;

import static com.galdelin.szpaper.activity.MainActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.activity.BookActivity;
import com.galdelin.szpaper.activity.MainActivity;
import com.galdelin.szpaper.activity.ScoreActivity;
import com.galdelin.szpaper.activity.SettingActivity;
import com.galdelin.szpaper.activity.UserInfoActivity;
import com.galdelin.szpaper.activity.WebViewActivity;
import com.galdelin.szpaper.activity.WelcomeActivity;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.wxapi.WXEntryActivity;

import backend.BackendServer;

import com.alibaba.fastjson.JSON;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MenuFragmentTest extends AppTestBase {

    /**
     * Clicks the view with the given id and returns the class name of the activity that the click
     * started.
     */
    private static String opened(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void qqLoginSignsTheUserInAtTheBackend() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        // The device is signed in at start with its own user id, which is kept to compare with the
        // QQ user.
        waitFor(() -> user.getInt("user_id", -1) > 0);
        int deviceUser = user.getInt("user_id", -1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.f_menu_rl_nologin).getVisibility());
        TextView score = main.findViewById(R.id.tv_score);
        // The score line is filled in only once the backend has answered with the score and the
        // open task count.
        waitFor(() -> score.getText().toString().matches("积分 \\d+ · 未完成任务 \\d+"));

        main.findViewById(R.id.f_menu_qq).performClick();
        // login_type 3 marks a QQ login. The user then has a new id and a qq_ name, and the
        // not-logged-in panel is hidden.
        waitFor(() -> user.getInt("login_type", 0) == 3);
        run(main, 100);
        assertTrue(user.getBoolean("user_login", false));
        assertNotEquals(deviceUser, user.getInt("user_id", -1));
        assertTrue(user.getString("user_name", "").startsWith("qq_"));
        assertEquals(View.GONE, main.findViewById(R.id.f_menu_rl_nologin).getVisibility());
        assertEquals(user.getString("user_name", ""), ((TextView) main.findViewById(R.id.f_menu_name)).getText().toString());
        // The next start signs in with the QQ identity and is the same user at the backend.
        assertEquals(user.getInt("user_id", -1), JSON.parseObject(app.signIn()).getJSONObject("body").getIntValue("userId"));
    }

    @Test
    public void weiboAndWeChatLogins() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        main.findViewById(R.id.f_menu_weibo).performClick();
        // login_type 1 marks Weibo, which also sets user_weibo; the WeChat entry only opens
        // WXEntryActivity.
        waitFor(() -> user.getInt("login_type", 0) == 1);
        assertTrue(user.getBoolean("user_login", false));
        assertTrue(user.getBoolean("user_weibo", false));

        assertEquals(WXEntryActivity.class.getName(), opened(main, R.id.f_menu_wx));
    }

    @Test
    public void aLoginTheBackendRefusesIsToldAndNotStored() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        waitFor(() -> user.getInt("user_id", -1) > 0);
        // A started and then stopped BackendServer gives a URL that refuses connections, so the QQ
        // login fails with a toast and the user stays logged out.
        BackendServer gone = BackendServer.start(0);
        gone.stop();
        Conf.SERVER_URL = gone.url();
        main.findViewById(R.id.f_menu_qq).performClick();
        waitFor(() -> ShadowToast.showedToast("登录失败，请稍后重试！"));
        assertFalse(user.getBoolean("user_login", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.f_menu_rl_nologin).getVisibility());
    }

    @Test
    public void aLoginStillRunningWhenTheUserLeavesEndsWithItsToast() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        waitFor(() -> user.getInt("user_id", -1) > 0);
        TextView score = main.findViewById(R.id.tv_score);
        waitFor(() -> score.getText().toString().startsWith("积分"));
        // A bare ServerSocket accepts the login connection and never answers, so the login is
        // still running when the activity is destroyed.
        try (ServerSocket held = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Conf.SERVER_URL = "http://127.0.0.1:" + held.getLocalPort() + "/szpaper/api";
            main.findViewById(R.id.f_menu_qq).performClick();
            run(main, 300);
            held.setSoTimeout(10000);
            Socket login = held.accept();
            c.pause().stop().destroy();
            login.close(); // the request goes unanswered, and the tries after it find no server
        }
        // The failure toast must still appear after the screen is gone.
        waitFor(() -> ShadowToast.showedToast("登录失败，请稍后重试！"));
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup entries = main.findViewById(R.id.f_menu_middle);
        // The middle section gets one entry from the backend, and a click on it opens
        // WebViewActivity with a URL ending in /page/1004.
        waitFor(() -> entries.getChildCount() == 1);
        assertEquals("湾区专题", ((TextView) entries.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        entries.getChildAt(0).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra(WebViewActivity.ARG_URL).endsWith("/page/1004"));

        // Each fixed menu entry opens its own screen, and the menu header opens ScoreActivity.
        assertEquals(WebViewActivity.class.getName(), opened(main, R.id.menu_1));
        assertEquals(SettingActivity.class.getName(), opened(main, R.id.menu_2));
        assertEquals(UserInfoActivity.class.getName(), opened(main, R.id.menu_3));
        assertEquals(BookActivity.class.getName(), opened(main, R.id.menu_4));
        assertEquals(ScoreActivity.class.getName(), opened(main, R.id.f_menu_head_rl));
    }

    @Test
    public void dayNightSwitchFlipsTheModeAndRestartsTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView label = main.findViewById(R.id.tv_dy);
        // In day mode the label offers night. A click stores sp_t_mode 1, finishes the activity
        // and starts WelcomeActivity again.
        assertEquals("夜间", label.getText().toString());
        main.findViewById(R.id.menu_dy).performClick();
        assertEquals(1, app.getSharedPreferences("user_guide", 0).getInt("sp_t_mode", 0));
        assertTrue(main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A new activity reads the stored mode and offers day; a second click stores 0 again.
        MainActivity night = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("日间", ((TextView) night.findViewById(R.id.tv_dy)).getText().toString());
        night.findViewById(R.id.menu_dy).performClick();
        assertEquals(0, app.getSharedPreferences("user_guide", 0).getInt("sp_t_mode", 0));
    }
}
