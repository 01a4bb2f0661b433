package com.report.doc;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * How an image tiles a box. Pattern and texture library images ("@p", "&p", "@t", "&t", also
 * tinted with "$") keep their own size; the plain repeat ("") fits a whole number of tiles.
 */
public class PatternPaint {
	private final String name;

	public PatternPaint(String name) {
		this.name = name;
	}

	/**
	 * @return the paint for a library pattern or texture name, else null
	 */
	public static PatternPaint forName(String name) {
		if (name == null || name.length() == 0 || GraphicsUtil.isPlainPaintName(name)) {
			return null;
		}
		return new PatternPaint(name);
	}

	public TexturePaint createPaint(BufferedImage img, int width, int height) {
		if (name.length() > 0 || width <= 0 || height <= 0) {
			return new TexturePaint(img, new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight()));
		}
		// For example width 250 and an image 100 wide give 3 tiles, each 83.3 wide.
		int nx = Math.max((int) Math.round((double) width / img.getWidth()), 1);
		int ny = Math.max((int) Math.round((double) height / img.getHeight()), 1);
		return new TexturePaint(img, new Rectangle2D.Double(0, 0, (double) width / nx, (double) height / ny));
	}
}
