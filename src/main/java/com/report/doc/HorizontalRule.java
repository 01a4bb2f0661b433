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
 * A straight line (tag "line") from (x1, y1) to (x2, y2); by default a horizontal rule across
 * the box.
 */
public class HorizontalRule extends DocElement2 {
	public int x1, y1, x2, y2;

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
		x2 = width;
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		x1 = MapUtil.getInt(map, "x1", x1);
		y1 = MapUtil.getInt(map, "y1", y1);
		x2 = MapUtil.getInt(map, "x2", x2);
		y2 = MapUtil.getInt(map, "y2", y2);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("x1", String.valueOf(x1));
		map.put("y1", String.valueOf(y1));
		map.put("x2", String.valueOf(x2));
		map.put("y2", String.valueOf(y2));
		map.putAll(extraParams);
		return map;
	}

	public Shape getShape() {
		return new Line2D.Double(x1, y1, x2, y2);
	}

	/**
	 * The box the line spans, at least the pen's width high and wide.
	 */
	public static Rectangle getBounds(HorizontalRule rule) {
		int w = Math.max(1, (int) rule.borderWidth);
		return new Rectangle(Math.min(rule.x1, rule.x2), Math.min(rule.y1, rule.y2), Math.max(Math.abs(rule.x2 - rule.x1), w),
				Math.max(Math.abs(rule.y2 - rule.y1), w));
	}

	public void paintAt(Graphics2D g, int x, int y) {
		g.setColor(borderColor == null ? Color.black : borderColor);
		g.setStroke(new BasicStroke((float) Math.max(1, borderWidth)));
		g.drawLine(x + x1, y + y1, x + x2, y + y2);
	}

	/** Set while laying out: the rule fills its line, and how far it is raised. */
	public boolean wrapped;
	public double yOffset;
}
