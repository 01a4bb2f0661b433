package com.report.doc;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.HashMap;

/**
 * A straight line across the box from the top left corner (tag "line").
 */
public class LineElement extends DocElement2 {

	public LineElement(DocumentContext context) {
		super(context);
	}

	public LineElement(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "line";
	}

	public Shape getShape() {
		return new Line2D.Double(0, 0, width, height);
	}
}
