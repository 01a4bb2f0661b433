/*
 * Turns a stored path string into an outline stretched to the element's size, falling back to the
 * inherited shape when the attribute is empty.
 */
package com.report.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Element whose outline is taken from the shape path in attribute "shape".
 */
public class ShapeEle extends ExtEle {

	@Override
	public Shape getShape() {
		Shape shape;
		String value = getAttribute("shape");
		if (value.length() > 0) {
			shape = ShapeConverter.parse(value);
			// Example: path bounds of 10x20 and a 100x100 element scale by 10 and 5; the second
			// transform moves the scaled bounds back to the origin.
			Rectangle2D b = shape.getBounds2D();
			AffineTransform tx = new AffineTransform();
			tx.scale(getWidth() / b.getWidth(), getHeight() / b.getHeight());
			shape = tx.createTransformedShape(shape);
			Rectangle2D b2 = shape.getBounds2D();
			AffineTransform tx2 = new AffineTransform();
			tx2.translate(-b2.getX(), -b2.getY());
			shape = tx2.createTransformedShape(shape);
		} else {
			shape = super.getShape();
		}
		return shape;
	}
}
