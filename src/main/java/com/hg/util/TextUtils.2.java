package com.hg.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Locale;

public class TextUtils {

	private static Locale getLocale() {
		return parseLocale(Messages.getLocaleName());
	}
	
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
		return new Locale(mod[0] + "_" + mod[1] + "_" + mod[2], mod[0], mod[1]);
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
		String[] parts = configuration.split(";");
		boolean isNumber = TextUtils.isNumeric(text);
		double number = 0;
		if (isNumber)
			number = Double.parseDouble(text);
		for (int i = 0; i < parts.length; i++) {
			// Entries without '=' are skipped; the value is everything after the first '=', so it
			// may itself contain '='.
			int j = parts[i].indexOf('=');
			if (j >= 0) {
				String pattern = parts[i].substring(0, j);
				// && binds tighter than ||, so the range test runs only for numeric text, the list
				// test always runs, and an entry with an empty pattern acts as default only when
				// it is the last one.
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
		String tens[] = new String[] { "", "\u62fe", "\u4f70", "\u4edf", "", "\u62fe", "\u4f70", "\u4edf", "", "\u62fe", "\u4f70", "\u4edf" };
		String negative = "\u8d1f";
		String integerPart, fracPart;
		// extract parts
		if (amount.indexOf(".") >= 0) {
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
		// Integer parts over 12 characters, a leading '-' included, return an empty string; the
		// limit keeps the index into tens below 12.
		if (integerPart.length() <= 12) {
			for (int i = integerPart.length() - 1; i > -1; i--) {
				// Every fourth digit from the right starts a new group unit, e.g. for "123456789"
				// units[0] goes in at the last digit, units[1] at the fifth from the right and
				// units[2] at the first.
				if ((integerPart.length() - i - 1) % 4 == 0)
					word = units[(integerPart.length() - i - 1) / 4] + word;
				// process one digit
				if (integerPart.charAt(i) == '-')
					word = negative + word;
				else {
					// Any character other than a digit or '-' throws NumberFormatException, so
					// signs, spaces and separators are not accepted.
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
				if (word.equals(digits[0]))
					word = ""; // remove zero at start
				else if (word.equals(negative + digits[0]))
					word = negative; // remove zero at start
				else if (word.length() > 0)
					word += "\u5143";
				// Only the first three fraction digits are written, each followed by its unit;
				// later digits are dropped, not rounded.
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
				// An integer part made only of zeroes other than the plain "0" handled above, e.g.
				// "00", yields an empty string.
				if (word.length() == 0 || word.equals(digits[0]) || word.equals(negative + digits[0]))
					word = "";
				else
					word += "\u5143\u6574";
			}
			// replaceAll reads these patterns as regular expressions; they hold no metacharacters,
			// so they match literally and remove a zero just before a group unit.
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
		if (integerPart.length() <= 12) {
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
				// A number with no integer digits, such as ".5" or "-0.5", still gets a leading
				// zero before the decimal point.
				if (word.length() == 0)
					word = digits[0]; // no integer part
				if (word.equals(negative)) {
					word = negative + digits[0]; // minus sign only
				}
				word += "\u70b9";
				// Every fraction digit is kept, so "1.50" writes two digits after the point; only
				// an all-zero fraction is dropped.
				for (int i = 0; i < fracPart.length(); i++) {
					int position = Integer.parseInt(String.valueOf(fracPart.charAt(i)));
					word += digits[position];
				}
			}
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
		getSecureRandom().nextBytes(number);
		String encoded = encodeBase64(number);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < encoded.length(); i++) {
			char c = encoded.charAt(i);
			
			// remove base64 characters from string
			if (c == '+') {
				// The replacement letters come from the low and high nibble of the first random
				// byte, so the result holds only letters and digits, and every '+' in one string
				// becomes the same letter.
				int offset = number[0] & 0xf;
				c = (char) ('A' + offset);
			} else if (c == '/') {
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
		// Bytes are read big-endian, so buf[0] becomes the top byte of number_high.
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
		Long[] longNumber = randomLongPair();
		// convert long numbers to binary data
		byte[] uuid = new byte[16];
		int pos = 0;
		long high_half = longNumber[0];
		// Writing big-endian again restores the exact byte order of randomLongPair's buffer.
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
		// Minutes since the epoch go in the last 4 bytes, big-endian, after the 16 UUID bytes;
		// parseTimestamp skips two longs to reach them.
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
		// Any id that fails to decode or holds fewer than 20 bytes lands in the catch and yields
		// the current time instead of an error.
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(TextUtils.base32Decode(id)));
			dis.readLong();
			dis.readLong();
			int datepart = dis.readInt();
			// Multiplying by a long literal makes the product a long, so a minute count above the
			// int millisecond range cannot overflow; the result is rounded down to the whole
			// minute.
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
		// Worked example: toPaddedHex(0x1A, 4) masks to 0x1A, sets bit 16 to get "1001a", then
		// drops the marker digit to return "001a". The length must stay below 16, since a shift by
		// 64 wraps to 0 for a long.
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
		// Four characters per three input bytes, rounded up, e.g. 4 bytes give 8 characters.
		char[] out = new char[((data.length + 2) / 3) * 4];
		for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
			boolean quad = false;
			boolean trip = false;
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
			// Index 64 is the '=' padding character, used when the group lacks its second or third
			// byte.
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
		char[] data = encoded.toCharArray();
		// count valid characters
		int count = data.length;
		for (int i = 0; i < data.length; i++) {
			// Characters above U+00FF are tested before the lookup because the table has only 256
			// entries; these and all characters with a negative table value are ignored.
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
				accum <<= 6;
				shift += 6;
				accum |= value;
				if (shift >= 8) {
					shift -= 8;
					// Bits above shift may overflow the int accumulator; only the 8 bits below it
					// are taken.
					out[index++] = (byte) ((accum >> shift) & 0xff);
				}
			}
		}
		// Both passes must agree on the valid characters; a mismatch is raised as an Error.
		if (index != out.length)
			throw new Error(new StringBuffer("Miscalculated data length (wrote ").append(index).append(" instead of ").append(out.length).append(")").toString());
		return out;
	}
	
	/**
	 * Ballot box character (U+2610).
	 */
	public static final char ballotBox = '\u2610';
	// secure random number generator
	private static volatile SecureRandom secureRandom = null;
	// Alphabet for Base64 data
	private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
	
	/**
	 * Base64 value of each character, negative for characters outside the alphabet.
	 */
	private static byte[] base64DecodeTable = new byte[256];
	
	private static char[] symbolChars = new char[] { 'a', 'A', '\u2160', '\u2170', '\u2460', '\u2474', '\u2776', '\u3220' };
	
	/**
	 * Encloses text with single quotes, doubles internal single quotes and escapes backslashes and control characters.
	 * @param source  text to quote
	 * @return SQL quoted string
	 */
	public static String quoteSql(String source) {
		StringBuffer result = new StringBuffer();
		result.append("'");
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// Backslashes are doubled first so that the escapes written below stay unambiguous;
			// unquoteSql reverses each rule.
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
		String text = source.trim();
		// A lone "'" both starts and ends with a quote and returns an empty string; unquoted text
		// is returned trimmed but otherwise unchanged.
		if (text.startsWith("'") && text.endsWith("'")) {
			StringBuffer result = new StringBuffer();
			for (int i = 1; i < text.length() - 1; i++) {
				char c = text.charAt(i);
				// A backslash just before the closing quote has no escape partner and is kept as
				// is.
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
	
}
