package com.report.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A chart (tag "chart") of the CSV data in data.
 */
public class ChartElement extends DocElement {
	public String chartType;
	public String title, subtitle;
	/** where the legend goes: "right", "bottom", ... */
	public String legendPos;
	public String data;

	public ChartElement(DocumentContext context) {
		super(context);
	}

	public ChartElement(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "chart";
		chartType = "bar";
		title = "";
		subtitle = "";
		legendPos = "right";
		data = "";
		width = 320;
		height = 240;
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		chartType = MapUtil.getString(map, "chartType", chartType);
		title = MapUtil.getString(map, "title", title);
		subtitle = MapUtil.getString(map, "subtitle", subtitle);
		legendPos = MapUtil.getString(map, "legend", legendPos);
		data = MapUtil.getString(map, "data", data);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("chartType", chartType);
		map.put("title", title);
		map.put("subtitle", subtitle);
		map.put("legend", legendPos);
		map.put("data", data);
		map.putAll(extraParams);
		return map;
	}
}
