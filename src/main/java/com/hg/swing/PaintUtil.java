package com.hg.swing;

import java.awt.Color;
import java.awt.Paint;

/**
 * Paints shared by the drawing code.
 */
public class PaintUtil {
	/**
	 * The fill of shape previews.
	 */
	public static Paint getFillPaint() {
		return new Color(0xc6, 0xd9, 0xf1);
	}
}
