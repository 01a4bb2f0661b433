package com.report.doc;

import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class PolygonEle extends DocElement2 {
	public String points;

	@Override
	protected DocItem copyFor(DocumentContext doc) {
		return new PolygonEle(doc, toMap());
	}

	public PolygonEle(DocumentContext doc, HashMap params) {
		super(doc, params);
	}

	public PolygonEle(DocumentContext doc) {
		super(doc);
	}

	@Override
	protected void setDefaults() {
		super.setDefaults();
		type = "polygon";
		points = "";
	}

	@Override
	public void loadFrom(HashMap params) {
		super.loadFrom(params);
		points = MapUtil.getString(params, "points", points);
	}

	@Override
	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("points", points);
		// Entries in extraParams override keys set above, including "points".
		map.putAll(extraParams);
		return map;
	}

	@Override
	public Object clone() {
		return new PolygonEle(context, toMap());
	}

	// regular polygon with "points" corners, stretched to the element's size
	@Override
	public Shape getShape() {
		Shape shape;
		AffineTransform tx;
		Rectangle2D b;
		// Text that is not a number means 3 corners. Fewer than 3 falls back to the parent's
		// shape.
		int pointCount = NumberUtil.parseInt((Object) points, 3);
		if (pointCount > 2) {
			// Starting at -90 degrees puts a corner at the top, since y grows downward. Even
			// counts turn by half a step so a flat edge is at the top instead: 4 gives 45 and 8
			// gives 22.5.
			double start = -90;
			if (pointCount % 2 == 0) {
				start += 180.0 / pointCount;
			}
			GeneralPath p = new GeneralPath();
			p.moveTo((float) Math.cos(Math.toRadians(start)), (float) Math.sin(Math.toRadians(start)));
			// The loop runs to pointCount inclusive, which returns to the first corner.
			for (int i = 1; i <= pointCount; i++) {
				p.lineTo((float) Math.cos(Math.toRadians(start + 360.0 / pointCount * i)),
						(float) Math.sin(Math.toRadians(start + 360.0 / pointCount * i)));
			}
			p.closePath();
			shape = p;

			tx = new AffineTransform();

			b = shape.getBounds2D();

			tx = new AffineTransform();
			// The shape is stretched to fill width and height without keeping the aspect ratio,
			// then moved to the origin.
			tx.scale(width / b.getWidth(), height / b.getHeight());
			shape = tx.createTransformedShape(shape);

			b = shape.getBounds2D();
			tx = new AffineTransform();
			tx.translate(-b.getX(), -b.getY());
			shape = tx.createTransformedShape(shape);
			return shape;
		}
		return super.getShape();
	}

	public void setPoints(String points) {
		this.points = points;
	}
}
