package com.report.doc;

import com.hg.doc.XFont;
import com.hg.util.MapUtil;

import java.awt.Color;
import java.util.HashMap;

/**
 * Text drawn as a shape (tag "stext"), as for watermarks and word art.
 */
public class ChartComponent extends DocElement {
	public String text;
	public String fontName;
	public Color foreground;
	/** the path the text follows, empty for a straight line */
	public String textPath;

	public ChartComponent(DocumentContext context) {
		super(context);
	}

	public ChartComponent(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "stext";
		text = "";
		fontName = XFont.defaultFontName;
		foreground = Color.black;
		textPath = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		text = MapUtil.getString(map, "text", text);
		fontName = MapUtil.getString(map, "fontName", fontName);
		foreground = readColor(map, "fontColor", foreground);
		textPath = MapUtil.getString(map, "textPath", textPath);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("text", text);
		map.put("fontName", fontName);
		map.put("fontColor", writeColor(foreground));
		map.put("textPath", textPath);
		map.putAll(extraParams);
		return map;
	}

	/**
	 * The text as a run in the same font and color.
	 */
	public Block toRun() {
		Block run = new Block(context);
		run.text = text;
		run.fontName = fontName;
		run.color = foreground;
		return run;
	}
}
