/*
 * Turns colour text into Color and back, and mixes colours. parseColor maps a known name to its
 * hex form through namedColors, then reads hex or rgb() notation, falling back to the caller's
 * default; the other methods take null as no colour.
 */
package com.hg.util;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Colours as text: names, "#rgb", "#rrggbb", "#aarrggbb" and "rgb(r,g,b)".
 */
public class ColorUtil {
	/** Colour names and their "#rrggbb" values. */
	public static final Map namedColors = new LinkedHashMap();
	static {
		// One comma-separated string of name=#rrggbb pairs; names are lower case to match the
		// lowered input of parseColor, and the map keeps this order.
		String[] pairs = ("black=#000000,white=#ffffff,red=#ff0000,green=#008000,blue=#0000ff,"
				+ "yellow=#ffff00,cyan=#00ffff,magenta=#ff00ff,gray=#808080,silver=#c0c0c0,"
				+ "maroon=#800000,olive=#808000,lime=#00ff00,aqua=#00ffff,teal=#008080,navy=#000080,"
				+ "fuchsia=#ff00ff,purple=#800080,orange=#ffa500,brown=#a52a2a,pink=#ffc0cb,"
				+ "gold=#ffd700,indigo=#4b0082,violet=#ee82ee,crimson=#dc143c,coral=#ff7f50,"
				+ "chocolate=#d2691e,tomato=#ff6347,salmon=#fa8072,orchid=#da70d6,plum=#dda0dd,"
				+ "tan=#d2b48c,khaki=#f0e68c,sienna=#a0522d,peru=#cd853f,darkred=#8b0000,"
				+ "darkgreen=#006400,darkblue=#00008b,darkcyan=#008b8b,darkmagenta=#8b008b,"
				+ "darkorange=#ff8c00,darkviolet=#9400d3,darkgray=#a9a9a9,dimgray=#696969,"
				+ "lightgray=#d3d3d3,lightblue=#add8e6,lightgreen=#90ee90,lightyellow=#ffffe0,"
				+ "steelblue=#4682b4,royalblue=#4169e1,seagreen=#2e8b57,slateblue=#6a5acd,"
				+ "slategray=#708090,firebrick=#b22222,forestgreen=#228b22,goldenrod=#daa520,"
				+ "hotpink=#ff69b4,deeppink=#ff1493,dodgerblue=#1e90ff,turquoise=#40e0d0,"
				+ "midnightblue=#191970,olivedrab=#6b8e23,cadetblue=#5f9ea0,mediumpurple=#9370db")
				.split(",");
		for (int i = 0; i < pairs.length; i++) {
			int p = pairs[i].indexOf('=');
			namedColors.put(pairs[i].substring(0, p), pairs[i].substring(p + 1));
		}
	}

	/** The colour that the text names, def for empty or unreadable text. */
	public static Color parseColor(String text, Color def) {
		if (text == null)
			return def;
		String s = text.trim().toLowerCase();
		if (s.length() == 0)
			return def;
		// A name becomes its hex text here and goes through the '#' branch below: "navy" becomes
		// "#000080".
		if (namedColors.containsKey(s))
			s = (String) namedColors.get(s);
		try {
			if (s.startsWith("#")) {
				String h = s.substring(1);
				// Three digits double each one: "#f80" becomes "ff8800".
				if (h.length() == 3)
					h = new StringBuffer().append(h.charAt(0)).append(h.charAt(0)).append(h.charAt(1))
							.append(h.charAt(1)).append(h.charAt(2)).append(h.charAt(2)).toString();
				if (h.length() == 6)
					return new Color(Integer.parseInt(h, 16));
				// Eight digits are alpha first, parsed as long because ff000000 is too large for
				// an int, then narrowed so the top byte becomes alpha.
				if (h.length() == 8)
					return new Color((int) Long.parseLong(h, 16), true);
			} else if (s.startsWith("rgb")) {
				String[] v = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(",");
				// An optional fourth value is an opacity from 0 to 1, scaled to 0-255: 0.5 gives
				// 128.
				int a = v.length > 3 ? (int) Math.round(Double.parseDouble(v[3].trim()) * 255) : 255;
				return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
						Integer.parseInt(v[2].trim()), a);
			}
		} catch (RuntimeException e) {
		}
		// Also reached by hex of another length, text that is neither hex nor rgb, and any parse
		// failure.
		return def;
	}

	/** "#rrggbb"; "" for no colour. */
	public static String toHex(Color color) {
		if (color == null)
			return "";
		// Alpha is dropped, and toHexString omits leading zeros, so blue gives "ff", padded to
		// "#0000ff".
		String h = Integer.toHexString(color.getRGB() & 0xffffff);
		return "#" + "000000".substring(h.length()) + h;
	}

	/** Black on light colours, white on dark ones. */
	public static Color contrastOf(Color color) {
		if (color == null)
			return Color.black;
		// Weighted brightness from 0 to 255: pure red gives about 76, below 128, so white.
		double y = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
		return y >= 128 ? Color.black : Color.white;
	}

	/** The colour ratio of the way from c1 to c2 (0 gives c1, 1 gives c2). */
	public static Color blend(Color c1, Color c2, double ratio) {
		if (c1 == null)
			return c2;
		if (c2 == null)
			return c1;
		// Clamping keeps each channel in range; halfway from 0 to 255 rounds 127.5 to 128.
		double r = Math.max(0, Math.min(1, ratio));
		return new Color((int) Math.round(c1.getRed() + (c2.getRed() - c1.getRed()) * r),
				(int) Math.round(c1.getGreen() + (c2.getGreen() - c1.getGreen()) * r),
				(int) Math.round(c1.getBlue() + (c2.getBlue() - c1.getBlue()) * r),
				(int) Math.round(c1.getAlpha() + (c2.getAlpha() - c1.getAlpha()) * r));
	}
}
