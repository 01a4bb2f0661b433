/*
 * Converts a Gregorian instant to ICU's ChineseCalendar when constructed, then formats the year as
 * a stem and branch pair, followed by the month and day in Chinese numerals.
 */
package com.hg.util;

import java.util.Calendar;

import com.ibm.icu.util.ChineseCalendar;

/**
 * A date of the Chinese lunar calendar, worked out by ICU4J, written as in "甲辰年正月初一".
 */
public class LunarCalendar {
	private static final String STEMS = "\u7532\u4e59\u4e19\u4e01\u620a\u5df1\u5e9a\u8f9b\u58ec\u7678";
	private static final String BRANCHES = "\u5b50\u4e11\u5bc5\u536f\u8fb0\u5df3\u5348\u672a\u7533\u9149\u620c\u4ea5";
	private static final String[] MONTHS = {"\u6b63", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d",
			"\u4e03", "\u516b", "\u4e5d", "\u5341", "\u51ac", "\u814a"};
	private static final String[] DIGITS = {"", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d",
			"\u4e03", "\u516b", "\u4e5d", "\u5341"};
	private final ChineseCalendar lunar = new ChineseCalendar();

	public LunarCalendar(Calendar cal) {
		lunar.setTimeInMillis(cal.getTimeInMillis());
	}

	public String toString() {
		// ICU's YEAR counts from 1 within the 60-year cycle, so subtracting one gives 0 to 59.
		// year % 10 and year % 12 then index STEMS and BRANCHES; cycle year 1 picks the first of
		// each.
		int year = lunar.get(ChineseCalendar.YEAR) - 1;
		StringBuffer sb = new StringBuffer();
		sb.append(STEMS.charAt(year % 10)).append(BRANCHES.charAt(year % 12)).append('\u5e74');
		if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1)
			sb.append('\u95f0');
		// ICU's MONTH is zero-based, so 0 picks the first name.
		sb.append(MONTHS[lunar.get(ChineseCalendar.MONTH)]).append('\u6708');
		int day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
		// Days 1 to 10 take a prefix plus DIGITS[day], and 11 to 19 take the ten sign plus
		// DIGITS[day - 10]. Day 20 and day 30 are fixed texts, and 21 to 29 take a prefix plus
		// DIGITS[day - 20], so day 23 uses DIGITS[3].
		if (day <= 10)
			sb.append('\u521d').append(DIGITS[day]);
		else if (day < 20)
			sb.append('\u5341').append(DIGITS[day - 10]);
		else if (day == 20)
			sb.append("\u4e8c\u5341");
		else if (day < 30)
			sb.append('\u5eff').append(DIGITS[day - 20]);
		else
			sb.append("\u4e09\u5341");
		return sb.toString();
	}
}
