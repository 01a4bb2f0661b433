package com.report.doc;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;

/**
 * An ellipse filling the box (tag "arc").
 */
public class EllipseElement extends DocElement2 {
	/** arc types of the property panel */
	public static final String OPEN = "open", CHORD = "chord", PIE = "pie", RING = "ring", THIN_RING = "thinRing",
			THICK_RING = "thickRing";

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
