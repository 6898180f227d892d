/*
 * Walks SetThemeActivity through its three theme tiles. It checks the theme number in sys_set, the
 * text size in user_set and which tile carries the orange mark, including a second screen that
 * reads the saved theme.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetThemeActivityTest extends AppTestBase {

    /**
     * Tile backgrounds must be ColorDrawables; any other drawable makes the cast fail.
     */
    private int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * Each theme is saved in sys_set "theme" with its text size in user_set "textsize" (3 for the
     * father's-day theme, else 2); the chosen tile is marked; choosing the current theme writes nothing.
     */
    @Test
    public void savesTheThreeThemes() {
        SetThemeActivity activity = Robolectric.buildActivity(SetThemeActivity.class).setup().get();
        SharedPreferences sys = app.getSharedPreferences("sys_set", 0);
        SharedPreferences set = app.getSharedPreferences("user_set", 0);
        View normal = activity.findViewById(R.id.a_settheme_normal);
        View worldcup = activity.findViewById(R.id.a_settheme_worldcup);
        View father = activity.findViewById(R.id.a_settheme_father);
        int orange = app.getResources().getColor(R.color.common_orange);
        int white = app.getResources().getColor(R.color.common_white);
        // On a first run the normal theme is the marked one.
        assertEquals(orange, color(normal));

        father.performClick();
        assertEquals(2, sys.getInt("theme", -1));
        assertEquals(3, set.getInt("textsize", -1));
        assertEquals(orange, color(father));
        // Choosing a tile moves the orange mark to it and turns the others white.
        assertEquals(white, color(normal));

        worldcup.performClick();
        assertEquals(1, sys.getInt("theme", -1));
        assertEquals(2, set.getInt("textsize", -1));

        // Reselecting the current theme, worldcup, must leave this hand-set 4 alone.
        set.edit().putInt("textsize", 4).commit();
        worldcup.performClick();
        assertEquals(4, set.getInt("textsize", -1));
        SetThemeActivity again = Robolectric.buildActivity(SetThemeActivity.class).setup().get();
        // A new screen reads the saved theme and marks worldcup.
        assertEquals(orange, color(again.findViewById(R.id.a_settheme_worldcup)));

        normal.performClick();
        assertEquals(0, sys.getInt("theme", -1));
        // Back to normal: theme 0, and the text size returns to 2 over the earlier 4.
        assertEquals(2, set.getInt("textsize", -1));
        assertEquals(white, color(worldcup));
    }
}
