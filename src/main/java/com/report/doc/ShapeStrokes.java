package com.report.doc;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Strokes that repeat a tile shape along the stroked path, such as double or wavy lines.
 */
public class ShapeStrokes {

	/**
	 * The tile is scaled so that its height is the stroke width and laid along the path,
	 * centred on it, one tile width after the other.
	 */
	public static Stroke create(Shape tile, float width) {
		return new TileStroke(tile, width);
	}

	static class TileStroke implements Stroke {
		private final Shape tile;
		private final double advance;

		TileStroke(Shape shape, float width) {
			Rectangle2D b = shape.getBounds2D();
			double s = b.getHeight() > 0 ? width / b.getHeight() : 1;
			AffineTransform t = AffineTransform.getScaleInstance(s, s);
			t.translate(-b.getX(), -b.getY() - b.getHeight() / 2);
			tile = t.createTransformedShape(shape);
			advance = Math.max(b.getWidth() * s, 1);
		}

		public Shape createStrokedShape(Shape p) {
			GeneralPath result = new GeneralPath();
			double[] c = new double[6];
			double mx = 0, my = 0, lx = 0, ly = 0, rest = 0;
			for (PathIterator it = new FlatteningPathIterator(p.getPathIterator(null), 0.5); !it.isDone(); it.next()) {
				int type = it.currentSegment(c);
				if (type == PathIterator.SEG_MOVETO) {
					mx = lx = c[0]; my = ly = c[1]; rest = 0;
					continue;
				}
				if (type == PathIterator.SEG_CLOSE) {
					c[0] = mx; c[1] = my;
				}
				double dx = c[0] - lx, dy = c[1] - ly, len = Math.sqrt(dx * dx + dy * dy);
				double angle = Math.atan2(dy, dx);
				double d = rest;
				while (d < len) {
					AffineTransform t = AffineTransform.getTranslateInstance(lx + dx * d / len, ly + dy * d / len);
					t.rotate(angle);
					result.append(t.createTransformedShape(tile), false);
					d += advance;
				}
				rest = d - len;
				lx = c[0]; ly = c[1];
			}
			return result;
		}
	}
}
