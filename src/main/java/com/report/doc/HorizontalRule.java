package com.report.doc;

import com.hg.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.HashMap;

/**
 * A straight line (tag "line") from (startX, startY) to (endX, endY); by default a horizontal rule across
 * the box.
 */
public class HorizontalRule extends DocElement2 {
	public int startX, startY, endX, endY;

	public HorizontalRule(DocumentContext context) {
		super(context);
	}

	public HorizontalRule(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "line";
		height = 2;
		endX = width;
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		startX = MapUtil.getInt(map, "startX", startX);
		startY = MapUtil.getInt(map, "startY", startY);
		endX = MapUtil.getInt(map, "endX", endX);
		endY = MapUtil.getInt(map, "endY", endY);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("startX", String.valueOf(startX));
		map.put("startY", String.valueOf(startY));
		map.put("endX", String.valueOf(endX));
		map.put("endY", String.valueOf(endY));
		map.putAll(extraParams);
		return map;
	}

	public Shape getShape() {
		return new Line2D.Double(startX, startY, endX, endY);
	}

	/**
	 * The box the line spans, at least the pen's width high and wide.
	 */
	public static Rectangle getBounds(HorizontalRule rule) {
		int w = Math.max(1, (int) rule.borderWidth);
		return new Rectangle(Math.min(rule.startX, rule.endX), Math.min(rule.startY, rule.endY), Math.max(Math.abs(rule.endX - rule.startX), w),
				Math.max(Math.abs(rule.endY - rule.startY), w));
	}

	public void paintAt(Graphics2D g, int x, int y) {
		g.setColor(borderColor == null ? Color.black : borderColor);
		g.setStroke(new BasicStroke((float) Math.max(1, borderWidth)));
		g.drawLine(x + startX, y + startY, x + endX, y + endY);
	}

	/** Set while laying out: the rule fills its line, and how far it is raised. */
	public boolean wrapped;
	public double yOffset;
}
