package com.hg.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Typed reads from maps whose values are often text ("10.5" reads as the int 10).
 */
public class MapUtil {
	/** "" if the key is missing. */
	public static String getString(Map map, String key) {
		return getString(map, key, "");
	}

	public static String getString(Map map, String key, String def) {
		Object value = map.get(key);
		return value != null ? value.toString() : def;
	}

	public static Object get(Map map, String key, Object def) {
		Object value = map.get(key);
		return value != null ? value : def;
	}

	public static int getInt(Map map, String key, int def) {
		return NumberUtil.parseInt(map.get(key), def);
	}

	public static long getLong(Map map, String key, long def) {
		Object value = map.get(key);
		if (value instanceof Number)
			return ((Number) value).longValue();
		try {
			return Long.parseLong(NumberUtil.toText(value).trim());
		} catch (NumberFormatException e) {
			return (long) NumberUtil.parseDouble(value, def);
		}
	}

	public static boolean getBoolean(Map map, String key, boolean def) {
		return NumberUtil.parseBoolean(map.get(key), def);
	}

	/** The key of the map that equals name ignoring case, else name itself. */
	public static String resolveKey(Map map, String name) {
		if (map.containsKey(name))
			return name;
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (key instanceof String && ((String) key).equalsIgnoreCase(name))
				return (String) key;
		}
		return name;
	}
}
