/*
 * Checks Util's relative-time labels, its MD5 and file-name helpers, and Lunar's formatting of
 * fixed Gregorian dates.
 */
package com.galdelin.szpaper.util;

import static org.junit.Assert.assertEquals;

import com.galdelin.szpaper.AppTestBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class UtilTest extends AppTestBase {

    /**
     * Millisecond units for the offsets below: MIN 60000, HOUR 3600000, DAY 86400000.
     */
    private static final long MIN = 60 * 1000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    @Test
    public void dealTimeLabelsATimeByItsAge() {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", Util.dealTime(app, new Date(now - 30 * 1000L)));
        // Each offset goes one second past a whole unit, so time passing during the test doesn't
        // cross a boundary: 5 minutes plus 1 s reads 5分钟前.
        assertEquals("5分钟前", Util.dealTime(app, new Date(now - 5 * MIN - 1000)));
        assertEquals("3小时前", Util.dealTime(app, new Date(now - 3 * HOUR - 1000)));
        assertEquals("9天前", Util.dealTime(app, new Date(now - 9 * DAY - 1000)));
        // Eleven days is past the last relative label, so the result is the plain yyyy-MM-dd date
        // in the default time zone.
        Date old = new Date(now - 11 * DAY);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(old), Util.dealTime(app, old));
        assertEquals("", Util.dealTime(app, null));
    }

    @Test
    public void cacheAndVideoFileNames() {
        assertEquals("b8c37e33defde51cf91e1e03e51657da", Util.md5("1001"));
        assertEquals("a.mp4", Util.getFileNameWithType("http://127.0.0.1/video/a.mp4?x=1#t"));
    }

    @Test
    public void lunarDatesOfKnownDays() {
        assertEquals("癸卯年 腊月三十", lunar(2024, 2, 9));
        assertEquals("甲辰年 正月初一", lunar(2024, 2, 10));
        assertEquals("甲辰年 正月廿一", lunar(2024, 3, 1));
        assertEquals("癸卯年 闰二月初一", lunar(2023, 3, 22));
    }

    /**
     * Fixes the Shanghai zone at noon so the date falls on the same lunar day whatever the
     * machine's time zone.
     */
    private static String lunar(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        cal.set(year, month - 1, day, 12, 0, 0);
        return new Lunar(cal).toString();
    }
}
