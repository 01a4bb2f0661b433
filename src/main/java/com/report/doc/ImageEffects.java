package com.report.doc;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Applies image effects named in a comma separated list: gray, binary, outline, flipH, flipV,
 * flip and rotate:degrees. Unknown names leave the image as it is.
 */
public class ImageEffects {

	/**
	 * @param tip names the image in the message of an effect that fails
	 */
	public static BufferedImage apply(BufferedImage img, String value, String tip) {
		if (img == null || value == null) {
			return img;
		}
		String[] effects = value.split(",");
		for (int i = 0; i < effects.length; i++) {
			String e = effects[i].trim();
			try {
				if (e.equals("gray")) {
					BufferedImage copy = copy(img);
					GraphicsUtil.toGrayscale(copy);
					img = copy;
				} else if (e.equals("binary")) {
					img = GraphicsUtil.binarize(img, Color.BLACK, Color.WHITE);
				} else if (e.equals("outline")) {
					img = GraphicsUtil.erodedImage(img, 128, Color.BLACK, Color.WHITE);
				} else if (e.equals("flipH")) {
					img = GraphicsUtil.flipHorizontal(copy(img));
				} else if (e.equals("flipV")) {
					img = GraphicsUtil.flipVertical(copy(img));
				} else if (e.equals("flip")) {
					img = GraphicsUtil.flipBoth(copy(img));
				} else if (e.startsWith("rotate:")) {
					img = GraphicsUtil.rotateImage(copy(img), Integer.parseInt(e.substring(7).trim()));
				}
			} catch (RuntimeException ex) {
				throw new IllegalArgumentException(tip + ": " + e, ex);
			}
		}
		return img;
	}

	private static BufferedImage copy(BufferedImage img) {
		BufferedImage c = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		c.getGraphics().drawImage(img, 0, 0, null);
		return c;
	}
}
