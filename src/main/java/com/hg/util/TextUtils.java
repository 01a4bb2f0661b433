/*
 * Static helpers for strings: search and replace, splitting and padding, LIKE-style matching,
 * placeholder substitution, value formatting with Chinese numeral output, random ids, Base64 and
 * Base32 coding, SQL quoting, CSV reading and writing, HTML escaping and size parsing. The only
 * shared state is the SecureRandom, created on first use, and the Base64 and Base32 lookup tables,
 * which the static initializers fill when the class loads. formatValue sends each value through
 * applyFormat, which picks a converter by format code: the Chinese numeral writers, locale number
 * formats, or lookupValue with its isNumeric, inRange and inList checks. The id generators draw
 * 128 random bits from randomLongPair and encode them with base32Encode; isBase32Id, md5 and
 * parseTimestamp depend on that encoding. No method needs another to be called first.
 */
package com.hg.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so callers use the class name and an instance carries no state.
 */
public class TextUtils {
  public static String charset = "UTF-8";
  /**
   * Each entry is the first code point of a consecutive run; toNumeral adds n - 1 to it, so with
   * 'a' and n = 3 the result is 'c'.
   */
  private static char[] symbolChars = new char[] {'a', 'A', '\u2160', '\u2170', '\u2460', '\u2474', '\u2776', '\u3220'};
  /**
   * toNumeral cycles through it with index |n - 1| mod 10, so n = 1 and n = 11 both give the first
   * entry.
   */
  private static final String[] heavenlyStems = new String[] {  // 10 Heavenly Stems (天干)
    "\u7532", "\u4e59", "\u4e19", "\u4e01", "\u620a", "\u5df1", "\u5e9a", "\u8f9b", "\u58ec", "\u7678"
  };
  /**
   * toNumeral cycles through it with index |n - 1| mod 12.
   */
  private static final String[] earthlyBranches = new String[] { // 12 Earthly Branches (地支)
    "\u5b50", "\u4e11", "\u5bc5", "\u536f", "\u8fb0", "\u5df3", "\u5348", "\u672a", "\u7533", "\u9149", "\u620c", "\u4ea5"
  };
  /**
   * Created on the first call to getSecureRandom and then reused by randomString and
   * randomLongPair; volatile makes the stored instance visible to other threads.
   */
  private static volatile SecureRandom secureRandom = null;
  /**
   * 64 coding characters, plus the padding character at index 64, which encodeBase64 picks when a
   * three-byte group is short.
   */
  private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
  /**
   * Maps a character code below 256 to its 6-bit value; 0xff, read back as -1, marks characters
   * that decodeBase64 skips, such as padding and whitespace.
   */
  private static byte[] base64DecodeTable = new byte[256];
  /**
   * Same code point as one of the run starts in symbolChars, so toNumeral(NEGATIVE_CIRCLED_ONE, n)
   * selects that run.
   */
  public static final char NEGATIVE_CIRCLED_ONE = '\u2776';
  /**
   * Same code point as ballotBox further down.
   */
  public static final char UNCHECKED_BOX = '\u2610';
  public static final char CHECKED_BOX = '\u2611';
  static {
    // Every entry starts as the invalid marker, so only the ranges set below decode.
    for (int i=0; i<256; i++) base64DecodeTable[i] = (byte) 0xff;
    // A to Z map to 0 to 25; the lowercase range continues at 26 and the digits at 52.
    for (int i=0x41; i<=0x5a; i++) base64DecodeTable[i] = (byte) (i - 0x41);
    for (int i=0x61; i<=0x7a; i++) base64DecodeTable[i] = (byte) (26 + (i - 0x61));
    for (int i=0x30; i<=0x39; i++) base64DecodeTable[i] = (byte) (52 + (i - 0x30));

    // a few more chars used by the encode/decode algorithm
    base64DecodeTable[0x2b] = 0x3e; // '+'
    base64DecodeTable[0x2f] = 0x3f; // '/'
  }
  /**
   * Lowercase letters, then the digits 2 to 7. base32Encode, base32Decode and isBase32Char all
   * rely on this order, so changing it alters every id encoded with it.
   */
  private static final char[] base32Alphabet = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();
  /**
   * Indexed by character code with 128 entries, so base32Decode reports any non-ASCII character as
   * illegal through the bounds exception.
   */
  private static final byte[] base32DecodeTable = new byte[128];
  static {
    // Every code starts invalid, and each alphabet character then maps to its index; uppercase
    // letters stay invalid.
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
  /**
   * Text before startPosition is copied unchanged.
   */
  public static String replaceFrom(String s, String what, String with, int startPosition) {
    return replaceAllFrom(s, new String[] {what}, new String[] {with}, startPosition);
  }
  public static String replaceAll(String s, String[] what, String[] with) {
    return replaceAllFrom(s, what, with, 0);
  }
  /**
   * Scans s once from startPosition. At each index the first entry of what that matches, in array
   * order, wins: its counterpart in with is emitted and scanning resumes after the match, so
   * replacement text is never scanned again. what and with must have the same length. Example: s =
   * "aXaX", what {"X"}, with {"Y"} and startPosition 2 give "aXaY".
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
          // Flushes the untouched text since the last hit, then the replacement.
          sb.append(s.substring(segmentStartedAt, i)).append(with[j]);
          segmentStartedAt = i + what[j].length();
          i += what[j].length();
          foundHit = true;
          break;
        }
      if (!foundHit) i++;
    }
    // Copies the tail after the last hit; with no hits this is the whole string.
    if (segmentStartedAt < s.length())
      sb.append(s.substring(segmentStartedAt));
    return sb.toString();
  }
  /**
   * Whitespace-only text counts as blank, because trim removes every character whose code is at
   * most the space.
   */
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
  /**
   * Returns an empty string when n is zero or negative.
   */
  public static String repeat(String s, int n) {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<n; i++)
      sb.append(s);
    return sb.toString();
  }
  /**
   * Pads with whole copies of padWith only, so the result can be shorter than length: ("7", 3,
   * "0") gives "007", but ("x", 4, "ab") adds (4 - 1) / 2 = 1 copy and gives "abx". A string at
   * least as long as length is cut to its last length characters, so "12345" with length 3 gives
   * "345".
   */
  public static String leftPad(String s, int length, String padWith) {
    if (s.length() < length)
      return new StringBuffer().append(repeat(padWith, (length - s.length())/padWith.length())).append(s).toString();
    else
      return s.substring(s.length() - length, s.length());
  }
  /**
   * Uses the same whole-copy padding on the right; a string at least as long as length keeps its
   * first length characters.
   */
  public static String rightPad(String s, int length, String padWith) {
    if (s.length() < length)
      return new StringBuffer().append(s).append(repeat(padWith, (length - s.length())/padWith.length())).toString();
    else
      return s.substring(0, length);
  }
  /**
   * Drops every leading character whose code is at most the space, control characters included;
   * returns s itself when nothing is removed.
   */
  public static String trimLeading(String s) {
    int p;
    int n = s.length();
    for (p=0; p<n && s.charAt(p) <= ' '; p++);
    if (p > 0)
      return s.substring(p);
    else
      return s;
  }
  /**
   * Does the same as trimLeading at the end of the string.
   */
  public static String trimTrailing(String s) {
    int n = s.length();
    while (n > 0 && s.charAt(n - 1) <= ' ') n--;
    if (n < s.length())
      return s.substring(0, n);
    else
      return s;
  }
  /**
   * Empty segments between adjacent separators are kept, but a trailing empty segment is not:
   * "a,,b" gives ["a", "", "b"], "a," gives ["a"], and "" gives an empty array.
   */
  public static String[] split(String s, String splitBy) {
    // splits on the literal string (no regular expression)
    ArrayList a = new ArrayList();
    int i=0;
    int segmentStartedAt = 0;
    while (i + splitBy.length() <= s.length()) {
      if (s.substring(i, i + splitBy.length()).equals(splitBy)) {
        a.add(s.substring(segmentStartedAt, i));
        // Resumes right after the separator, so matches never overlap.
        segmentStartedAt = i + splitBy.length() - 1 + 1;
        i = segmentStartedAt;
      } else
        i++;
    }
    // Only a non-empty tail becomes a segment, which is why a trailing separator adds nothing.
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
    // A size of zero or less falls back to one character per chunk.
    if (chunkSize <= 0) chunkSize = 1;
    // The chunk count rounds up: "abcde" with size 2 gives the 3 chunks "ab", "cd" and "e"; an
    // empty string gives none.
    String[] ar = new String[(int) Math.ceil(1d * s.length()/chunkSize)];
    for (int i=0; i<ar.length; i++) {
      ar[i] = s.substring(i * chunkSize, Math.min(s.length(), (i+1) * chunkSize));
    }
    return ar;
  }
  /**
   * Splits on LF and drops every CR, so LF and CRLF endings give the same lines. Blank lines
   * inside the text are kept, but blank lines at the end are cut: "a\r\nb\n\n" gives ["a", "b"].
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
    // Ends up one past the last non-empty line, or zero when every line is empty.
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
   * Trims in place. A null array is ignored; a null element throws NullPointerException.
   */
  public static void trimAll(String[] as) {
    if (as != null) {
      for (int i=0; i<as.length; i++)
        as[i] = as[i].trim();
    }
  }

