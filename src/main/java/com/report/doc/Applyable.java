package com.report.doc;

import java.awt.image.BufferedImage;

/**
 * Supplies the image that shows a list item, as the icon lists (ShapeList) draw it.
 */
public interface Applyable {
	BufferedImage getImage(Object item);
}
