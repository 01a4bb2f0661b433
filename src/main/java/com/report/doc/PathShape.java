package com.report.doc;

import com.hg.util.MapUtil;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.HashMap;

/**
 * A shape drawn from path data (tag "path"); an empty path is the box.
 */
public class PathShape extends DocElement2 {
	public String path;
	/** how the designer draws the shape: with its adjust handles (a preview) or plain */
	public int drawType;
	public static final int DRAW_PLAIN = 0, DRAW_ADJUST = 1;

	public PathShape(DocumentContext context) {
		super(context);
	}

	public PathShape(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "path";
		path = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		path = MapUtil.getString(map, "path", path);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("path", path);
		map.putAll(extraParams);
		return map;
	}

	public Shape getShape() {
		return path.length() > 0 ? ShapeConverter.parse(path) : new Rectangle(0, 0, width, height);
	}
}
