package com.hg.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's texts, from the bundle com/hg/util/messages.properties.
 */
public class Messages {
	private static ResourceBundle bundle;

	private static synchronized ResourceBundle bundle() {
		if (bundle == null)
			bundle = ResourceBundle.getBundle("com.hg.util.messages");
		return bundle;
	}

	/** The text of the key with {0}, {1}... filled from args; the key itself if it has none. */
	public static String get(String key, Object... args) {
		String text = getOrDefault(key, key);
		for (int i = 0; i < args.length; i++)
			text = TextUtils.replace(text, "{" + i + "}", String.valueOf(args[i]));
		return text;
	}

	public static String getOrDefault(String key, String fallback) {
		try {
			return bundle().getString(key);
		} catch (MissingResourceException e) {
			return fallback;
		}
	}

	public static boolean isChinese() {
		return Locale.getDefault().getLanguage().equals("zh");
	}

	/** "zh_CN" for Chinese, else "en". */
	public static String getLocaleName() {
		return isChinese() ? "zh_CN" : "en";
	}

	/** The name of the default locale, such as "en_US", that number formats are made for. */
	public static String localeSuffix() {
		return Locale.getDefault().toString();
	}

	public static int byLocale(int chinese, int other) {
		return isChinese() ? chinese : other;
	}

	/** Whether the built-in labels, written in Chinese, are shown as they are. */
	public static boolean isFlagSet() {
		return isChinese();
	}
}
