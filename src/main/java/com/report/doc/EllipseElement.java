package com.report.doc;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;

/**
 * An ellipse filling the box (tag "arc").
 */
public class EllipseElement extends DocElement2 {

	public EllipseElement(DocumentContext context) {
		super(context);
	}

	public EllipseElement(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "arc";
	}

	public Shape getShape() {
		return new Ellipse2D.Double(0, 0, width, height);
	}
}
