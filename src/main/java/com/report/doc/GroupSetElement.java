package com.report.doc;

import java.util.HashMap;

/**
 * A list of rows grouped by its "groupItems" fields, with "statItems" totals (tag "groupset").
 */
public class GroupSetElement extends RowListDoc {
	public GroupSetElement(DocumentContext doc, HashMap state) {
		super(doc, state);
	}

	public GroupSetElement(DocumentContext doc) {
		super(doc);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "groupset";
	}
}
