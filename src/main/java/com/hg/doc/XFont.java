package com.hg.doc;

import java.awt.Font;
import java.io.File;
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

	/** The font families installed on this machine. */
	public static String[] getOSFontNames() {
		return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	/** The face that labels and titles of embedded files use. */
	public static final String superFontName = defaultFontName;
	private static HashMap fontFiles;

	/**
	 * The file of an installed font, found by its face name, else by its family for a plain
	 * font; null when this machine has none, and the text is then drawn as outlines.
	 */
	public static synchronized String getFontFilePath(Font font) {
		if (fontFiles == null) {
			fontFiles = new HashMap();
			String home = System.getProperty("user.home");
			String[] dirs = {System.getProperty("java.home") + "/lib/fonts", "/usr/share/fonts", "/usr/local/share/fonts",
				home + "/.fonts", home + "/.local/share/fonts", "C:/Windows/Fonts", "/Library/Fonts", home + "/Library/Fonts"};
			for (int i = 0; i < dirs.length; i++) {
				scanFonts(new File(dirs[i]));
			}
		}
		String path = (String) fontFiles.get(font.getFontName());
		if (path == null && font.getStyle() == Font.PLAIN) {
			path = (String) fontFiles.get(font.getFamily() + "/");
		}
		return path;
	}

	private static void scanFonts(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName().toLowerCase();
			if (files[i].isDirectory()) {
				scanFonts(files[i]);
			} else if (name.endsWith(".ttf") || name.endsWith(".ttc")) {
				try {
					Font f = Font.createFont(Font.TRUETYPE_FONT, files[i]);
					String face = f.getFontName();
					if (!fontFiles.containsKey(face)) {
						fontFiles.put(face, files[i].getPath());
					}
					// the regular face stands for its family
					if (face.equals(f.getFamily()) || face.endsWith(" Regular") || face.endsWith(" Book")) {
						if (!fontFiles.containsKey(f.getFamily() + "/")) {
							fontFiles.put(f.getFamily() + "/", files[i].getPath());
						}
					}
				} catch (Exception ex) {
					// not a font that AWT reads
				}
			}
		}
	}

	/**
	 * Points of a size given by its Chinese name (初号 .. 八号, 小一 ..), or as a number.
	 */
	public static int parseFontSize(String size) {
		String[] names = { "初号", "小初", "一号", "小一", "二号", "小二", "三号", "小三", "四号", "小四", "五号", "小五", "六号", "小六", "七号", "八号" };
		double[] points = { 42, 36, 26, 24, 22, 18, 16, 15, 14, 12, 10.5, 9, 7.5, 6.5, 5.5, 5 };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(size)) {
				return (int) Math.round(points[i]);
			}
		}
		try {
			return (int) Math.round(Double.parseDouble(size.trim()));
		} catch (RuntimeException e) {
			return defaultFontSize;
		}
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

	/** The named font sizes, largest first, in points; FONT_SIZE_CN and FONT_SIZE_EN name them. */
	public static final String[] FONT_SIZE = { "42", "36", "26", "24", "22", "18", "16", "15", "14", "12",
			"10.5", "9", "7.5", "6.5", "5.5", "5" };
	public static final String[] FONT_SIZE_CN = { "初号", "小初", "一号", "小一",
			"二号", "小二", "三号", "小三", "四号", "小四", "五号",
			"小五", "六号", "小六", "七号", "八号" };
	public static final String[] FONT_SIZE_EN = { "No. 0", "Small 0", "No. 1", "Small 1", "No. 2", "Small 2",
			"No. 3", "Small 3", "No. 4", "Small 4", "No. 5", "Small 5", "No. 6", "Small 6", "No. 7", "No. 8" };
}
