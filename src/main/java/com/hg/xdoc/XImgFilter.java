package com.hg.xdoc;

/**
 * An image filter added beside the built-in ones; the property panel lists it by name with its
 * description.
 */
public interface XImgFilter {
	String getName();

	String getDescription();
}
