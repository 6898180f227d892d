/*
 * Follows navigation from the side menu of MainActivity to the score, books and settings screens.
 * From settings it goes to theme, feedback, search and about, and it checks the about screen's
 * text.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingActivityTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent it returns, so each tap checks only the screen
     * that tap started; null means nothing started.
     */
    private static Class<?> tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    /** The side menu's header, menu_2 and menu_4 open score, settings and books; settings opens its four screens. */
    @Test
    public void sideMenuAndSettingsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ScoreActivity.class, tap(main, R.id.f_menu_head_rl));
        assertEquals(BookActivity.class, tap(main, R.id.menu_4));
        main.findViewById(R.id.menu_2).performClick();
        // The intent is kept rather than read by tap so SettingActivity can be built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class, shadowOf(intent).getIntentClass());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals(SetThemeActivity.class, tap(setting, R.id.a_setting_theme));
        assertEquals(FeedbackActivity.class, tap(setting, R.id.a_setting_feedback));
        setting.findViewById(R.id.a_setting_search).performClick();
        Intent search = shadowOf(setting).getNextStartedActivity();
        assertEquals(SearchActivity.class, shadowOf(search).getIntentClass());
        // Search opened from settings asks for channel 全部.
        assertEquals("全部", search.getStringExtra(SearchActivity.ARG_CHANNELNAME));
        setting.findViewById(R.id.a_setting_about).performClick();
        Intent about = shadowOf(setting).getNextStartedActivity();

        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(app.getString(R.string.about_content),
                ((TextView) aboutActivity.findViewById(R.id.a_about_content)).getText().toString());
    }
}
