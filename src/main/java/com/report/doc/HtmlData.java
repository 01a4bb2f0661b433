package com.report.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * An element showing HTML or document text taken from a source: format names what the source
 * holds ("xdoc" for document text), source where it comes from.
 */
public class HtmlData extends DocElement {
	public String source;

	public HtmlData(DocumentContext context) {
		super(context);
	}

	public HtmlData(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "html";
		source = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		source = MapUtil.getString(map, "src", source);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("src", source);
		return map;
	}
}
