package com.galdelin.szpaper.util;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * 农历: the Chinese lunar date of a day, e.g. "甲辰年 正月初一" or "癸卯年 闰二月初一". The
 * conversion is the platform's ICU Chinese calendar.
 */
public class Lunar {
	private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
	private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
	private static final String[] MONTH = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
	private static final String[] DAY_TEN = {"初", "十", "廿", "三"};
	private static final String[] DAY_ONE = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

	/** Year within the sixty-year cycle, 1 (甲子) to 60. */
	private final int cycleYear;
	/** Month, 1 to 12. */
	private final int month;
	private final boolean leap;
	/** Day, 1 to 30. */
	private final int day;

	/**
	 * The lunar date of the day that cal shows, in cal's time zone.
	 */
	public Lunar(Calendar cal) {
		ChineseCalendar cc = new ChineseCalendar();
		// Converting the zone by its id keeps the day boundary the same as in cal.
		cc.setTimeZone(android.icu.util.TimeZone.getTimeZone(cal.getTimeZone().getID()));
		cc.setTimeInMillis(cal.getTimeInMillis());
		// ICU gives the year within the sixty-year cycle.
		cycleYear = cc.get(ChineseCalendar.YEAR);
		// ICU months count from 0.
		month = cc.get(ChineseCalendar.MONTH) + 1;
		leap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
		day = cc.get(ChineseCalendar.DATE);
	}

	private static String dayName(int day) {
		if (day == 10) {
			return "初十";
		} else if (day == 20) {
			return "二十";
		} else if (day == 30) {
			return "三十";
		}
		// 1 gives 初一, 15 gives 十五, 21 gives 廿一. Days 10 and 20 are handled above, since this line
		// would give 十十 and 廿十.
		return DAY_TEN[day / 10] + DAY_ONE[(day - 1) % 10];
	}

	@Override
	public String toString() {
		// Stem and branch count from the cycle's start: year 41 gives 甲 (40 % 10 = 0) and 辰 (40 %
		// 12 = 4), so 甲辰.
		return GAN[(cycleYear - 1) % 10] + ZHI[(cycleYear - 1) % 12] + "年 "
				+ (leap ? "闰" : "") + MONTH[month - 1] + "月" + dayName(day);
	}
}
