package com.report.doc;

import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A fill mode named in an image reference as "#(mode)name", such as "#(zoom)a.png": the image
 * fills the shape's bounds in that mode (see ImageElement's FILL_ constants).
 */
public class ImagePaintSpec {
	private final String mode;

	private ImagePaintSpec(String mode) {
		this.mode = mode;
	}

	/**
	 * @return the spec named in the reference, or null when it names no mode
	 */
	public static ImagePaintSpec fromName(String name) {
		if (name != null && name.startsWith("#(") && name.indexOf(')') > 2) {
			return new ImagePaintSpec(name.substring(2, name.indexOf(')')));
		}
		return null;
	}

	public TexturePaint createPaint(BufferedImage img, Rectangle bounds) {
		TexturePaint tp = GraphicsUtil.createTexturePaint(img, mode, Math.max(bounds.width, 1), Math.max(bounds.height, 1), 0, true, "");
		Rectangle2D a = tp.getAnchorRect();
		return new TexturePaint(tp.getImage(), new Rectangle2D.Double(a.getX() + bounds.x, a.getY() + bounds.y, a.getWidth(), a.getHeight()));
	}
}
