package com.hg.xdoc;

import com.report.doc.DocElement;

/**
 * Base of the plug-in elements (tag "ext"): made by class name, then given the owning document
 * and the element's attributes.
 */
public class ExtEle extends DocElement {

	public ExtEle() {
		super(null);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "ext";
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
