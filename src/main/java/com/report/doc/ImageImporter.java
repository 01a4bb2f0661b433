package com.report.doc;

import java.awt.image.BufferedImage;

/**
 * Turns a picture (pasted, dropped or opened as a file) into a page: a blank element of the
 * picture's size that holds one image element with the picture as PNG data.
 */
public class ImageImporter {

	public static DocElement fromImage(DocumentContext context, BufferedImage image, String name) {
		ImageElement img = new ImageElement(context);
		img.imageData = GraphicsUtil.toPngDataUri(image);
		img.width = image.getWidth();
		img.height = image.getHeight();
		if (name.length() > 0)
			img.name = name;
		DocElement page = new DocElement(context);
		page.name = "__blank";
		page.width = img.width;
		page.height = img.height;
		page.children.add(img);
		return page;
	}
}
