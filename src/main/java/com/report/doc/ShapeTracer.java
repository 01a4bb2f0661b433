package com.report.doc;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * Traces the dark parts of an image (grey level at or below the threshold) as one shape.
 */
public class ShapeTracer {
	public static Shape trace(BufferedImage img, int threshold) {
		GeneralPath runs = new GeneralPath();
		int w = img.getWidth(), h = img.getHeight();
		for (int y = 0; y < h; y++) {
			int start = -1;
			for (int x = 0; x <= w; x++) {
				boolean dark = false;
				if (x < w) {
					int c = img.getRGB(x, y);
					// transparent pixels count as light
					dark = (c >>> 24) > 127 && ((((c >> 16) & 0xFF) * 77 + ((c >> 8) & 0xFF) * 151 + (c & 0xFF) * 28) >> 8) <= threshold;
				}
				if (dark && start < 0) {
					start = x;
				} else if (!dark && start >= 0) {
					runs.append(new Rectangle(start, y, x - start, 1), false);
					start = -1;
				}
			}
		}
		return new Area(runs);
	}
}
