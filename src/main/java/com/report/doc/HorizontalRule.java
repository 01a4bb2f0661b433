package com.report.doc;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.HashMap;

/**
 * A horizontal rule across a paragraph line (tag "hr").
 */
public class HorizontalRule extends DocElement2 {

	public HorizontalRule(DocumentContext context) {
		super(context);
	}

	public HorizontalRule(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "hr";
		height = 2;
	}

	public Shape getShape() {
		return new Line2D.Double(0, height / 2.0, width, height / 2.0);
	}
}
