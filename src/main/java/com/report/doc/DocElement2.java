package com.report.doc;

import java.util.HashMap;

/**
 * Base of the drawn shapes: an element whose outline comes from getShape.
 */
public class DocElement2 extends DocElement {

	public DocElement2(DocumentContext context) {
		super(context);
	}

	public DocElement2(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		border = "1111";
	}

	/**
	 * The outline is drawn rather than the box sides.
	 */
	public void paint(java.awt.Graphics2D g) {
		java.awt.Shape shape = getShape();
		if (background != null) {
			g.setColor(background);
			g.fill(shape);
		}
		if (border.indexOf('1') >= 0) {
			g.setColor(borderColor == null ? java.awt.Color.black : borderColor);
			g.setStroke(new java.awt.BasicStroke((float) borderWidth));
			g.draw(shape);
		}
	}
}
