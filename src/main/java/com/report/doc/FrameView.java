/*
 * Widget for a Cell2 element; it paints the element inside the handle margin, outlines it in black
 * and draws the drag frame over it.
 */
package com.report.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class FrameView extends Widget {

	public SheetPanel sheet;

	public FrameView(Application app, Cell2 element) {
		super(app, element);
	}
	/**
	 * Paints the element inside the handle margin with a black frame,
	 * then the selection frame.
	 * @param g
	 */
	protected void paintWidget(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Rectangle r = new Rectangle(app.getPixelSize(),
				app.getPixelSize(),
				getWidth() - app.getPixelSize() * 2 - 1,
				getHeight() - app.getPixelSize() * 2 - 1);
		// The child graphics is translated and clipped to r, and is disposed in finally even if
		// painting throws; e.g. pad 4 on a 100-wide widget gives r at x 4 with width 91.
		Graphics2D inner = (Graphics2D) g2.create(
				r.x, r.y, r.width, r.height);
		try {
			element.paint(inner);
		} finally {
			inner.dispose();
		}
		g2.setColor(Color.BLACK);
		g2.draw(r);
		dragFrame.paint(g);
	}
	protected void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
	}
}