  /**
   * Joins with commas.
   */
  public static String join(Object[] a) {
    return join(a, ",");
  }
  /**
   * Null elements are written as "null" by StringBuffer.append; an empty array gives an empty
   * string.
   */
  public static String join(Object[] a, String splitChar) {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<a.length; i++) {
      if (i > 0)
        sb.append(splitChar);
      sb.append(a[i]);
    }
    return sb.toString();
  }
  /*
  converts an underscore-separated name to Pascal case, e.g. ORDER_ID => OrderId
  */
  public static String toPascalCase(String text) {
    String ret = "";
    // String.split drops trailing empty segments, so "ORDER_" yields only "ORDER".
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
    // text.split reads the delimiter as a regular expression, so a delimiter with regex
    // metacharacters must come escaped. Even indexes hold text outside the delimiters and odd
    // indexes hold the keys. split drops trailing empty strings, so "@x@" yields ["", "x"].
    if (text.indexOf(delimiter) >= 0) {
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
    // Upper-casing makes the unit letters case-insensitive. This line runs before the try, so a
    // null s throws NullPointerException rather than returning 0.
    String s2 = s.toUpperCase();
    try {
      // "3d" gives 3 * 24 * 60 * 60 = 259200 seconds.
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
      // Any parse failure maps to 0, including an empty string or a unit letter with no digits.
      return 0l;
    }
  }
  /**
   * A token that starts with '-' becomes a key without its dash, and the next token is its value
   * unless it also starts with '-'. Tokens that follow no option are skipped, a negative number is
   * read as another option, and a repeated key keeps its last value. Example: {"-v", "-o",
   * "out.txt", "x"} gives v = "" and o = "out.txt".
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
    // Without '%' the pattern must match the whole string character by character, with '_'
    // standing for any one character.
    if (pattern.indexOf('%') < 0) {
      if (s.length() != pattern.length())
        return false;
      else
        return matchesChars(s, pattern);
    }
    String strPattern = pattern;
    // A literal head before the first '%' must match the start of s; it is then removed from both
    // the pattern and s.
    if (strPattern.length() > 0 && strPattern.charAt(0) != '%') {
      String header = strPattern.substring(0, strPattern.indexOf('%'));
      strPattern = strPattern.substring(strPattern.indexOf('%') + 1);
      if (s.length() < header.length())
        return false;
      if (!matchesChars(s.substring(0, header.length()), header))
        return false;
      s = s.substring(header.length());
    }
    // A literal tail after the last '%' must likewise match the end of s. Removing head and tail
    // before the middle search keeps them from overlapping: "a%a" against "a" fails, because after
    // the head only an empty string is left for the tail.
    if (strPattern.length() > 0 && strPattern.charAt(strPattern.length() - 1) != '%') {
      String trailer = strPattern.substring(strPattern.lastIndexOf('%') + 1);
      strPattern = strPattern.substring(0, Math.max(0, strPattern.lastIndexOf('%')));
      if (s.length() < trailer.length())
        return false;
      if (!matchesChars(s.substring(s.length() - trailer.length()), trailer))
        return false;
      s = s.substring(0, s.length() - trailer.length());
    }
    // Each middle part must occur after the previous one, in order and without overlap. The search
    // need not reach the end, because the tail is already anchored. Example: "ab%c_%e" against
    // "abXYcZde" matches head "ab" and tail "e", leaving "XYcZd", where "c_" is found at index 2,
    // so the result is true.
    String[] parts = strPattern.split(String.valueOf('%'));
    int searchPos = 0;
    for (int i=0; i<parts.length; i++)
      if (parts[i].length() > 0) {
        // A part with '_' needs a sliding window, because indexOf cannot treat '_' as a wildcard.
        if (parts[i].indexOf('_') >= 0) {
          int k = searchPos;
          while (k + parts[i].length() <= s.length() && !matchesChars(s.substring(k, k + parts[i].length()), parts[i]))
            k++;
          if (k + parts[i].length() > s.length())
            return false;
          searchPos = k + parts[i].length();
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
   * Compares equal-length strings position by position; only a '_' in b, the pattern side, acts as
   * a wildcard.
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
   * @param s   string to replace placeholders in; placeholders without a value are removed
   * @param values   placeholder values by key
   */
  public static String replacePlaceholders(String s, Map values) {
    // Scans pairs of '#'. Text before a '#' is copied, and the text up to the next '#' is trimmed
    // and used as the key. A key with no value, or an empty key, is dropped along with both '#'.
    // "##" is consumed as an empty pair, and a lone '#' with no partner is removed while the text
    // after it is kept, so "a#b" gives "ab".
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
          // Drops the opening '#'; red holds the unread rest.
          red = red.substring(i + 1);
          int j = red.indexOf(placeholder);
          if (j > 0) {
            String key = red.substring(0, j).trim();
            if (key.length() > 0 && values != null && values.get(key) != null)
              result.append(values.get(key));
            // Skips the key and its closing '#'.
            red = red.substring(j + 1);
          } else if (j == 0)
            red = red.substring(1);
          i = red.indexOf(placeholder);
        }
      }
      // Whatever follows the last placeholder is copied as is.
      result.append(red);
      return result.toString();
    } else
      return s;
  }
  /**
   * Trims each line, drops blank lines and joins the rest into paragraphs. A line starts a new
   * paragraph, prefixed by a newline and four spaces, when it is the first line or the previous
   * kept line ended with an endSentence character; any other line is appended with no separator.
   * Example: "Hello\nworld.\nNext" gives "\n    Helloworld.\n    Next".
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
    // A symbol from symbolChars shifts by n - 1 code points; any other symbol works on the decimal
    // text of n.
    for (int i=0; i<symbolChars.length; i++)
      if (symbol == symbolChars[i])
        return String.valueOf((char) (symbolChars[i] + n - 1));  // number 1 maps to the char itself
    // An unrecognised symbol returns the plain decimal digits.
    String ret = String.valueOf(n);
    // Each of these four symbols is the first element of the sequence it selects: digit one of
    // toChineseNumber, digit one of toChineseMoneyUpper, heavenlyStems[0] and earthlyBranches[0].
    // Math.abs keeps n = 0 in range: |0 - 1| mod 10 = 1, so n = 0 gives the second stem.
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
  /**
   * If value contains a comma, each comma-separated piece is formatted on its own and the results
   * are rejoined with commas, so "1,2" with format "p" formats 1 and 2 separately.
   */
  public static String formatValue(String value, String format) {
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
  /**
   * Format codes: "d:" plus a SimpleDateFormat pattern; "cd" for year, month and day in numeral
   * characters; "cld" for a LunarCalendar rendering; "n", "c" and "p" for number, currency and
   * percent in the current locale; "n_", "c_" and "p_" plus a locale name; "n:" plus a
   * DecimalFormat pattern; "u", "l" and "t" for case and trimming; "cn", "cbn" and "rmb" for the
   * Chinese number writers; four single-character codes for script and width conversion; "dict:"
   * and "map:" for lookupValue. An unknown code, or any exception, leaves value as it was.
   */
  private static String applyFormat(String value, String format) {
  	try {
  		if (format.startsWith("d:") || format.equals("cd") || format.equals("cld")) {
  			// A value that NumberUtil.toDate cannot turn into a date is returned unchanged.
  			Date dt = NumberUtil.toDate((Object) value, (Date) null);
  			if (dt == null)
  				return value;
  			if (format.startsWith("d:")) {
  				SimpleDateFormat sdf = new SimpleDateFormat(format.substring(2));
  				value = sdf.format(dt);
  			} else if (format.equals("cd")) {
  				Calendar cal = Calendar.getInstance();
  				cal.setTime(dt);
					String[] numerals = new String[] {"\u25CB", "\u4E00", "\u4E8C", "\u4E09", "\u56DB", "\u4E94", "\u516D", "\u4E03", "\u516B", "\u4E5D"};
  				// Each digit of the year is looked up in numerals by its offset from '0', so a
  				// four-digit year becomes four numeral characters.
  				String s = String.valueOf(cal.get(Calendar.YEAR));
  				StringBuffer yearOut = new StringBuffer();
  				for (int i=0; i<s.length(); i++)
  					yearOut.append(numerals[s.charAt(i) - '0']);
  				yearOut.append('\u5E74');
  				String monthOut = toChineseNumber(String.valueOf(cal.get(Calendar.MONTH) + 1));
  				// toChineseNumber writes 10 to 19 as digit one, the tens name, then the unit
  				// digit; dropping the first character leaves the tens name and the unit digit, as
  				// for months 10 to 12.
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
				// Double.MIN_VALUE is the fallback given to parseDouble; getting it back counts as
				// not a number, and value stays unchanged. The text after the two-character prefix
				// is a locale name for parseLocale, so "c_zh_CN" formats currency for
				// Locale.CHINA.
				if (NumberUtil.parseDouble(value, Double.MIN_VALUE) != Double.MIN_VALUE) {
					if (format.startsWith("n_"))
						value = NumberFormat.getNumberInstance(parseLocale(format.substring(2))).format(NumberUtil.parseDouble(value));
					else if (format.startsWith("c_"))
						value = NumberFormat.getCurrencyInstance(parseLocale(format.substring(2))).format(NumberUtil.parseDouble(value));
					else if (format.startsWith("p_"))
						value = NumberFormat.getPercentInstance(parseLocale(format.substring(2))).format(NumberUtil.parseDouble(value));
				}
			} else if (format.equals("n") || format.equals("c") || format.equals("p") || format.startsWith("n:")) {
        // Without a locale suffix the locale comes from Messages through getLocale, and "n:" is
        // followed by a DecimalFormat pattern such as "#,##0.00".
        if (NumberUtil.parseDouble(value, Double.MIN_VALUE) != Double.MIN_VALUE) {
        	if (format.equals("n"))
        		value = NumberFormat.getNumberInstance(getLocale()).format(NumberUtil.parseDouble(value));
        	else if (format.equals("c"))
        		value = NumberFormat.getCurrencyInstance(getLocale()).format(NumberUtil.parseDouble(value));
        	else if (format.equals("p"))
        		value = NumberFormat.getPercentInstance(getLocale()).format(NumberUtil.parseDouble(value));
        	else if (format.startsWith("n:"))
        		value = new DecimalFormat(format.substring(2)).format(NumberUtil.parseDouble(value));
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
  	// Reached in the same way after success, after an unknown code and after a caught exception.
  	return value;
  }

  // ---- locale, lookup, Chinese numbers, random values, base64, SQL quoting

	private static Locale getLocale() {
		// Reads the locale name from Messages on every call.
		return parseLocale(Messages.getLocaleName());
	}
	
	/**
	 * Two names map to fixed JDK locales. Any other name is split on '_' into language, country
	 * and variant, so "fr_CA" gives new Locale("fr", "CA", ""); parts beyond the third are
	 * ignored.
	 */
	private static Locale parseLocale(String locale) {
		if (locale.equals("zh_CN"))
			return Locale.CHINA;
		if (locale.equals("en"))
			return Locale.US;
		// general string splitter to create locales
		String[] parts = locale.split("_");
		String[] mod = new String[] { "", "", "" };
		for (int i = 0; i < parts.length && i < mod.length; i++)
			mod[i] = parts[i];
		return new Locale(mod[0], mod[1], mod[2]);
	}
	
	/**
	 * Looks up the value mapped to a text in a configuration of "pattern=value" entries separated by semicolons.
	 * A last entry with an empty pattern serves as default.
	 * 
	 * @param configuration  configuration string with mapping information
	 * @param text           text to convert
	 * @return mapped value, or the text itself if no entry matches
	 */
	private static String lookupValue(String configuration, String text) {
		// Entries are tried in order and the first hit wins: for numeric text a "min~max" pattern
		// through inRange, for any text an exact match or comma list through inList, and the
		// empty-pattern default only when it is the last entry. Entries without '=' are skipped.
		// Example: "0~59=F;60~=P;=?" maps "75" to "P" and "abc" to "?".
		String[] parts = configuration.split(";");
		boolean isNumber = TextUtils.isNumeric(text);
		double number = 0;
		if (isNumber)
			number = Double.parseDouble(text);
		for (int i = 0; i < parts.length; i++) {
			int j = parts[i].indexOf('=');
			if (j >= 0) {
				String pattern = parts[i].substring(0, j);
				if (isNumber && TextUtils.inRange(number, pattern) || TextUtils.inList(text, pattern) || (i == parts.length - 1 && j == 0))
					return parts[i].substring(j + 1);
			}
		}
		return text;
	}
	
	/**
	 * Format large decimal numbers into Chinese words.
	 *
	 * @param decimalString  number as decimal string
	 * @return Chinese string
	 */
	public static String toChineseNumber(String decimalString) {
		return convertChineseNumber(decimalString, false);
	}
	
	/**
	 * Format large decimal numbers into Chinese money words.
	 *
	 * @param decimalString  number as decimal string
	 * @return Chinese string
	 */
	public static String toChineseMoneyUpper(String decimalString) {
		return convertChineseNumber(decimalString, true);
	}
	
	/**
	 * Format an amount into Chinese money words with yuan, jiao, fen and li units.
	 *
	 * @param amount  amount as decimal string
	 * @return Chinese string
	 */
	public static String toChineseYuan(String amount) {
		// Chinese word elements
		String units[] = new String[] { "", "\u4e07", "\u4ebf" };
		String digits[] = new String[] { "\u96f6", "\u58f9", "\u8d30", "\u53c1", "\u8086", "\u4f0d", "\u9646", "\u67d2", "\u634c", "\u7396" };
		// Position names repeat every four digits, because the groups above that are marked by
		// units.
		String tens[] = new String[] { "", "\u62fe", "\u4f70", "\u4edf", "", "\u62fe", "\u4f70", "\u4edf", "", "\u62fe", "\u4f70", "\u4edf" };
		String negative = "\u8d1f";
		String integerPart, fracPart;
		// extract parts
		if (amount.indexOf(".") >= 0) {
			// Only the first '.' splits the amount.
			integerPart = amount.substring(0, amount.indexOf("."));
			fracPart = amount.substring(amount.indexOf(".") + 1);
			// drop a fraction made only of zeroes
			if (fracPart.replace('0', ' ').trim().length() == 0)
				fracPart = "";
		} else {
			integerPart = amount;
			fracPart = "";
		}
		// handle zero only
		if (integerPart.equals("0") && fracPart.length() == 0)
			return digits[0] + "\u5143\u6574";
		// read integer part
		String word = "";
		// An integer text longer than 12 characters, minus sign included, gives an empty result.
		if (integerPart.length() <= 12) {
			// Reads digits from least to most significant, and every fourth position first
			// prepends a group unit from units. A non-zero digit is written with its position name
			// from tens. A zero writes digits[0] only once something has been written, so trailing
			// zeros vanish. Example for 1005: 5, then two zeros, then 1 with tens[3], giving
			// digits[1] tens[3] digits[0] digits[0] digits[5] before the zeros are collapsed.
			for (int i = integerPart.length() - 1; i > -1; i--) {
				if ((integerPart.length() - i - 1) % 4 == 0)
					word = units[(integerPart.length() - i - 1) / 4] + word;
				// process one digit
				if (integerPart.charAt(i) == '-')
					word = negative + word;
				else {
					// Integer.parseInt throws NumberFormatException for any character other than a
					// digit or the '-' handled above.
					int position = Integer.parseInt(String.valueOf(integerPart.charAt(i)));
					if (integerPart.length() - i >= 0 && position > 0)
						word = digits[position] + tens[integerPart.length() - i - 1] + word;
					else if (position > 0 || word.length() > 0)
						word = digits[position] + word;
				}
			}
			// collapse repeated zeroes
			while (word.indexOf(digits[0] + digits[0]) >= 0)
				word = replace(word, digits[0] + digits[0], digits[0]);
			// remove zero sign at front
			if (word.startsWith(digits[0]))
				word = word.substring(1);
			else if (word.startsWith(negative + digits[0]))
				word = word.substring(2);
			// write decimal part
			if (fracPart.length() > 0) {
				// With a fraction, a zero-only integer reading is dropped, so 0.5 reads as just
				// the first fraction digit and its unit; a non-empty integer reading gets the unit
				// suffix.
				if (word.equals(digits[0]))
					word = ""; // remove zero at start
				else if (word.equals(negative + digits[0]))
					word = negative; // remove zero at start
				else if (word.length() > 0)
					word += "\u5143";
				// At most three fraction digits are read, each followed by its own unit, and any
				// further digits are dropped without rounding. Zero digits are written too, so
				// 1.05 gives a zero digit with the first fraction unit.
				for (int i = 0; i < fracPart.length() && i < 3; i++) {
					int position = Integer.parseInt(String.valueOf(fracPart.charAt(i)));
					word += digits[position];
					if (i == 0)
						word += "\u89d2";
					else if (i == 1)
						word += "\u5206";
					else if (i == 2)
						word += "\u5398";
				}
			} else {
				// Without a fraction, a zero-only reading becomes empty; otherwise the
				// whole-amount suffix is appended.
				if (word.length() == 0 || word.equals(digits[0]) || word.equals(negative + digits[0]))
					word = "";
				else
					word += "\u5143\u6574";
			}
			// Removes a zero that sits right before a group unit, in the same way as the 100000
			// example in convertChineseNumber.
			return word.replaceAll(digits[0] + units[1], units[1]).replaceAll(digits[0] + units[2], units[2]);
		} else
			return "";
	}
	
	/**
	 * Format large decimal numbers into Chinese words.
	 *
	 * @param decimalString  number as decimal string
	 * @param upper          use Chinese money words instead
	 * @return Chinese string
	 */
	public static String convertChineseNumber(String decimalString, boolean upper) {
		// Chinese word elements
		String units[] = new String[] { "", "\u4e07", "\u4ebf" };
		String digits[];
		String tens[];
		String negative = "\u8d1f";
		// upper selects the financial digit and position sets; toChineseNumber uses the other
		// sets.
		if (upper) {
			digits = new String[] { "\u96f6", "\u58f9", "\u8d30", "\u53c1", "\u8086", "\u4f0d", "\u9646", "\u67d2", "\u634c", "\u7396" };
			tens = new String[] { "", "\u62fe", "\u4f70", "\u4edf", "", "\u62fe", "\u4f70", "\u4edf", "", "\u62fe", "\u4f70", "\u4edf" };
		} else {
			digits = new String[] { "\u25cb", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d" };
			tens = new String[] { "", "\u5341", "\u767e", "\u5343", "", "\u5341", "\u767e", "\u5343", "", "\u5341", "\u767e", "\u5343" };
		}
		String integerPart, fracPart;
		// extract parts
		if (decimalString.indexOf(".") >= 0) {
			integerPart = decimalString.substring(0, decimalString.indexOf("."));
			fracPart = decimalString.substring(decimalString.indexOf(".") + 1);
			// drop a fraction made only of zeroes
			if (fracPart.replace('0', ' ').trim().length() == 0)
				fracPart = "";
		} else {
			integerPart = decimalString;
			fracPart = "";
		}
		// handle zero only
		if (integerPart.equals("0") && fracPart.length() == 0)
			return digits[0];
		// read integer part
		String word = "";
		// An integer text longer than 12 characters gives an empty string.
		if (integerPart.length() <= 12) {
			// Walks the digits in the same way as toChineseYuan, using the digit and position sets
			// chosen above.
			for (int i = integerPart.length() - 1; i > -1; i--) {
				if ((integerPart.length() - i - 1) % 4 == 0)
					word = units[(integerPart.length() - i - 1) / 4] + word;
				// process one digit
				if (integerPart.charAt(i) == '-') {
					word = negative + word;
				} else {
					int position = Integer.parseInt(String.valueOf(integerPart.charAt(i)));
					if (integerPart.length() - i >= 0 && position > 0)
						word = digits[position] + tens[integerPart.length() - i - 1] + word;
					else if (position > 0 || word.length() > 0)
						word = digits[position] + word;
				}
			}
			// collapse repeated zeroes
			while (word.indexOf(digits[0] + digits[0]) >= 0)
				word = replace(word, digits[0] + digits[0], digits[0]);
			// remove zero sign at front
			if (word.startsWith(digits[0]))
				word = word.substring(1);
			else if (word.startsWith(negative + digits[0]))
				word = word.substring(2);
			// write decimal part
			if (fracPart.length() > 0) {
				// A fraction after an empty integer reading, as for 0.5, gets an explicit zero
				// before the point character; "-0.5" ends up as the sign, a zero, the point and a
				// five.
				if (word.length() == 0)
					word = digits[0]; // no integer part
				if (word.equals(negative)) {
					word = negative + digits[0]; // minus sign only
				}
				word += "\u70b9";
				// Fraction digits are read one by one, with no position names.
				for (int i = 0; i < fracPart.length(); i++) {
					int position = Integer.parseInt(String.valueOf(fracPart.charAt(i)));
					word += digits[position];
				}
			}
			// For 100000 the walk yields digits[1] tens[5] digits[0] units[1]; these replacements
			// then remove the zero before units[1].
			return word.replaceAll(digits[0] + units[1], units[1]).replaceAll(digits[0] + units[2], units[2]);
		} else
			return "";
	}
	
	/**
	 * Returns a random alphanumeric string built from 15 random bytes.
	 *
	 * @return unique identifier
	 */
	public static String randomToken() {
		// 15 bytes encode to exactly 20 Base64 characters with no padding, so every token is 20
		// characters long.
		return randomString(15);
	}
	
	/**
	 * Creates a random string of alphanumeric characters.
	 *
	 * @param bytecount number of random bytes to encode
	 * @return random string
	 */
	public static String randomString(int bytecount) {
		// start with secure random bytes
		byte[] number = new byte[bytecount];
		// The length is 4 characters per started group of 3 bytes, minus any padding: 16 bytes
		// give 24 characters, and cutting at the first '=' leaves 22.
		getSecureRandom().nextBytes(number);
		String encoded = encodeBase64(number);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < encoded.length(); i++) {
			char c = encoded.charAt(i);
			
			// remove base64 characters from string
			if (c == '+') {
				// '+' and '/' become letters taken from the low and high nibble of the first
				// random byte, 'A' to 'P' and 'a' to 'p', so every '+' in one string becomes the
				// same letter. For a first byte of 0x3A, '+' becomes 'K' and '/' becomes 'd'.
				int offset = number[0] & 0xf;
				c = (char) ('A' + offset);
			} else if (c == '/') {
				// >> 4 on the signed byte sign-extends, but & 0xf keeps just the high nibble.
				int offset = number[0] >> 4 & 0xf;
				c = (char) ('a' + offset);
			} else if (c == '=')
				break;
			result.append(c);
		}
		return result.toString();
	}
	
	/**
	 * Creates a version 4 UUID as hexadecimal text without separators.
	 *
	 * @return UUID string
	 */
	public static String randomUuid() {
		// Returns 32 lowercase hex digits: the top 32 bits of the high long, then its next two
		// 16-bit fields, the top 16 bits of the low long, and its low 48 bits. toPaddedHex masks
		// each shifted value to its own width, so the fields do not overlap.
		Long[] longNumber = randomLongPair();
		long number_high = longNumber[0];
		long number_low = longNumber[1];
		// assemble UUID
		return toPaddedHex(number_high >> 32, 8) + toPaddedHex(number_high >> 16, 4) + toPaddedHex(number_high, 4) + toPaddedHex(number_low >> 48, 4) + toPaddedHex(number_low, 12);
	}
	
	/**
	 * Produce a version 4 UUID as a pair of long values.
	 * @return random UUID value pair
	 */
	private static Long[] randomLongPair() {
		// The high nibble of byte 6 is set to 4 for the version and the top two bits of byte 8 to
		// binary 10 for the variant; every other bit stays random.
		byte[] buf = new byte[16]; // 16 bytes = 128 bit
		getSecureRandom().nextBytes(buf);
		// set version to type 4 = random
		buf[6] &= 0x0f;
		buf[6] |= 0x40;
		// set bits 6 and 7 of byte 8 to 10 = RFC standard
		buf[8] &= 0x3f;
		buf[8] |= 0x80;
		// convert bytes to number
		long number_high = 0;
		long number_low = 0;
		// Bytes 0 to 7 form the high long and bytes 8 to 15 the low long, most significant byte
		// first; & 0xff keeps sign extension from filling the upper bits.
		for (int i = 0; i < 8; i++) {
			number_high <<= 8;
			number_high |= (buf[i] & 0xff);
		}
		for (int i = 8; i < 16; i++) {
			number_low <<= 8;
			number_low |= (buf[i] & 0xff);
		}
		return new Long[] { new Long(number_high), new Long(number_low) };
	}
	
	/**
	 * Produce a version 4 UUID encoded as text.
	 * @return random UUID in encoded form
	 */
	public static String generateCompactUuid() {
		// Writes both longs back into 16 bytes in the order randomLongPair read them, then
		// base32Encode turns them into 26 characters, the length isBase32Id accepts.
		Long[] longNumber = randomLongPair();
		// convert long numbers to binary data
		byte[] uuid = new byte[16];
		int pos = 0;
		long high_half = longNumber[0];
		uuid[pos++] = (byte) (high_half >>> 56);
		uuid[pos++] = (byte) (high_half >>> 48);
		uuid[pos++] = (byte) (high_half >>> 40);
		uuid[pos++] = (byte) (high_half >>> 32);
		uuid[pos++] = (byte) (high_half >>> 24);
		uuid[pos++] = (byte) (high_half >>> 16);
		uuid[pos++] = (byte) (high_half >>> 8);
		uuid[pos++] = (byte) (high_half >>> 0);
		long low_half = longNumber[1];
		uuid[pos++] = (byte) (low_half >>> 56);
		uuid[pos++] = (byte) (low_half >>> 48);
		uuid[pos++] = (byte) (low_half >>> 40);
		uuid[pos++] = (byte) (low_half >>> 32);
		uuid[pos++] = (byte) (low_half >>> 24);
		uuid[pos++] = (byte) (low_half >>> 16);
		uuid[pos++] = (byte) (low_half >>> 8);
		uuid[pos++] = (byte) (low_half >>> 0);
		return TextUtils.base32Encode(uuid);
	}
	
	/**
	 * Generates a random UUID followed by the current time in minutes, encoded as text.
	 * @return random UUID value with timestamp
	 */
	public static String generateTimedId() {
		// Appends four bytes of minutes since the epoch after the 16 random bytes; 20 bytes make
		// 160 bits, exactly 32 Base32 characters.
		Long[] longNumber = randomLongPair();
		byte[] uuid = new byte[20];
		int pos = 0;
		long high_half = longNumber[0];
		uuid[pos++] = (byte) (high_half >>> 56);
		uuid[pos++] = (byte) (high_half >>> 48);
		uuid[pos++] = (byte) (high_half >>> 40);
		uuid[pos++] = (byte) (high_half >>> 32);
		uuid[pos++] = (byte) (high_half >>> 24);
		uuid[pos++] = (byte) (high_half >>> 16);
		uuid[pos++] = (byte) (high_half >>> 8);
		uuid[pos++] = (byte) (high_half >>> 0);
		long low_half = longNumber[1];
		uuid[pos++] = (byte) (low_half >>> 56);
		uuid[pos++] = (byte) (low_half >>> 48);
		uuid[pos++] = (byte) (low_half >>> 40);
		uuid[pos++] = (byte) (low_half >>> 32);
		uuid[pos++] = (byte) (low_half >>> 24);
		uuid[pos++] = (byte) (low_half >>> 16);
		uuid[pos++] = (byte) (low_half >>> 8);
		uuid[pos++] = (byte) (low_half >>> 0);
		// The minute count is cut to an int, and parseTimestamp reads back these same last four
		// bytes.
		int datetime = (int) (System.currentTimeMillis() / 60000L);
		uuid[pos++] = (byte) (datetime >>> 24);
		uuid[pos++] = (byte) (datetime >>> 16);
		uuid[pos++] = (byte) (datetime >>> 8);
		uuid[pos++] = (byte) (datetime >>> 0);
		return TextUtils.base32Encode(uuid);
	}
	
	/**
	 * Calculates the creation time stored in an id made by generateTimedId.
	 * @param id  id string
	 * @return time in milliseconds, or the current time if the id cannot be read
	 */
	public static long parseTimestamp(String id) {
		// Skips the 16 random bytes as two longs and reads the minute count. An id from
		// generateCompactUuid decodes to only 16 bytes, so readInt reaches the end of the stream
		// and the current time is returned, as it is for any character base32Decode rejects.
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(TextUtils.base32Decode(id)));
			dis.readLong();
			dis.readLong();
			int datepart = dis.readInt();
			// 60000L widens the product to long, so multiplying the minute count cannot overflow
			// an int.
			return datepart * 60000L;
		} catch (Exception x) {
			return System.currentTimeMillis();
		}
	}
	
	/**
	 * Retrieves a single instance of a <code>SecureRandom</code> random generator.
	 * 
	 * @return random generator
	 */
	private static SecureRandom getSecureRandom() {
		// Creates the generator on the first call and returns the stored instance afterwards.
		if (secureRandom == null)
			secureRandom = new SecureRandom();
		return secureRandom;
	}
	
	/**
	 * Returns a hexadecimal representation for a bitmask. Input will be truncated if it has more bits than 
	 * are required to represent the length in hexadecimal.
	 * 
	 * @param number
	 *            bitmask containing all required bits
	 * @param length
	 *            number of hexadecimal digits, padded with leading zeroes
	 * @return padded number
	 */
	private static String toPaddedHex(long number, int length) {
		// Masks to the low 4 * length bits, then sets the bit just above them so Long.toHexString
		// always yields length + 1 digits, and drops that leading 1: (0x2A, 4) gives "1002a" and
		// then "002a". Java shifts longs modulo 64, so length must stay below 16; the callers here
		// use 4, 8 and 12.
		number &= (1L << (4 * length)) - 1;
		String temp = Long.toHexString(number | (1L << (4 * length)));
		return temp.substring(1);
	}
	
	/**
	 * Encodes a string into base64 using UTF-8, or the platform default encoding if UTF-8 is unsupported.
	 *
	 * @param source  string to encode
	 * @return base64 text
	 */
	public static String encodeBase64Utf8(String source) {
		String result;
		try {
			result = encodeBase64(source.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException x) {
			result = encodeBase64(source.getBytes());
		}
		return result;
	}
	
	/**
	 * Converts a byte array into a Base64 text string.
	 * 
	 * @param data  byte data
	 * @return base64 text
	 */
	public static String encodeBase64(byte[] data) {
		// Allocates 4 characters per started group of 3 bytes: 3 bytes give 4, 4 bytes give 8.
		char[] out = new char[((data.length + 2) / 3) * 4];
		for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
			boolean quad = false;
			boolean trip = false;
			// Packs each group into 24 bits of val. Missing bytes stay zero, and trip and quad
			// record whether the second and third bytes exist.
			int val = (0xFF & (int) data[i]);
			val <<= 8;
			if ((i + 1) < data.length) {
				val |= (0xFF & (int) data[i + 1]);
				trip = true;
			}
			val <<= 8;
			if ((i + 2) < data.length) {
				val |= (0xFF & (int) data[i + 2]);
				quad = true;
			}
			// Fills the group's characters from the last one back, shifting val by 6 bits each
			// time, and index 64 selects padding for a missing byte. For the single byte 0x4D, val
			// is 0x4D0000, which gives two padding characters and then 16 and 19, i.e. "TQ==".
			out[index + 3] = base64Alphabet[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 2] = base64Alphabet[(trip ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 1] = base64Alphabet[val & 0x3F];
			val >>= 6;
			out[index + 0] = base64Alphabet[val & 0x3F];
		}
		return new String(out);
	}
	
	/**
	 * Translates a Base64 text into a byte array.
	 * 
	 * @param encoded  base64 text
	 * @return data
	 */
	public static byte[] decodeBase64(String encoded) {
		// Skips characters outside the table, such as padding, whitespace and anything above
		// U+00FF.
		char[] data = encoded.toCharArray();
		// count valid characters
		int count = data.length;
		for (int i = 0; i < data.length; i++) {
			if (data[i] > '\u00ff' || base64DecodeTable[data[i]] < 0)
				--count;
		}
		// output length including a partial last group
		int len = count / 4 * 3;
		if ((count % 4) == 3)
			len += 2;
		if ((count % 4) == 2)
			len += 1;
		byte[] out = new byte[len];
		int shift = 0;
		int accum = 0;
		int index = 0;
		for (int i = 0; i < data.length; i++) {
			int value = (data[i] > '\u00ff') ? -1 : base64DecodeTable[data[i]];
			if (value >= 0) {
				// accum grows by 6 bits per character, and a byte is emitted once 8 bits are
				// pending. Bits that overflow the int were already emitted, because only the low
				// shift + 8 bits are read.
				accum <<= 6;
				shift += 6;
				accum |= value;
				if (shift >= 8) {
					shift -= 8;
					out[index++] = (byte) ((accum >> shift) & 0xff);
				}
			}
		}
		// Throws Error, not an exception, if the bytes written differ from the length computed
		// above.
		if (index != out.length)
			throw new Error(new StringBuffer("Miscalculated data length (wrote ").append(index).append(" instead of ").append(out.length).append(")").toString());
		return out;
	}
	
	/**
	 * Ballot box character (U+2610).
	 */
	public static final char ballotBox = '\u2610';
	
	
	/**
	 * Encloses text with single quotes, doubles internal single quotes and escapes backslashes and control characters.
	 * @param source  text to quote
	 * @return SQL quoted string
	 */
	public static String quoteSql(String source) {
		// Turns it's into 'it''s'; backslash, newline, carriage return and tab become backslash
		// escapes, the forms that unquoteSql turns back.
		StringBuffer result = new StringBuffer();
		result.append("'");
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '\\')
				result.append("\\\\");
			else if (c == '\'')
				result.append("''");
			else if (c == '\n')
				result.append("\\n");
			else if (c == '\r')
				result.append("\\r");
			else if (c == '\t')
				result.append("\\t");
			else
				result.append(c);
		}
		result.append("'");
		return result.toString();
	}
	
	/**
	 * Extract text enclosed by quotation marks and remove doubled quotes. Character escape codes are converted when present.
	 * @param source  quoted text
	 * @return text as string
	 */
	public static String unquoteSql(String source) {
		// Only a trimmed text that starts and ends with a single quote is unquoted; anything else
		// comes back trimmed but otherwise unchanged. A lone "'" counts as both and yields an
		// empty string.
		String text = source.trim();
		if (text.startsWith("'") && text.endsWith("'")) {
			StringBuffer result = new StringBuffer();
			for (int i = 1; i < text.length() - 1; i++) {
				char c = text.charAt(i);
				// A backslash escapes the next character only if that character is not the closing
				// quote. n, r and t become control characters, and any other character stands for
				// itself, so two backslashes give one.
				if (c == '\\' && i + 1 < text.length() - 1) {
					char d = text.charAt(i + 1);
					if (d == 'n')
						result.append('\n');
					else if (d == 'r')
						result.append('\r');
					else if (d == 't')
						result.append('\t');
					else
						result.append(d);
					i += 1;
				} else if (c == '\'' && i + 1 < text.length() - 1 && text.charAt(i + 1) == '\'') {
					result.append('\'');
					i += 1;
				} else
					result.append(c);
			}
			return result.toString();
		} else
			return text;
	}
	
  // ---- columns, links, HTML, CSV, URL coding, sizes, base32, MD5




    public static String columnName( int z )
    {
        // Converts a zero-based column index to spreadsheet letters in bijective base 26: each
        // step takes z % 26 as a letter, then divides by 26 and subtracts one. 0 gives "A", 25
        // gives "Z", 26 gives "AA" and 27 gives "AB"; a negative index gives an empty string.
        String s = "";
        while ( z >= 0 )
        {
            s = ( char ) ( z % 26 + 65 ) + s;
            z = z / 26 - 1;
        }
        return s;
    }

    public static boolean isLink( String url )
    {
        // The prefix checks are case-sensitive, so "HTTP:" does not count as a link.
        if ( url.startsWith( "http:" ) || url.startsWith( "https:" ) || url.startsWith( "mailto:" ) )
        {
            return true;
        }
        return false;
    }

    public static boolean isImageUrl( String url )
    {
        // The suffix checks are case-sensitive and compare against the very end, so ".PNG" or a
        // URL ending in a query string does not count.
        if ( url.startsWith( "data:image/" ) || url.endsWith( ".png" ) || url.endsWith( ".jpg" ) || url.endsWith( ".gif" ) )
        {
            return true;
        }
        return false;
    }

    public static String escapeHtml( String s )
    {
        // Each space becomes &nbsp; and each newline a <br> tag, so runs of spaces and line breaks
        // survive in HTML; quotes are not escaped. htmlEscape gives the same output apart from its
        // <br/> form.
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if ( c == '<' )
            {
                buf.append( "&lt;" );
            }
            else if ( c == '>' )
            {
                buf.append( "&gt;" );
            }
            else if ( c == '&' )
            {
                buf.append( "&amp;" );
            }
            else if ( c == ' ' )
            {
                buf.append( "&nbsp;" );
            }
            else if ( c == '\n' )
            {
                buf.append( "<br>" );
            }
            else
            {
                buf.append( c );
            }
        }
        return buf.toString();
    }

    public static List parseCsv( String s )
    {
        // Returns a list of rows, each a list of field strings; empty input gives an empty list.
        if ( s.length() > 0 )
        {
            ArrayList rows = new ArrayList();
            ArrayList cols = new ArrayList();
            rows.add( cols );
            // Any '"' outside quotes turns quoting on, even in the middle of a field, so a"b,c"d
            // reads as the single field ab,cd.
            boolean isQuoted = false;
            StringBuffer buf = new StringBuffer();
            for ( int i = 0; i < s.length(); i++ )
            {
                char c = s.charAt( i );
                if ( isQuoted )
                {
                    if ( c == '\"' )
                    {
                        // A quote that is the last character of the input simply closes the field.
                        if ( i + 1 < s.length() )
                        {
                            // a doubled quote inside a quoted field stands for one quote
                            if ( s.charAt( i + 1 ) == '\"' )
                            {
                                buf.append( c );
                                i++;
                            }
                            else
                            {
                                isQuoted = false;
                            }
                        }
                        else
                        {
                            isQuoted = false;
                        }
                    }
                    else
                    {
                        buf.append( c );
                    }
                }
                else
                {
                    // Outside quotes a CR, or a CR LF pair, counts as one LF, and a CR that is the
                    // last character is dropped; inside quotes CR and LF stay part of the field.
                    if ( c == '\r' )
                    {
                        if ( i + 1 >= s.length() )
                            continue;
                        else
                        {
                            c = '\n';
                            if ( s.charAt( i + 1 ) == '\n' )
                            {
                                i++;
                            }
                        }
                    }
                    if ( c == ',' )
                    {
                        cols.add( buf.toString() );
                        buf.setLength( 0 );
                    }
                    else if ( c == '\n' )
                    {
                        // A line end closes the field and starts a new row, so a trailing newline
                        // leaves an empty last row.
                        cols.add( buf.toString() );
                        buf.setLength( 0 );
                        cols = new ArrayList();
                        rows.add( cols );
                    }
                    else if ( c == '\"' )
                    {
                        isQuoted = true;
                    }
                    else
                    {
                        buf.append( c );
                    }
                }
            }
            // The last field is added only if it is non-empty, so "a," yields ["a"] rather than
            // ["a", ""].
            if ( buf.length() > 0 )
            {
                cols.add( buf.toString() );
            }
            return rows;
        }
        return new ArrayList();
    }

    public static List parseCsvToMaps( String s )
    {
        // The first row supplies the keys, and each later row becomes a LinkedHashMap in column
        // order. Fields beyond the header are ignored, missing fields are absent, and the empty
        // row left by a trailing newline yields an empty map.
        List rows = parseCsv( s );
        if ( rows.size() > 1 )
        {
            List header = ( List ) rows.get( 0 );
            ArrayList list = new ArrayList();
            for ( int i = 1; i < rows.size(); i++ )
            {
                List cols = ( List ) rows.get( i );
                HashMap map = new LinkedHashMap();
                list.add( map );
                for ( int j = 0; j < header.size() && j < cols.size(); j++ )
                {
                    map.put( header.get( j ), cols.get( j ) );
                }
            }
            return list;
        }
        else
        {
            // With at most a header row, the parsed list itself is cleared and returned empty.
            rows.clear();
            return rows;
        }
    }

    public static String csvEscape( String s )
    {
        if ( s == null )
        {
            return "";
        }
        boolean needQuote = false;
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            // Only a comma, LF or double quote triggers quoting; a field that contains just a CR
            // is written bare.
            if ( c == ',' || c == '\n' || c == '\"' )
            {
                needQuote = true;
                break;
            }
        }
        if ( needQuote )
        {
            StringBuffer buf = new StringBuffer();
            buf.append( '\"' );
            for ( int i = 0; i < s.length(); i++ )
            {
                char c = s.charAt( i );
                // Doubles each quote inside the quoted field, the form parseCsv reads back as one
                // quote.
                buf.append( c );
                if ( c == '\"' )
                {
                    buf.append( '\"' );
                }
            }
            buf.append( '\"' );
            return buf.toString();
        }
        return s;
    }

    public static String urlEncode( String s )
    {
        try
        {
            // Form encoding turns spaces into '+'; on any exception s is returned as given.
            return URLEncoder.encode( s, "UTF-8" );
        }
        catch ( Exception e )
        {
            return s;
        }
    }

    public static String urlDecode( String s )
    {
        try
        {
            // A malformed percent escape raises IllegalArgumentException, which is caught, so s
            // comes back as given.
            return URLDecoder.decode( s, "UTF-8" );
        }
        catch ( Exception e )
        {
            return s;
        }
    }

    public static boolean isNumeric( String s )
    {
        try
        {
            // Accepts whatever Double.parseDouble accepts, including surrounding whitespace,
            // exponents, "NaN" and "Infinity"; null makes it throw and gives false.
            Double.parseDouble( s );
            return true;
        }
        catch ( Exception e )
        {
        }
        return false;
    }

    public static boolean isPercent( String s )
    {
        try
        {
            // "12.5%" counts as a percent; a null s throws inside the try and gives false.
            if ( !s.endsWith( "%" ) )
            {
                return false;
            }
            return isNumeric( s.substring( 0, s.length() - 1 ) );
        }
        catch ( Exception e )
        {
        }
        return false;
    }

    // range is "min~max"; either bound may be left empty
    public static boolean inRange( double value, String range )
    {
        // Both bounds are inclusive: "10~20" accepts 10 and 20, and "~" accepts any value. A range
        // without '~' or with an unparsable bound gives false.
        try
        {
            int index = range.indexOf( '~' );
            if ( index < 0 )
            {
                return false;
            }
            else
            {
                String number1 = range.substring( 0, index );
                String number2 = range.substring( index + 1 );
                if ( number1.length() > 0 )
                {
                    double min = Double.parseDouble( number1 );
                    if ( value < min )
                    {
                        return false;
                    }
                }
                if ( number2.length() > 0 )
                {
                    double max = Double.parseDouble( number2 );
                    if ( value > max )
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        catch ( Exception e )
        {
        }
        return false;
    }

    public static boolean inList( String str, String list )
    {
        // Items are compared exactly and are not trimmed, so "b" is in "a,b" but not in "a, b".
        if ( str.equals( list ) )
        {
            return true;
        }
        else
        {
            String[] items = list.split( "," );
            for ( int i = 0; i < items.length; i++ )
            {
                if ( str.equals( items[ i ] ) )
                {
                    return true;
                }
            }
            return false;
        }
    }

    public static String htmlEscape( String str )
    {
        // The scan runs once over the original text, so the ampersands in inserted entities are
        // never escaped again, even though "&" comes later in the list.
        return replaceAll( str, new String[] { "<", ">", " ", "&", "\n" }, new String[] { "&lt;", "&gt;", "&nbsp;", "&amp;", "<br/>" } );
    }

    public static String formatSize( long size )
    {
        // Sizes from 1024 up are rounded to two decimals: dividing by 10.24 gives hundredths of a
        // KB, so 1536 / 10.24 = 150 gives "1.5KB". Everything from 1 MB up is shown in MB, and
        // negative sizes take the byte branch.
        if ( size < 1024 )
        {
            return size + "B";
        }
        else if ( size < 1024 * 1024 )
        {
            return String.valueOf( Math.round( size / 10.24 ) / 100.0 ) + "KB";
        }
        else
        {
            return String.valueOf( Math.round( size / 10.24 / 1024.0 ) / 100.0 ) + "MB";
        }
    }

    public static String[] parseCsvHeader( String header )
    {
        // Uses only the first parsed row, so quoted header fields follow the same rules as in
        // parseCsv.
        List h = parseCsv( header );
        if ( h.size() > 0 )
        {
            List h0 = ( List ) h.get( 0 );
            String[] ret = new String[ h0.size() ];
            for ( int i = 0; i < ret.length; i++ )
            {
                ret[ i ] = ( String ) h0.get( i );
            }
            return ret;
        }
        else
        {
            return new String[ 0 ];
        }
    }

    public static String joinCsvLine( String[] fields )
    {
        // An empty array gives an empty string, and a null field becomes an empty field through
        // csvEscape.
        if ( fields.length > 0 )
        {
            StringBuffer buf = new StringBuffer();
            try
            {
                for ( int i = 0; i < fields.length; i++ )
                {
                    if ( i > 0 )
                    {
                        buf.append( "," );
                    }
                    buf.append( csvEscape( fields[ i ] ) );
                }
                return buf.toString();
            }
            catch ( Exception e )
            {
                return "";
            }
        }
        return "";
    }

    public static boolean isAsciiLetter( char c )
    {
        if ( ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isDigit( char c )
    {
        if ( c >= '0' && c <= '9' )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isBase32Id( String s )
    {
        // Accepts the 26-character output of generateCompactUuid and md5. An "a_" prefix may take
        // two of the 26 characters, and only the rest is checked; uppercase letters fail because
        // the alphabet is lowercase.
        if ( s.length() == 26 )
        {
            int start = 0;
            if ( s.startsWith( "a_" ) )
            {
                start = 2;
            }
            for ( int i = start; i < s.length(); i++ )
            {
                if ( !isBase32Char( s.charAt( i ) ) )
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String md5String( String s )
    {
        try
        {
            // On failure the result is a random compact UUID, so it no longer stays the same for
            // the same input.
            return md5( s.getBytes( "UTF-8" ) );
        }
        catch ( Exception e )
        {
            return generateCompactUuid();
        }
    }

    // MD5 digest, Base32-encoded
    public static String md5( byte[] data )
    {
        try
        {
            // A 16-byte MD5 digest encodes to 26 Base32 characters, the same shape as a compact
            // UUID.
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            return base32Encode( md.digest( data ) );
        }
        catch ( Exception e )
        {
            return generateCompactUuid();
        }
    }

    private static boolean isBase32Char( char c )
    {
        for ( int i = 0; i < base32Alphabet.length; i++ )
        {
            if ( base32Alphabet[ i ] == c )
            {
                return true;
            }
        }
        return false;
    }

    public static String base32Encode( byte[] data )
    {
        // The output length is data.length * 8 / 5, plus one when data.length is not a multiple of
        // 5: 16 bytes give 26 characters and 20 give 32. No padding is written.
        char[] out = new char[ ( data.length * 8 / 5 ) + ( ( data.length % 5 == 0 ) ? 0 : 1 ) ];
        int idx = 0;
        // mod is the bit offset of the next 5-bit group within data[idx], kept between 0 and 7.
        int mod = 0;
        for ( int i = 0; i < out.length; i++ )
        {
            // An offset above 3 leaves fewer than 5 bits in the byte, so the group takes its low 8
            // - mod bits, shifted up, plus the top bits of the next byte, or zeros after the last
            // byte.
            if ( mod > 3 )
            {
                // the 5 bits span this byte and the next one
                int low = data[ idx ] & ( 0xFF >> mod );
                mod = ( mod + 5 ) % 8;
                low = low << mod;
                if ( idx < data.length - 1 )
                {
                    low |= ( ( 0xFF & data[ idx + 1 ] ) >> ( 8 - mod ) );
                }
                out[ i ] = base32Alphabet[ low ];
                idx++;
            }
            else
            {
                // data[idx] is sign-extended, but & 0x1F keeps just the five bits. For the single
                // byte 0xFF the first group is 31; the low 3 bits shifted left by 2 then give 28,
                // so the output is "74".
                int z = ( data[ idx ] ) >> ( 8 - ( mod + 5 ) );
                out[ i ] = base32Alphabet[ z & 0x1F ];
                mod = ( mod + 5 ) % 8;
                if ( mod == 0 )
                {
                    idx++;
                }
            }
        }
        return new String( out );
    }

    public static byte[] base32Decode( String str ) throws Exception
    {
        char[] in = str.toCharArray();
        // The output is in.length * 5 / 8 bytes and leftover bits are dropped: 26 characters give
        // 16 bytes. Decoding "74" ORs 31 << 3 and then 28 >> 2 into one byte, giving 0xFF back.
        byte[] tmp = new byte[ in.length * 5 / 8 ];
        int idx = 0;
        int mod = 0;
        for ( int i = 0; i < in.length; i++ )
        {
            byte v;
            try
            {
                // A character at or above code 128 falls outside the table and is reported as
                // illegal through the bounds exception.
                v = base32DecodeTable[ in[ i ] ];
            }
            catch ( ArrayIndexOutOfBoundsException e )
            {
                throw new Exception( "Illegal character" );
            }
            if ( v < 0 )
            {
                throw new Exception( "Illegal character" );
            }
            if ( mod > 3 )
            {
                mod = ( mod + 5 ) % 8;
                // A group that crosses a byte boundary puts its high bits in the current byte and
                // its low bits at the top of the next byte, if there is one.
                tmp[ idx ] |= ( v >> mod );
                idx++;
                if ( idx < tmp.length )
                {
                    tmp[ idx ] |= ( v << ( 8 - mod ) );
                }
            }
            else
            {
                mod = ( mod + 5 ) % 8;
                if ( mod == 0 )
                {
                    // An offset of 0 means the group ends exactly on a byte boundary, so the byte
                    // is complete.
                    tmp[ idx++ ] |= v;
                }
                else
                {
                    tmp[ idx ] |= ( v << ( 8 - mod ) );
                }
            }
        }
        return tmp;
    }

    public static long parseSize( String str, long def )
    {
        // Case-insensitive KB and MB suffixes multiply by 1024 and 1048576: "1.5mb" gives 1572864
        // and "512" gives 512. Any other suffix, such as GB, fails to parse and returns def, and
        // fractional bytes are cut off by the long cast.
        str = str.trim().toUpperCase();
        int multi = 1;
        if ( str.endsWith( "KB" ) )
        {
            multi = 1024;
        }
        else if ( str.endsWith( "MB" ) )
        {
            multi = 1024 * 1024;
        }
        if ( str.endsWith( "KB" ) || str.endsWith( "MB" ) )
        {
            str = str.substring( 0, str.length() - 2 );
        }
        try
        {
            double v = Double.parseDouble( str );
            return ( long ) ( v * multi );
        }
        catch ( Exception e )
        {
        }
        return def;
    }

    public static boolean hasSurroundingWhitespace( String text )
    {
        // Uses the same at-most-space rule as trimLeading; an all-whitespace string returns true
        // and an empty one false.
        int i = 0;
        int n = text.length();
        while ( i < n && text.charAt( i ) <= ' ' )
            i++;
        while ( i < n && text.charAt( n - 1 ) <= ' ' )
            n--;
        if ( i > 0 || n < text.length() )
        {
            return true;
        }
        return false;
    }

    // re-decodes text read as ISO8859-1, trying UTF-8 then GBK; keeps the original if the result has '?'
    public static String decodeText( String text ) throws Exception
    {
        // Treats each character of text as an ISO8859-1 byte and decodes the bytes strictly as
        // UTF-8, then as GBK, keeping the first decoding that succeeds. If neither succeeds, s
        // stays null, and the NullPointerException below lands in the outer catch, which returns
        // text.
        try
        {
            String s = null;
            String[] codepages = "UTF-8,GBK".split( "," );
            for ( int i = 0; i < codepages.length; i++ )
            {
                try
                {
                    java.nio.charset.CharsetDecoder decoder = Charset.forName( codepages[ i ] ).newDecoder();
                    java.nio.CharBuffer cb = decoder.decode( java.nio.ByteBuffer.wrap( text.getBytes( "ISO8859-1" ) ) );
                    s = cb.toString();
                    break;
                }
                catch ( Exception e )
                {
                }
            }
            for ( int i = 0; i < s.length(); i++ )
            {
                char ch = s.charAt( i );
                // A '?' anywhere in the decoded text, even one that was in the input from the
                // start, makes the method return the input.
                if ( ch == '?' )
                {
                    return text;
                }
            }
            return s;
        }
        catch ( Exception e )
        {
        }
        return text;
    }

    public static String toStringOrEmpty( Object obj )
    {
        if ( obj == null )
        {
            return "";
        }
        else
        {
            return obj.toString();
        }
    }

    /**
     * Splits s at each sep into items "name" eq "value"; an item without eq is both name and
     * value, and empty items are skipped. "a=1,b" by "," and "=" gives [["a","1"],["b","b"]].
     */
    public static String[][] parsePairs( String s, String sep, String eq )
    {
        ArrayList pairs = new ArrayList();
        // Null input counts as empty. split keeps empty middle items, and the trim check below
        // skips them after CR characters are removed.
        String[] items = split( s == null ? "" : s, sep );
        for ( int i = 0; i < items.length; i++ )
        {
            String item = replace( items[ i ], "\r", "" );
            if ( item.trim().length() == 0 )
                continue;
            // Only the first eq splits the item, and neither side is trimmed: "a = 1" with "="
            // gives "a " and " 1".
            int p = item.indexOf( eq );
            pairs.add( p >= 0 ? new String[] { item.substring( 0, p ), item.substring( p + eq.length() ) }
                : new String[] { item, item } );
        }
        return ( String[][] ) pairs.toArray( new String[ pairs.size() ][] );
    }

    /** Simplified Chinese characters to traditional ones (ICU4J). */
    public static String convert( String s )
    {
        // Looks the transliterator up by id on every call; any exception reaches the caller, and
        // applyFormat catches it.
        return com.ibm.icu.text.Transliterator.getInstance( "Hans-Hant" ).transliterate( s );
    }

    /** Traditional Chinese characters to simplified ones (ICU4J). */
    public static String translateChars( String s )
    {
        // Same per-call lookup as convert, with the reverse id.
        return com.ibm.icu.text.Transliterator.getInstance( "Hant-Hans" ).transliterate( s );
    }
}
