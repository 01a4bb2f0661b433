package com.report.doc;

/**
 * What a page renderer needs of the designer to give page metrics in pixels: its zoom and grid.
 * Application is one; the document core depends on this rather than on the window classes.
 */
public interface PageScale {
	int toPixels(double units);

	int getGridSize();
}
