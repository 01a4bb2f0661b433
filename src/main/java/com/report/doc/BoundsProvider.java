package com.report.doc;

import java.awt.geom.Rectangle2D;

/**
 * Supplies the glyph bounds of a ShapeTextElement when they are computed elsewhere.
 */
public interface BoundsProvider {
	Rectangle2D getBounds();
}
