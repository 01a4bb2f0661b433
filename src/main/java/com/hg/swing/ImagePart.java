package com.hg.swing;

import java.awt.image.BufferedImage;

/**
 * An image to be stored once in a package: two parts are equal when their images have the same
 * size and pixels. The file name follows the relationship id.
 */
public class ImagePart {
	private final BufferedImage image;
	private String relId;

	public ImagePart(BufferedImage image) {
		this.image = image;
	}

	public String getRelId() {
		return relId;
	}

	public void setRelId(String relId) {
		this.relId = relId;
	}

	public String getFileName() {
		return "image_" + relId + ".png";
	}

	public boolean equals(Object o) {
		if (!(o instanceof ImagePart)) return false;
		BufferedImage b = ((ImagePart) o).image;
		int w = image.getWidth(), h = image.getHeight();
		if (b.getWidth() != w || b.getHeight() != h) return false;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (image.getRGB(x, y) != b.getRGB(x, y)) return false;
			}
		}
		return true;
	}

	public int hashCode() {
		return image.getWidth() * 31 + image.getHeight();
	}
}
