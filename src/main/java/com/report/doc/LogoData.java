package com.report.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A picture made of a group of shapes (tag "group"): the group is kept as xdoc XML text in
 * xmlText; a plain picture uses the image fields.
 */
public class LogoData extends ImageElement {
	public String xmlText;

	public LogoData(DocumentContext context) {
		super(context);
	}

	public LogoData(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "group";
		xmlText = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		xmlText = MapUtil.getString(map, "xml", xmlText);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("xml", xmlText);
		map.putAll(extraParams);
		return map;
	}
}
