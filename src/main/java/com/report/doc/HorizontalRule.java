package com.report.doc;

import com.hg.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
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

	/**
	 * A sample of an arrow head on white: a line ending at the right in a "bias" (open head),
	 * "triangle", "circle", "rhombus" or "rect", 32 by 16 at scale 1.
	 */
	public static BufferedImage createArrowImage(String type, double scale) {
		int w = (int) Math.max(1, Math.round(32 * scale)), h = (int) Math.max(1, Math.round(16 * scale));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.scale(scale, scale);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1.5f));
		g.drawLine(0, 8, 24, 8);
		if (type.equals("bias")) {
			g.drawLine(22, 2, 30, 8);
			g.drawLine(22, 14, 30, 8);
		} else if (type.equals("triangle")) {
			g.fillPolygon(new int[] {20, 31, 20}, new int[] {2, 8, 14}, 3);
		} else if (type.equals("circle")) {
			g.fillOval(20, 3, 10, 10);
		} else if (type.equals("rhombus")) {
			g.fillPolygon(new int[] {18, 24, 30, 24}, new int[] {8, 3, 8, 13}, 4);
		} else if (type.equals("rect")) {
			g.fillRect(21, 4, 8, 8);
		}
		g.dispose();
		return img;
	}

	/** Set while laying out: the rule fills its line, and how far it is raised. */
	public boolean wrapped;
	public double yOffset;
}
