package com.report.doc;

import java.util.Locale;

/**
 * Converts an integer value to a string.
 * 
 */
class NumberFormatter {

	private static final String[] ALPHABET = { "a", "b", "c", "d", "e", "f",
			"g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s",
			"t", "u", "v", "w", "x", "y", "z", };
	private static final String[] ROMAN_SYMBOLS = { "m", "cm", "d", "cd", "c",
			"xc", "l", "xl", "x", "ix", "v", "iv", "i", };
	private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90,
			50, 40, 10, 9, 5, 4, 1, };

	private static final int DECIMAL = 5;

	private static final int LOWER_ALPHA = 4;

	private static final int LOWER_ROMAN = 2;

	private static final int NONE = 0;

	private static final int UPPER_ALPHA = 3;

	private static final int UPPER_ROMAN = 1;

	/**
	 * Formats the given number with the specified format.
	 * 
	 * @param num
	 *            the number to format
	 * @param formatCode
	 *            int code of the format to use
	 * @return String representation of num in the given format
	 * @see NONE
	 * @see UPPER_ROMAN
	 * @see LOWER_ROMAN
	 * @see UPPER_ALPHA
	 * @see LOWER_ALPHA
	 * @throws IllegalArgumentException
	 *             if num is out of the range supported by the given format
	 */
	public static String format(int num, int formatCode) {
		// NONE, DECIMAL and any unknown code give plain decimal digits.
		switch (formatCode) {
		case UPPER_ROMAN:
			return toRoman(num).toUpperCase(Locale.ROOT);
		case LOWER_ROMAN:
			return toRoman(num);
		case UPPER_ALPHA:
			return toAlphabetic(num).toUpperCase(Locale.ROOT);
		case LOWER_ALPHA:
			return toAlphabetic(num);
		case DECIMAL:
			return String.valueOf(num);
		}
		return String.valueOf(num);
	}

	/**
	 * Bijective base-26: 1→a, 26→z, 27→aa, 52→az, 53→ba, 702→zz, 703→aaa. Zero or negative input
	 * throws.
	 */
	private static String toAlphabetic(int num) {
		if (num <= 0) {
			throw new IllegalArgumentException("Unsupported number: " + num);
		}
		if (num < 27) {
			return ALPHABET[num - 1];
		} else {
			long asdf = num;
			StringBuffer sb = new StringBuffer();
			long i = 26;
			int max = 0;
			// 计算所需的字母位数
			do {				
				// i is the largest value that max+1 letters can hold (26, 702, 18278, ...). Throws
				// once the next bound passes Integer.MAX_VALUE.
				if (asdf <= i) {
					break;
				}
				i = i * 26 + 26;
				max++;
				if( i > Integer.MAX_VALUE ){
					throw new IllegalArgumentException("Unsupported number: "	+ asdf);
				}
			}
			while ( true );
			for (int k = max; k > 0; k--) {
				long l = 0;
				long m = 1;
				for (int n = 0; n < k; n++) {
					m *= 26;
					l = l * 26 + 26;
				}

				// For each leading letter, subtract 26^k until the remainder fits in k letters,
				// i.e. is at most l. For 703: a, then 27 becomes a, then 1 is a.
				int i1 = 0;
				while (asdf > l) {
					i1++;
					asdf -= m;
				}
				sb.append(ALPHABET[i1 - 1]);
			}
			sb.append(ALPHABET[(int) asdf - 1]);
			return sb.toString();
		}
	}

	/**
	 * Greedy subtraction over the descending value table, e.g. 1994→mcmxciv. There is no upper
	 * limit, so 4000→mmmm. Zero or negative input throws.
	 */
	private static String toRoman(int num) {
		if (num <= 0) {
			throw new IllegalArgumentException("Unsupported number: " + num);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < ROMAN_SYMBOLS.length; i++) {     
			String symbol = ROMAN_SYMBOLS[i];
			int value = ROMAN_VALUES[i];
			while (num >= value) {
				num -= value;
				buffer.append(symbol);
			}
		}
		return buffer.toString();
	}
}
