/*
 * Turns a chart element's table data into a JSON option map. Column 0 of the row set gives the
 * category names, and each further column becomes one series named after its field. The type
 * string picks one of three layouts: pie or ring as concentric rings, radar as one polygon per
 * column, or bar and line series built by addSeries, one per column.
 */
package com.report.doc;

import com.hg.data.RowSet;
import com.hg.util.JsonUtil;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetConverter;
import com.hg.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartOption {
	public static String toChartJson(ChartElement element) {
		Map root = new HashMap();
		RowSet rs = RowSetConverter.parseRowSet(element.data);
		Map legend = new HashMap();
		root.put("legend", legend);
		List legendData = new ArrayList();
		legend.put("top", "10");
		legend.put("data", legendData);
		for (int i = 1; i < rs.fieldSize(); i++) {
			legendData.add(rs.fieldAt(i).getShortName());
		}
		
		// "3d" is removed and "ring" is drawn as "pie", so "ring3d" takes the pie branch.
		String chartType = TextUtils.replace(element.chartType, "3d", "");
		if (chartType.equals("ring")) {
			chartType = "pie";
		}
		if (chartType.equals("pie")) {
			
			root.put("tooltip", new HashMap());
			List series = new ArrayList();
			root.put("series", series);
			
			// Splits 75% of the radius among the series, and each ring uses 80% of its share. With
			// two series the share is 37.5: ring one spans 0% to 30.0%, the int inRadius becomes
			// 37, and the last ring spans 37% to 75%.
			double defaultWidth = 75.0 / (rs.fieldSize() - 1);
			int inRadius = 0;
			for (int i = 1; i < rs.fieldSize(); i++) {
				Map item = new HashMap();
				series.add(item);
				item.put("name", rs.fieldAt(i).getShortName());
				item.put("type", chartType);
				List radius = new ArrayList();
				radius.add(inRadius + "%");
				if (i < rs.fieldSize() - 1) {
					radius.add((inRadius + defaultWidth * 0.8) + "%");
					inRadius += defaultWidth;
				}
				else {
					radius.add("75%");
					inRadius = 75;
				}
				item.put("radius", radius);
				List data = new ArrayList();
				for (int r = 0; r < rs.size(); r++) {
					Map ov = new HashMap();
					data.add(ov);
					ov.put("name", rs.getCellValue(r, 0).toString());
					ov.put("value", rs.getCellValue(r, i).toString());
				}
				item.put("data", data);
			}
		}
		else if (chartType.equals("radar")) {
			root.put("tooltip", new HashMap());
			Map radar = new HashMap();
			root.put("radar", radar);
			List indicator = new ArrayList();
			radar.put("indicator", indicator);
			// maxValue is not reset per row, so each indicator's max is 1.25 times the largest
			// value in that row or any earlier one, rounded up: rows peaking at 8 and then 4 both
			// get "10".
			double maxValue = Double.MIN_VALUE;
			for (int i = 0; i < rs.size(); i++) {
				Map option = new HashMap();
				indicator.add(option);
				option.put("name", rs.getCellValue(i, 0).toString());

				for (int j = 1; j < rs.fieldSize(); j++) {
					double v = NumberUtil.parseDouble(rs.getCellValue(i, j));
					maxValue = Math.max(maxValue, v);
				}
				option.put("max", String.valueOf((int)Math.ceil(maxValue * 1.25)));
			}
			List series = new ArrayList();
			root.put("series", series);
			Map sap = new HashMap();
			series.add(sap);
			sap.put("type", chartType);
			List data = new ArrayList();
			sap.put("data", data);
			for (int i = 1; i < rs.fieldSize(); i++) {
				Map disk = new HashMap();
				data.add(disk);
				disk.put("name", rs.fieldAt(i).getShortName());
				List value = new ArrayList();
				disk.put("value", value);
				for (int r = 0; r < rs.size(); r++) {
					value.add(rs.getCellValue(r, i).toString());
				}
			}
		}
		else {
			Map grid = new HashMap();
			grid.put("x", "50");
			root.put("grid", grid);
			ArrayList series = new ArrayList();
			root.put("series", series);
			// Uses the raw type list, so each value column takes the type at its position and
			// extra columns repeat the last one: "bar,line" with three columns gives bar, line,
			// line.
			String[] types = element.chartType.split(",");
			for (int i = 0; i < rs.fieldSize() - 1; i++) {
				String t = i < types.length ? types[i] : types[types.length - 1];
				addSeries(t, root, rs, i + 1, series);
			}
		}
		return JsonUtil.toJson(root);
	}
	
	private static void addSeries(String chartType, Map root, RowSet rs,
		int fieldIndex, List series) {
		// A leading "h" marks a horizontal chart, "area" becomes a filled line, and "stack"
		// becomes a bar in the shared stack "_", so all stacked series pile together. Types that
		// end up neither bar nor line add no series.
		boolean horizon = false;
		String type = TextUtils.replace(chartType, "3d", "");
		if (type.startsWith("h")) {
			horizon = true;
			type = type.substring(1);
		}
		boolean area = false;
		if (type.equals("area")) {
			type = "line";
			area = true;
		}
		String stack = null;
		if (type.equals("stack")) {
			type = "bar";
			stack = "_";
        }

        if (type.equals("bar") || type.equals("line")) {
			Map toolTip = new HashMap();
			toolTip.put("trigger", "axis");
            root.put("tooltip", toolTip);
			Map xAxis = new HashMap();
			xAxis.put("type", "category");
			List xData = new ArrayList();
			for (int i = 0; i < rs.size(); i++) {
				xData.add(rs.getCellValue(i, 0).toString());
			}
			xAxis.put("data", xData);
			
			Map yAxis = new HashMap();
			// Horizontal charts swap the axes by storing the category axis under yAxis. Each call
			// overwrites the tooltip and both axes, so the last series decides the chart's
			// orientation.
			root.put("xAxis", horizon ? yAxis :xAxis);
			root.put("yAxis", horizon ? xAxis :yAxis);
			yAxis.put("type", "value");
			
			Map option = new HashMap();
			series.add(option);
			option.put("name", rs.fieldAt(fieldIndex).getShortName());
			option.put("type", type);
			if (stack != null) {
				option.put("stack", stack);
			}
			if (area) {
				option.put("areaStyle", new HashMap());
			}
			List yData = new ArrayList();
			for (int i = 0; i < rs.size(); i++) {
				yData.add(rs.getCellValue(i, fieldIndex).toString());
			}
			option.put("data", yData);
		}
	}
	
	/**
	 * Plain substring checks, so any name containing one of these words, such as "hbar3d", counts.
	 */
	public static boolean isChartType(String typeName) {
		return (typeName.indexOf("bar") >= 0) || 
			(typeName.indexOf("stack") >= 0) || 
			(typeName.indexOf("line") >= 0) ||
			(typeName.indexOf("area") >= 0) ||
			(typeName.indexOf("radar") >= 0) ||
			typeName.indexOf("pie") >= 0 ||
			typeName.indexOf("ring") >= 0;
	}
}
