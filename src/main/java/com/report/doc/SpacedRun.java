package com.report.doc;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Blank space of a set width between the runs of a justified line, in the style of the run before
 * it.
 */
public class SpacedRun extends Block {
	public String align;
	public double width;

	public SpacedRun(Block style, String align, double width) {
		super(style, "");
		this.align = align;
		this.width = width;
	}

	public boolean isSplittable() {
		return false;
	}

	public Rectangle2D getBounds() {
		Rectangle2D r = super.getBounds();
		return new Rectangle2D.Double(0, 0, width, r.getHeight());
	}

	public void paintAt(Graphics2D g, int x, int y, int lineHeight, int inset) {
		if (background != null) {
			g.setColor(background);
			g.fillRect(x, y, (int) Math.ceil(width), lineHeight);
		}
	}
}
