package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * An image library that the setting doc.xImgLib names by class; its images are referred to as
 * "@x" + name + "_" + image name.
 */
public interface XImgLib {
	String getName();

	BufferedImage getImg(String name);
}
