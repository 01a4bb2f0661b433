package com.report.doc;

import java.awt.Dimension;

/**
 * The size an input field of a kind gets when it is dropped into a page.
 */
public class WidgetSizes {
	private static final String[] KINDS = { "textarea", "list", "image", "check", "radio", "xdoc", "file" };
	private static final int[][] SIZES = { { 192, 72 }, { 96, 72 }, { 96, 96 }, { 24, 24 }, { 24, 24 },
			{ 192, 24 }, { 192, 24 } };

	public static Dimension sizeOf(String kind) {
		for (int i = 0; i < KINDS.length; i++)
			if (KINDS[i].equals(kind))
				return new Dimension(SIZES[i][0], SIZES[i][1]);
		return new Dimension(96, 24);
	}
}
