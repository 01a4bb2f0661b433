package com.report.doc;

import com.hg.xdoc.ExtEle;


import java.util.ArrayList;
import java.util.HashMap;

/**
 * An extension element (tag "ext") of one of the registered extension types, named by its
 * "type" attribute.
 */
public class FooterElement extends ExtEle {
	/** the registered extension types; none in this build */
	private static final ArrayList TYPES = new ArrayList();

	public FooterElement(DocumentContext context, HashMap map) {
		this.context = context;
		loadFrom(map);
	}

	/** The registered extension types; loading them can fail, as its callers expect. */
	public static ArrayList getChartTypes() throws com.hg.util.HgException {
		return TYPES;
	}
}
