/*
 * Formats dates with three shared pattern fields and parses text by picking a pattern from the
 * text's length. Parsing never throws for unparsable text, because parseOrDefault substitutes a
 * default value or the current time. The pattern fields are public, static and mutable, so
 * changing one changes every later formatDate, formatTime or formatDateTime call.
 */
package com.hg.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
     public static String datePattern = "yyyy-MM-dd";
     public static String timePattern = "HH:mm:ss";
     public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";

     /**
      * A new SimpleDateFormat is built on every call, in the default locale and time zone, so no
      * formatter instance is shared between calls.
      */
     public static String format2(Date date, String aMask) {
          return new SimpleDateFormat(aMask).format(date);
     }

     public static String formatDate(Date aDate) {
          return format2(aDate, datePattern);
     }

     public static String formatTime(Date aDate) {
          return format2(aDate, timePattern);
     }

     public static String formatDateTime(Date aDate) {
          return format2(aDate, dateTimePattern);
     }

     public static Date parse2(String s) {
         return parseFlexible(s, (Date) null);
     }

     public static Date parseWithPattern(String s, String pattern) {
    	 return parseOrDefault(s, pattern, null);
     }

     public static Date parseFlexible(String s, Date defaultValue) {
    	 String pattern;
    	 // s must be non-null because its length is read outside any try. Length 8 splits on a
    	 // colon: eight digits map to yyyyMMdd, while 12:30:45 maps to HH:mm:ss. Lengths 9 to 12,
    	 // 14, 15, 17, 18 and over 19 all fall to yyyy-MM-dd.
    	 int n = s.length();
    	 if (n == 4) {
    		 pattern = "yyyy";
    	 }
         else if (n == 5) {
        	 pattern = "HH:mm";
         }
    	 else if (n == 6) {
    		 pattern = "yyyyMM";
    	 }
    	 else if (n == 7) {
    		 pattern = "yyyy-MM";
    	 }
    	 else if (n == 8 && s.indexOf(':') < 0) {
    		 pattern = "yyyyMMdd";
    	 }
         else if (n == 8) {
        	 pattern = "HH:mm:ss";
         }
         else if (n == 13) {
        	 pattern = "yyyy-MM-dd HH";
         }
         else if (n == 16) {
        	 pattern = "yyyy-MM-dd HH:mm";
         }
    	 else if (n == 19) {
    		 pattern = "yyyy-MM-dd HH:mm:ss";
    	 }
    	 else {
    		 pattern = "yyyy-MM-dd";
    	 }
    	 return parseOrDefault(s, pattern, defaultValue);
     }

     public static Date parseOrDefault(String s, String pattern, Date defaultValue) {
         try {
        	SimpleDateFormat df = new SimpleDateFormat(pattern);
            return df.parse(s);
         } catch (Exception e) {
        	 // Any failure, including null text or pattern, returns the default, or the current
        	 // time when the default is null, so a caller cannot tell a failed parse from a real
        	 // one.
        	 return (defaultValue != null) ? defaultValue : new Date();
         }
     }

     public static String getCurrentDate() {
    	 return formatDate(new Date());
     }

     public static String getCurrentTime() {
    	 return formatTime(new Date());
     }

     public static String getCurrentDateTime() {
    	 return formatDateTime(new Date());
     }

     /**
      * The result is date1 minus date2 in milliseconds and is positive when date1 is later; two
      * dates one minute apart give 60000.
      */
     public static long diffMillis(Date date1, Date date2) {
    	 Calendar cal1 = Calendar.getInstance();
    	 cal1.setTime(date1);
    	 long time1 = cal1.getTimeInMillis();
    	 cal1.setTime(date2);
    	 long time2 = cal1.getTimeInMillis();
    	 return time1 - time2;
     }

     /**
      * Both texts go through parse2, so text that cannot be parsed counts as the current moment.
      */
     public static long diffMillisOfStrings(String dateText1, String dateText2) {
    	 Date date1 = DateUtil.parse2(dateText1);
    	 Date date2 = DateUtil.parse2(dateText2);
    	 return diffMillis(date1, date2);
     }

     /**
      * Day and month names are English and the zone is GMT whatever the default locale, which
      * gives the form used in HTTP date headers.
      */
     public static String formatHttpDate(Date d) {
    	 DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
         format.setTimeZone(TimeZone.getTimeZone("GMT"));
         return format.format(d);
     }
}
