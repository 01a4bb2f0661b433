package com.report.doc;

import java.util.HashMap;

/**
 * An item of a line that is shown as a drawing: it carries the run or element it shows as
 * content, and lines lay out and paint that content.
 */
public class NonTextShapeG extends DocElement {
	public Object content;

	public NonTextShapeG(DocumentContext context) {
		super(context);
	}

	public NonTextShapeG(DocumentContext context, HashMap map) {
		super(context, map);
	}
}
