package com.hg.doc;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * Fonts of the document model: the default faces and sizes, and fonts made from a face name,
 * style and size.
 */
public class XFont {
	public static final String defaultFontName = "SansSerif";
	public static final String titleFontName = "Serif";
	public static final int defaultFontSize = 14;

	public static Font createFont(String name, int style, int size) {
		return new Font(name == null || name.length() == 0 ? defaultFontName : name, style, size);
	}

	/**
	 * A run aligned "super" or "sub" gets a raised or lowered font.
	 */
	public static Font createFont(String name, int style, int size, String align) {
		Font font = createFont(name, style, size);
		if ("super".equals(align) || "sub".equals(align)) {
			Map attrs = new HashMap();
			attrs.put(TextAttribute.SUPERSCRIPT, "super".equals(align) ? TextAttribute.SUPERSCRIPT_SUPER : TextAttribute.SUPERSCRIPT_SUB);
			font = font.deriveFont(attrs);
		}
		return font;
	}

	/**
	 * The name a Windows document gives the font: Java's logical fonts become their usual
	 * Windows faces, other names stay.
	 */
	public static String toWinName(String name) {
		String[][] names = { { "SansSerif", "Arial" }, { "Dialog", "Arial" }, { "Serif", "Times New Roman" },
				{ "Monospaced", "Courier New" }, { "DialogInput", "Courier New" } };
		for (int i = 0; i < names.length; i++) {
			if (names[i][0].equalsIgnoreCase(name)) {
				return names[i][1];
			}
		}
		return name == null || name.length() == 0 ? "Arial" : name;
	}
}
