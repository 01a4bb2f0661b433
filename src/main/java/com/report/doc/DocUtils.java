package com.report.doc;

/**
 * Small helpers about documents shown in the designer's lists.
 */
public class DocUtils {
	/** The icon of an embedded document: by its format, "xdoc" when it has none. */
	public static String getIconName(CdocView view) {
		String format = view.getAttribute("format");
		return format == null || format.length() == 0 ? "xdoc" : format;
	}
}
