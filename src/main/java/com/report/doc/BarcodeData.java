/*
 * Reads and writes a barcode through the shared attribute map, where the key "type" holds the
 * symbology and "text" the encoded text.
 */
package com.report.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A barcode (tag "barcode") showing text in the symbology codeType.
 */
public class BarcodeData extends DocElement implements PlainElement {
	public String codeType;

	public BarcodeData(DocumentContext context) {
		super(context);
	}

	public BarcodeData(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "barcode";
		codeType = "Code128";
		text = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		codeType = MapUtil.getString(map, "type", codeType);
		text = MapUtil.getString(map, "text", text);
	}

	public HashMap toMap() {
		// The put of "type" after super.toMap replaces any "type" entry written there, and
		// extraParams go in last, so they override every key written before them.
		HashMap map = super.toMap();
		map.put("type", codeType);
		map.put("text", text);
		map.putAll(extraParams);
		return map;
	}

	public String toString() {
		return text;
	}
}
