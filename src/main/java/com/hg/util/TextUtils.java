package com.hg.util;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextUtils {
  public static String charset = "UTF-8";
  private static char[] symbolChars = new char[] {'a', 'A', '\u2160', '\u2170', '\u2460', '\u2474', '\u2776', '\u3220'};
  private static final String[] heavenlyStems = new String[] {  // 10 Heavenly Stems (天干)
    "\u7532", "\u4e59", "\u4e19", "\u4e01", "\u620a", "\u5df1", "\u5e9a", "\u8f9b", "\u58ec", "\u7678"
  };
  private static final String[] earthlyBranches = new String[] { // 12 Earthly Branches (地支)
    "\u5b50", "\u4e11", "\u5bc5", "\u536f", "\u8fb0", "\u5df3", "\u5348", "\u672a", "\u7533", "\u9149", "\u620c", "\u4ea5"
  };
  private static volatile SecureRandom secureRandom = null;
  private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
  private static byte[] base64DecodeTable = new byte[256];
  public static final char NEGATIVE_CIRCLED_ONE = '\u2776';
  public static final char UNCHECKED_BOX = '\u2610';
  public static final char CHECKED_BOX = '\u2611';
  static {
    // 0xff marks bytes outside the alphabet. '=' stays unmapped, since it is only padding at index
    // 64 of base64Alphabet.
    for (int i=0; i<256; i++) base64DecodeTable[i] = (byte) 0xff;
    for (int i=0x41; i<=0x5a; i++) base64DecodeTable[i] = (byte) (i - 0x41);
    for (int i=0x61; i<=0x7a; i++) base64DecodeTable[i] = (byte) (26 + (i - 0x61));
    for (int i=0x30; i<=0x39; i++) base64DecodeTable[i] = (byte) (52 + (i - 0x30));

    // a few more chars used by the encode/decode algorithm
    base64DecodeTable[0x2b] = 0x3e; // '+'
    base64DecodeTable[0x2f] = 0x3f; // '/'
  }
  private static final char[] base32Alphabet = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();
  /**
   * Indexed by character value, so characters at or above 128 must be rejected before lookup.
   */
  private static final byte[] base32DecodeTable = new byte[128];
  static {
    for (int i=0; i<base32DecodeTable.length; i++) base32DecodeTable[i] = (byte) 0xff;
    for (int i=0; i<base32Alphabet.length; i++) {
      base32DecodeTable[base32Alphabet[i]] = (byte) i;
      if (i < 10+14)
        base32DecodeTable[Character.toLowerCase(base32Alphabet[i])] = (byte) i;
    }
  }
  public static String replace(String s, String what, String with) {
    return replaceAllFrom(s, new String[] {what}, new String[] {with}, 0);
  }  
  public static String replaceFrom(String s, String what, String with, int startPosition) {
    return replaceAllFrom(s, new String[] {what}, new String[] {with}, startPosition);
  }
  public static String replaceAll(String s, String[] what, String[] with) {
    return replaceAllFrom(s, what, with, 0);
  }
  /**
   * Text before startPosition is copied unchanged, because segmentStartedAt starts at 0. At each
   * position the earliest entry in what wins, and replaced text is never scanned again because i
   * jumps past the match.
   */
  public static String replaceAllFrom(String s, String[] what, String[] with, int startPosition) {
    StringBuffer sb = new StringBuffer();
    int segmentStartedAt = 0;
    int i = startPosition;
    // walks the string character by character, replacing the first search string that matches at each position
    while (i < s.length()) {
      boolean foundHit = false;
      for (int j=0; j<what.length; j++)
        if (i + what[j].length() <= s.length() && s.substring(i, i+what[j].length()).equals(what[j])) {
          sb.append(s.substring(segmentStartedAt, i)).append(with[j]);
          segmentStartedAt = i + what[j].length();
          i += what[j].length();
          foundHit = true;
          break;
        }
      if (!foundHit) i++;
    }
    if (segmentStartedAt < s.length())
      sb.append(s.substring(segmentStartedAt));
    return sb.toString();
  }
  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }
  public static boolean isNotBlank(String s) {
    return !isBlank(s);
  }
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }
  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }
  public static String repeat(String s, int n) {
    StringBuffer sb = new StringBuffer();
    // n of zero or less yields "".
    for (int i=0; i<n; i++)
      sb.append(s);
    return sb.toString();
  }
  public static String leftPad(String s, int length, String padWith) {
    if (s.length() < length)
      return new StringBuffer().append(repeat(padWith, (length - s.length())/padWith.length())).append(s).toString();
    else
      return s.substring(s.length() - length, s.length());
  }
  public static String rightPad(String s, int length, String padWith) {
    if (s.length() < length)
      return new StringBuffer().append(s).append(repeat(padWith, (length - s.length())/padWith.length())).toString();
    else
      return s.substring(0, length);
  }
  public static String trimLeading(String s) {
    int p;
    int n = s.length();
    // Any character up to ' ' counts as whitespace, control characters included, as with
    // String.trim.
    for (p=0; p<n && s.charAt(p) <= ' '; p++);
    if (p > 0)
      return s.substring(p);
    else
      return s;
  }
  public static String trimTrailing(String s) {
    int n = s.length();
    while (n > 0 && s.charAt(n - 1) <= ' ') n--;
    if (n < s.length())
      return s.substring(0, n);
    else
      return s;
  }
  /**
   * Consecutive separators yield empty strings, but a trailing separator adds no final empty
   * segment. "a,,b," split by "," gives ["a", "", "b"]. An empty s gives an empty array.
   */
  public static String[] split(String s, String splitBy) {
    // splits on the literal string (no regular expression)
    ArrayList a = new ArrayList();
    int i=0;
    int segmentStartedAt = 0;
    while (i + splitBy.length() <= s.length()) {
      if (s.substring(i, i + splitBy.length()).equals(splitBy)) {
        a.add(s.substring(segmentStartedAt, i));
        segmentStartedAt = i + splitBy.length() - 1 + 1;
        i = segmentStartedAt;
      } else
        i++;
    }
    if (segmentStartedAt < s.length())
      a.add(s.substring(segmentStartedAt));
    String[] asegm = new String[a.size()];
    for (i=0; i<asegm.length; i++) {
      asegm[i] = (String) a.get(i);
    }
    return asegm;
  }
  /*
  split a string into chunks of the given size
  */
  public static String[] chunk(String s, int chunkSize) {
    // This guards against division by zero. Ten characters at size 4 give three chunks of 4, 4 and
    // 2.
    if (chunkSize <= 0) chunkSize = 1;
    String[] ar = new String[(int) Math.ceil(1d * s.length()/chunkSize)];
    for (int i=0; i<ar.length; i++) {
      ar[i] = s.substring(i * chunkSize, Math.min(s.length(), (i+1) * chunkSize));
    }
    return ar;
  }
  /**
   * Every '\r' is dropped, so CRLF and LF input split alike. Inner empty lines are kept and
   * trailing ones removed: "a\n\nb\n\n" gives ["a", "", "b"].
   */
  public static String[] splitLines(String s) {
    List lines = new ArrayList();
    StringBuffer line = new StringBuffer();
    for (int i=0; i<s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\n') {
        lines.add(line.toString());
        line.setLength(0);
      } else if (ch != '\r')
        line.append(ch);
    }
    if (line.length() > 0)
      lines.add(line.toString());
    int cut = 0;
    // figure out how much to cut off at the end
    for (int i=lines.size()-1; i>=0; i--)
      if (((String) lines.get(i)).length() > 0) {
        cut = i + 1;
        break;
      }
    String[] ret = new String[cut];
    for (int i=0; i<cut; i++)
      ret[i] = (String) lines.get(i);
    return ret;
  }
  /**
   * A null array is ignored, but null elements throw.
   */
  public static void trimAll(String[] as) {
    if (as != null) {
      for (int i=0; i<as.length; i++)
        as[i] = as[i].trim();
    }
  }

  public static String join(Object[] a) {
    return join(a, ",");
  }
  public static String join(Object[] a, String splitChar) {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<a.length; i++) {
      if (i > 0)
        sb.append(splitChar);
      // Null elements appear as "null".
      sb.append(a[i]);
    }
    return sb.toString();
  }
  /*
  converts an underscore-separated name to Pascal case, e.g. ORDER_ID => OrderId
  */
  public static String toPascalCase(String text) {
    String ret = "";
    // Expects no leading or doubled underscores, since an empty segment makes substring(0, 1)
    // throw.
    String[] ar = text.split("_");
    for (int i=0; i<ar.length; i++) {
      if (ar.length > 0) {
        ret = ret + ar[i].substring(0, 1).toUpperCase() + ar[i].substring(1).toUpperCase().toLowerCase();
      }
    }
    return ret;
  }
  /**
  replaceDelimited(line, "@", map);
  e.g.,
  abc @x@ def
  x => 100
  => "abc 100 def"
  abc @yyy@ def
  yyy isn't found in map (or maps to null)
   => "abc @yyy@ def"  -- the function will not delete keys in these cases, it simply won't replace
  */
  public static String replaceDelimited(String text, String delimiter, HashMap replacements) {
    if (text.indexOf(delimiter) >= 0) {
      // String.split takes the delimiter as a regular expression. Odd-indexed segments are the
      // names between delimiter pairs, so "abc @x@ def" splits into "abc ", "x" and " def".
      String[] a = text.split(delimiter);
      StringBuffer s = new StringBuffer();
      for (int i=0; i<a.length; i++) {
        if (i % 2 == 1) {
          // odd segments lie between delimiters
          if (replacements.get(a[i]) != null)
            s.append(replacements.get(a[i]));
          else
              s.append(delimiter).append(a[i]).append(delimiter);
        } else
          s.append(a[i]);
      }
      return s.toString();
    } else
      return text;
  }
  /**
   * parses a duration like 3D, 5H, 10M, 30S or a plain number into seconds; returns 0 if it cannot be parsed
   */
  public static long parseDuration(String s) {
    // s must not be null. This call sits outside the try, so null throws instead of returning 0.
    // "M" means minutes, so "90M" gives 5400.
    String s2 = s.toUpperCase();
    try {
      if (s2.endsWith("D"))
        return Long.parseLong(s2.substring(0, s2.length() - 1)) * 24 * 60 * 60;
      else if (s2.endsWith("H"))
        return Long.parseLong(s2.substring(0, s2.length() - 1)) * 60 * 60;
      else if (s2.endsWith("M"))
        return Long.parseLong(s2.substring(0, s2.length() - 1)) * 60;
      else if (s2.endsWith("S"))
        return Long.parseLong(s2.substring(0, s2.length() - 1));
      else
        return Long.parseLong(s2);
    } catch (Exception e) {
      return 0l;
    }
  }
  /**
   * "-v -o out.txt" gives {v="", o="out.txt"}. Arguments not following a flag are ignored. A value
   * starting with '-' is read as the next flag, and a repeated flag keeps its last value.
   */
  public static HashMap parseArgs(String[] args) {
    HashMap m = new HashMap();
    for (int i=0; i<args.length; i++) {
      if (args[i].startsWith("-")) {
        if (i+1 < args.length && !args[i+1].startsWith("-")) {
          m.put(args[i].substring(1), args[i+1]);
          i++;
        } else
          m.put(args[i].substring(1), "");
      }
    }
    return m;
  }
  /*
  SQL LIKE style matching: % matches any run of characters, _ matches a single character
  */
  public static boolean matchesPattern(String s, String pattern) {
    // Without '%', lengths must match and '_' stands for exactly one character.
    if (pattern.indexOf('%') < 0) {
      if (s.length() != pattern.length())
        return false;
      else
        return matchesChars(s, pattern);
    }
    String strPattern = pattern;
    if (strPattern.length() > 0 && strPattern.charAt(0) != '%') {
      String header = strPattern.substring(0, strPattern.indexOf('%'));
      strPattern = strPattern.substring(strPattern.indexOf('%') + 1);
      if (s.length() < header.length())
        return false;
      if (!matchesChars(s.substring(0, header.length()), header))
        return false;
      s = s.substring(header.length());
    }
    // At this point the header and its '%' are already removed. The trailer after the last '%'
    // must match the end of s. For "abcdef" and "a%c%f", the header "a" and trailer "f" are
    // checked, and only "c" is left to search in "bcde".
    if (strPattern.length() > 0 && strPattern.charAt(strPattern.length() - 1) != '%') {
      String trailer = strPattern.substring(strPattern.lastIndexOf('%') + 1);
      strPattern = strPattern.substring(0, strPattern.lastIndexOf('%'));
      if (s.length() < trailer.length())
        return false;
      if (!matchesChars(s.substring(s.length() - trailer.length()), trailer))
        return false;
      s = s.substring(0, s.length() - trailer.length());
    }
    // The middle parts must occur in pattern order, each one searched after the end of the
    // previous match.
    String[] parts = strPattern.split(String.valueOf('%'));
    int searchPos = 0;
    for (int i=0; i<parts.length; i++)
      if (parts[i].length() > 0) {
        if (parts[i].indexOf('_') >= 0) {
          ArrayList a1 = new ArrayList();
          StringBuffer plaintext = new StringBuffer();
          for (int j=0; j<parts[i].length(); j++) {
            if (parts[i].charAt(j) != '_')
              plaintext.append(parts[i].charAt(j));
            else {
              if (plaintext.length() > 0) {
                a1.add(plaintext.toString());
                plaintext.setLength(0);
              }
              a1.add(null);
            }
          }
          if (plaintext.length() > 0)
            a1.add(plaintext.toString());
          for (int ii=0; ii<a1.size(); ii++) {
            if (a1.get(ii) != null) {
              int idx = s.indexOf((String) a1.get(ii), searchPos);
              if (idx >= 0)
                searchPos = idx + ((String) a1.get(ii)).length();
              else
                return false;
            } else {
              searchPos++;
            }
          }
        } else {
          int idx = s.indexOf(parts[i], searchPos);
          if (idx >= 0)
            searchPos = idx + parts[i].length();
          else
            return false;
        }
      }
    return true;
  }
  /**
   * Only b, the pattern side, may hold the '_' wildcard.
   */
  private static boolean matchesChars(String a, String b) {
    if (a.equals(b))
      return true;
    if (a.length() == b.length()) {
      for (int i=0; i<a.length(); i++)
        if (b.charAt(i) != '_' && a.charAt(i) != b.charAt(i))
          return false;
    } else
      return false;
    return true;
  }
  /**
   * for example: "abc #xxx# xyz" -- replaces #xxx# with values.get("xxx")
   * @param s   string to replace placeholders in; placeholders are removed when values is null
   * @param values   placeholder values by key
   */
  public static String replacePlaceholders(String s, Map values) {
    // A lone trailing '#' is dropped and the rest kept, so "a#b" gives "ab". "##" collapses to
    // nothing. Keys are trimmed, so "# x #" looks up "x".
    if (s.length() > 0 && s.indexOf("#") >= 0) {
      String placeholder = "#";
      String red = s;
      StringBuffer result = new StringBuffer();
      int i = red.indexOf(placeholder);
      if (i >= 0) {
        while (i >= 0) {
          if (i > 0)
            // append prefix
            result.append(red.substring(0, i));
          red = red.substring(i + 1);
          int j = red.indexOf(placeholder);
          if (j > 0) {
            String key = red.substring(0, j).trim();
            if (key.length() > 0 && values != null)
              result.append(values.get(key));
            red = red.substring(j + 1);
          } else if (j == 0)
            red = red.substring(1);
          i = red.indexOf(placeholder);
        }
      }
      result.append(red);
      return result.toString();
    } else
      return s;
  }
  /**
   * A line not ending in sentence punctuation runs on into the next with no separator. Each
   * paragraph, the first included, begins with a newline and four spaces, and blank lines do not
   * break paragraphs.
   */
  public static String formatParagraphs(String t) {
    char[] endSentence = new char[] {'.', '\u3002', '!', '\uFF01'};
    StringBuffer res = new StringBuffer();
    String[] ar = t.split("\n");
    boolean doMark = true;
    for (int i=0; i<ar.length; i++) {
      ar[i] = ar[i].trim();
      // skips blank lines
      if (ar[i].length() > 0) {
        char lastCh = ar[i].charAt(ar[i].length() - 1);
        if (doMark)
          res.append("\n    ").append(ar[i]);
        else
          res.append(ar[i]);
        doMark = false;
        for (int j=0; j<endSentence.length; j++)
          if (endSentence[j] == lastCh) {
            doMark = true;
            break;
          }
      }
    }
    return res.toString();
  }
  /**
   * converts an integer to a numeral in the style given by the symbol character
   */
  public static String toNumeral(char symbol, int n) {
    for (int i=0; i<symbolChars.length; i++)
      if (symbol == symbolChars[i])
        return String.valueOf((char) (symbolChars[i] + n - 1));  // number 1 maps to the char itself
    String ret = String.valueOf(n);
    if (symbol == '\u4E00')
      ret = toChineseNumber(ret);
    else if (symbol == '\u58F9')
      ret = toChineseMoneyUpper(ret);
    else if (symbol == '\u7532')
      ret = heavenlyStems[Math.abs(n - 1) % heavenlyStems.length];
    else if (symbol == '\u5B50')
      ret = earthlyBranches[Math.abs(n - 1) % earthlyBranches.length];
    return ret;
  }
  public static String formatValue(String value, String format) {
  	// Each comma-separated item is formatted on its own, so "1,234" is treated as the two values
  	// "1" and "234".
  	if (value.indexOf(',') >= 0) {
  		String[] ar = value.split(",");
  		StringBuffer ret = new StringBuffer();
  		for (int i=0; i<ar.length; i++) {
  			if (ret.length() > 0) ret.append(",");
  			ret.append(applyFormat(ar[i], format));
  		}
  		return ret.toString();
  	} else {
  		return applyFormat(value, format);
  	}
  }
  private static String applyFormat(String value, String format) {
  	// A failing conversion returns the input unchanged, because value is reassigned only after a
  	// conversion succeeds.
  	try {
  		if (format.startsWith("d:") || format.equals("cd") || format.equals("cld")) {
  			Date dt = NumberUtil.toDate((Object) value, (Date) null);
  			if (dt == null)
  				return value;
  			if (format.startsWith("d:")) {
  				// A new SimpleDateFormat is built on each call because instances are not
  				// thread-safe.
  				SimpleDateFormat sdf = new SimpleDateFormat(format.substring(2));
  				value = sdf.format(dt);
  			} else if (format.equals("cd")) {
  				Calendar cal = Calendar.getInstance();
  				cal.setTime(dt);
					String[] numerals = new String[] {"\u25CB", "\u4E00", "\u4E8C", "\u4E09", "\u56DB", "\u4E94", "\u516D", "\u4E03", "\u516B", "\u4E5D"};
  				String s = String.valueOf(cal.get(Calendar.YEAR));
  				StringBuffer yearOut = new StringBuffer();
  				for (int i=0; i<s.length(); i++)
  					yearOut.append(numerals[s.charAt(i) - '0']);
  				yearOut.append('\u5E74');
  				// Calendar.MONTH is zero-based, hence the +1.
  				String monthOut = toChineseNumber(String.valueOf(cal.get(Calendar.MONTH) + 1));
  				if (monthOut.startsWith("\u4E00\u5341"))
  					monthOut = monthOut.substring(1);
  				yearOut.append(monthOut).append('\u6708');
  				String dayOut = toChineseNumber(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
  				if (dayOut.startsWith("\u4E00\u5341"))
  					dayOut = dayOut.substring(1);
  				yearOut.append(dayOut).append('\u65E5');
  				value = yearOut.toString();
  			} else {
  				Calendar cal = Calendar.getInstance();
  				cal.setTime(dt);
          value = new LunarCalendar(cal).toString();
  			}
  		} else if (format.startsWith("n_") || format.startsWith("c_") || format.startsWith("p_")) {
				// Double.MIN_VALUE is the smallest positive double, not the most negative, so
				// negative inputs still pass this check.
				if (NumberUtil.toDouble(value, Double.MIN_VALUE) != Double.MIN_VALUE) {
					if (format.startsWith("n_"))
						value = NumberFormat.getNumberInstance(parseLocale(format.substring(2))).format(NumberUtil.toDouble(value));
					else if (format.startsWith("c_"))
						value = NumberFormat.getCurrencyInstance(parseLocale(format.substring(2))).format(NumberUtil.toDouble(value));
					else if (format.startsWith("p_"))
						value = NumberFormat.getPercentInstance(parseLocale(format.substring(2))).format(NumberUtil.toDouble(value));
				}
			} else if (format.equals("n") || format.equals("c") || format.equals("p") || format.startsWith("n:")) {
        if (NumberUtil.toDouble(value, Double.MIN_VALUE) != Double.MIN_VALUE) {
        	if (format.equals("n"))
        		value = NumberFormat.getNumberInstance(getLocale()).format(NumberUtil.toDouble(value));
        	else if (format.equals("c"))
        		value = NumberFormat.getCurrencyInstance(getLocale()).format(NumberUtil.toDouble(value));
        	else if (format.equals("p"))
        		value = NumberFormat.getPercentInstance(getLocale()).format(NumberUtil.toDouble(value));
        	else if (format.startsWith("n:"))
        		value = new DecimalFormat(format.substring(2)).format(NumberUtil.toDouble(value));
        }
  		} else if (format.equals("u"))
  			value = value.toUpperCase();
  		else if (format.equals("l"))
  			value = value.toLowerCase();
  		else if (format.equals("t"))
  			value = value.trim();
  		else if (format.equals("cn"))
        // chinese number
        value = toChineseNumber(value);
      else if (format.equals("cbn"))
        // chinese financial (capital) numerals
        value = toChineseMoneyUpper(value);
      else if (format.equals("rmb"))
        value = toChineseYuan(value);
      else if (format.equals("\u7E41"))
        value = convert(value);
      else if (format.equals("\u7B80"))
        value = translateChars(value);
      else if (format.equals("\u5168"))
        value = WidthConverter.toFullWidth(value);
      else if (format.equals("\u534A"))
        value = WidthConverter.toHalfWidth(value);
      else if (format.startsWith("dict:"))
        value = lookupValue(format.substring("dict:".length()), value);
      else if (format.startsWith("map:"))
        value = lookupValue(format.substring("map:".length()), value);
  	} catch (Exception ex) {
  		// formatting did not work; silently ignore
  	}
  	return value;
  }
}
