package com.report.doc;

import java.util.HashMap;

/**
 * A block of text of several lines in a language (document text, HTML, plain text, CSV,
 * Markdown or code) named by its "language" attribute.
 */
public class MultiLineElement extends DocElement {
	public MultiLineElement(DocumentContext context) {
		super(context);
	}

	public MultiLineElement(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "ml";
	}
}
