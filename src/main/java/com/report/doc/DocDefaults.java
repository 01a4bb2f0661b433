package com.report.doc;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * What a document shows when it does not say: its thumbnail and its title.
 */
public class DocDefaults {

	public static BufferedImage defaultThumbnail(DocumentContext doc) {
		return ImageLoader.makeThumbnail(doc);
	}

	/**
	 * The title given, else the file name without its extension, else "".
	 */
	public static String resolveTitle(DocumentContext doc, String title) {
		if (title != null && title.length() > 0) {
			return title;
		}
		String name = doc.sourceName == null ? "" : new File(doc.sourceName).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
