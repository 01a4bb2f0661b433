package com.hg.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Lenient conversion of values that are often stored as text: null, "" and text that is no
 * number give the default (0 unless one is given).
 */
public class NumberUtil {
	public static int parseInt(Object value) {
		return parseInt(value, 0);
	}

	/** "10.5" gives 10. */
	public static int parseInt(Object value, int def) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		String s = toText(value).trim();
		if (s.length() == 0)
			return def;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static double parseDouble(Object value) {
		return parseDouble(value, 0);
	}

	public static double parseDouble(Object value, double def) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		String s = toText(value).trim();
		if (s.length() == 0)
			return def;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean parseBoolean(Object value) {
		return parseBoolean(value, false);
	}

	/** "true", "yes", "on" and "1" are true, "false", "no", "off" and "0" false. */
	public static boolean parseBoolean(Object value, boolean def) {
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		String s = toText(value).trim().toLowerCase();
		if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1"))
			return true;
		if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0"))
			return false;
		return def;
	}

	/** "" for null, else the value's text. */
	public static String toText(Object value) {
		return value == null ? "" : value.toString();
	}

	/** A Date, a number of milliseconds or a date text; def if none of these. */
	public static Date toDate(Object value, Date def) {
		if (value instanceof Date)
			return (Date) value;
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		String s = toText(value).trim();
		if (s.length() == 0)
			return def;
		Date d = parseDate(s);
		return d != null ? d : def;
	}

	/** The date that the text gives, by DateUtil's patterns; null if it gives none. */
	private static Date parseDate(String text) {
		Date failed = new Date(Long.MIN_VALUE);
		Date d = DateUtil.parseFlexible(text, failed);
		return d == failed ? null : d;
	}

	/** Text back to a value of a java.sql.Types type; text that does not fit stays text. */
	public static Object parseValue(String text, int sqlType) {
		if (text == null)
			return null;
		try {
			switch (sqlType) {
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return Integer.valueOf(text.trim());
			case Types.BIGINT:
				return Long.valueOf(text.trim());
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return Double.valueOf(text.trim());
			case Types.DECIMAL:
			case Types.NUMERIC:
				return new BigDecimal(text.trim());
			case Types.BOOLEAN:
			case Types.BIT:
				return Boolean.valueOf(parseBoolean(text));
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				Date d = parseDate(text.trim());
				return d != null ? new Timestamp(d.getTime()) : (Object) text;
			default:
				return text;
			}
		} catch (NumberFormatException e) {
			return text;
		}
	}
}
