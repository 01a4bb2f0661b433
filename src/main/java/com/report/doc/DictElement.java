package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A dictionary (tag "dict"): its text, once bound to data, shows as the label that its item
 * lines ("value=label", one a line) give that value.
 */
public class DictElement extends DocElement {
	public String targetType;
	public String items;

	public DictElement(DocumentContext context) {
		super(context);
	}

	public DictElement(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "dict";
		targetType = "rect";
		items = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		targetType = MapUtil.getString(map, "tarType", targetType);
		items = MapUtil.getString(map, "item", items);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("tarType", targetType);
		map.put("item", items);
		map.putAll(extraParams);
		return map;
	}

	/** The label of a value; the value itself when no line names it. */
	public String labelOf(String value) {
		String[] lines = items.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			if (eq >= 0 && lines[i].substring(0, eq).equals(value))
				return lines[i].substring(eq + 1);
		}
		return value;
	}

	public DocItem resolve(DbConnection conn) throws HgException {
		DocItem bound = super.resolve(conn);
		if (bound instanceof DictElement)
			((DictElement) bound).text = labelOf(((DictElement) bound).text);
		return bound;
	}
}
