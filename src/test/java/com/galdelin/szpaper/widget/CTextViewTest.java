/*
 * On an xhdpi screen (two pixels per dp), laying out a CTextView at 300 by 120 pixels with long
 * Chinese text must leave its text size at 22 pixels or less.
 */
package com.galdelin.szpaper.widget;

import static org.junit.Assert.assertTrue;

import com.galdelin.szpaper.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "xhdpi")
public class CTextViewTest extends AppTestBase {

    @Test
    public void aRefitOnATwoPixelsPerDpScreenKeepsTheTextWithinItsLargestSize() {
        CTextView view = new CTextView(app, Robolectric.buildAttributeSet().build());
        view.setText("深圳地铁新线开通运营，新线全长三十公里，设站二十座");
        // The layout pass is what triggers the refit that the assertion checks.
        view.layout(0, 0, 300, 120);
        assertTrue("text size " + view.getTextSize(), view.getTextSize() <= 22);
    }
}
