/*
 * Tests the text helpers: formatValue's format codes, the numeral series and spreadsheet column
 * names, CSV parsing and escaping, #name# placeholders, date parsing by string length and HTTP
 * dates, and mailto URI splitting. The default locale is set to US only while formatValue is
 * tested and is restored in finally.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class TextTest {
	@Test
	public void formatValueAppliesEachFormat() {
		Locale old = Locale.getDefault();
		// The "c" and "n:" formats follow the default locale, so US fixes "$" as the symbol, ","
		// for grouping and "." for decimals.
		Locale.setDefault(Locale.US);
		try {
			assertEquals("1,234.50", TextUtils.formatValue("1234.5", "n:#,##0.00"));
			// "n_de_DE" names its own locale, giving "." for grouping and "," for decimals
			// whatever the default is.
			assertEquals("1.234,5", TextUtils.formatValue("1234.5", "n_de_DE"));
			assertEquals("$3.00", TextUtils.formatValue("3", "c"));
			assertEquals("2024/01/15", TextUtils.formatValue("2024-01-15", "d:yyyy/MM/dd"));
			// A value that does not parse as a date is returned as it is.
			assertEquals("abc", TextUtils.formatValue("abc", "d:yyyy"));
			assertEquals("ABC", TextUtils.formatValue("abc", "u"));
			assertEquals("\u4e00\u767e\u4e8c\u5341\u4e09", TextUtils.formatValue("123", "cn"));
			assertEquals("\u4e8c\u25cb\u4e8c\u56db\u5e74\u4e00\u6708\u5341\u4e94\u65e5", TextUtils.formatValue("2024-01-15", "cd"));
			assertEquals("\u7532\u8fb0\u5e74\u6b63\u6708\u521d\u4e00", TextUtils.formatValue("2024-02-10", "cld"));
			assertEquals("\u9ad4", TextUtils.formatValue("\u4f53", "\u7e41"));
			assertEquals("\u4f53", TextUtils.formatValue("\u9ad4", "\u7b80"));
			assertEquals("\uff21\uff11", TextUtils.formatValue("A1", "\u5168"));
			assertEquals("A1", TextUtils.formatValue("\uff21\uff11", "\u534a"));
			// Each comma-separated value is mapped on its own: 2 falls in 0~9 and gives low, 50
			// falls in 10~99 and gives high, and x matches no range, so it takes the empty key's
			// label, other.
			assertEquals("low,high,other", TextUtils.formatValue("2,50,x", "dict:0~9=low;10~99=high;=other"));
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void numeralsFollowTheirSymbol() {
		// A numeral is the nth symbol of the series that starts with the given symbol, so 'A' and
		// 3 give C.
		assertEquals("C", TextUtils.toNumeral('A', 3));
		assertEquals("\u2163", TextUtils.toNumeral('\u2160', 4));
		assertEquals("\u4e59", TextUtils.toNumeral('\u7532', 2));
		assertEquals("\u4e11", TextUtils.toNumeral('\u5b50', 14));
		// Column names count from zero: 0 is A, 25 is Z, 26 is AA, and so 27 is AB.
		assertEquals("AB", TextUtils.columnName(27));
	}

	@Test
	public void csvParsesQuotesAndEscapesBack() {
		// A quoted field keeps its comma, and a doubled quote inside quotes reads as one quote.
		List rows = TextUtils.parseCsv("a,\"b,c\"\n1,\"x\"\"y\"");
		assertEquals(Arrays.asList("a", "b,c"), rows.get(0));
		assertEquals(Arrays.asList("1", "x\"y"), rows.get(1));
		// Escaping is the reverse: a value with a quote is wrapped in quotes with the quote
		// doubled, and a plain value is left unchanged.
		assertEquals("\"x\"\"y\"", TextUtils.csvEscape("x\"y"));
		assertEquals("plain", TextUtils.csvEscape("plain"));
	}

	@Test
	public void placeholdersTakeTheirValues() {
		java.util.Map values = new java.util.HashMap();
		values.put("name", "Ann");
		// A placeholder with no value is replaced by an empty string, not left in the text.
		assertEquals("Dear Ann, !", TextUtils.replacePlaceholders("Dear #name#, #missing#!", values));
	}

	@Test
	public void datesParseByLengthAndFormat() {
		// parse2 chooses the format by the string's shape: a bare time, or a date with only an
		// hour, where minutes and seconds become zero.
		assertEquals("12:30:45", DateUtil.formatTime(DateUtil.parse2("12:30:45")));
		assertEquals("2024-01-15 08:00:00", DateUtil.formatDateTime(DateUtil.parse2("2024-01-15 08")));
		// The second date is subtracted from the first, so the 16th minus the 15th is one day,
		// 86,400,000 ms.
		assertEquals(86400000L, DateUtil.diffMillisOfStrings("2024-01-16", "2024-01-15"));
		// Epoch zero in HTTP date form, with the day of the month not padded with a zero.
		assertEquals("Thu, 1 Jan 1970 00:00:00 GMT", DateUtil.formatHttpDate(new Date(0)));
	}

	@Test
	public void mailtoSplitsRecipientsSubjectAndBody() {
		MailtoUri m = new MailtoUri("a@x.example?cc=b@x.example&subject=Hi%20there&body=Line%0A2");
		// The cc address is appended to the main recipient, joined by a comma.
		assertEquals("a@x.example,b@x.example", m.getRecipients());
		// The subject is percent-decoded. The argument is the value returned when the URI has no
		// subject, as the last line shows.
		assertEquals("Hi there", m.getSubject("none"));
		assertEquals("Line\n2", m.getBody(""));
		assertEquals("none", new MailtoUri("c@x.example").getSubject("none"));
	}
}
