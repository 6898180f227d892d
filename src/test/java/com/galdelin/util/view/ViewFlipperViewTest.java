/*
 * Builds a ViewFlipperView with two captioned beans and checks that each change moves to the next
 * picture and shows its caption in tv_info, wrapping from the last back to the first.
 */
package com.galdelin.util.view;

import static org.junit.Assert.assertEquals;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.entity.ViewFlipperBean;

import java.util.Arrays;

import org.junit.Test;

public class ViewFlipperViewTest extends AppTestBase {

    @Test
    public void eachChangeShowsTheCaptionOfThePictureItBrings() {
        ViewFlipperView banner = new ViewFlipperView(app, Arrays.asList(new ViewFlipperBean("", "湾区城市专题"),
                new ViewFlipperBean("", "深圳地铁新线开通运营")), i -> { });
        banner.change();
        assertEquals("深圳地铁新线开通运营", banner.tv_info.getText().toString());
        banner.change();
        assertEquals("湾区城市专题", banner.tv_info.getText().toString());
    }
}
