/*
 * Two mirror loops map each character: the space and the ideographic space swap, and printable
 * ASCII 0x21 to 0x7E shifts by 0xFEE0 to U+FF01 to U+FF5E, so 'A' (0x41) becomes U+FF21. All other
 * characters pass through unchanged.
 */
package com.hg.util;

/**
 * Full-width and half-width forms of ASCII letters, digits, signs and the space.
 */
public class WidthConverter {
	public static String toFullWidth(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ')
				c = '\u3000';
			else if (c > ' ' && c < 0x7f)
				c = (char) (c + 0xfee0);
			sb.append(c);
		}
		return sb.toString();
	}

	public static String toHalfWidth(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\u3000')
				c = ' ';
			else if (c > 0xff00 && c < 0xff5f)
				c = (char) (c - 0xfee0);
			sb.append(c);
		}
		return sb.toString();
	}
}
