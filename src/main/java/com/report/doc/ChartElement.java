package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DataSession;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.RowSetConverter;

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

	/**
	 * The chart's rows: its data read as CSV, XML or JSON rows; data that is a select statement is
	 * run on the session.
	 */
	public RowSet query(DataSession session) throws HgException {
		if (data.trim().toLowerCase().startsWith("select") && session instanceof DbConnection)
			return ((DbConnection) session).executeQuery(data);
		return RowSetConverter.parseRowSet(data);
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
		chartType = MapUtil.getString(map, "type", chartType);
		title = MapUtil.getString(map, "title", title);
		subtitle = MapUtil.getString(map, "subtitle", subtitle);
		legendPos = MapUtil.getString(map, "legend", legendPos);
		data = MapUtil.getString(map, "data", data);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("type", chartType);
		map.put("title", title);
		map.put("subtitle", subtitle);
		map.put("legend", legendPos);
		map.put("data", data);
		map.putAll(extraParams);
		return map;
	}
}
