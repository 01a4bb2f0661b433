package com.report.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * The pen that DrawingCanvas draws with: its colour and a round stroke of the given width.
 */
public class PenSettings {
	private final Color color;
	private final Stroke stroke;

	public PenSettings(Color color, float width) {
		this.color = color;
		this.stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	public Color getColor() {
		return color;
	}

	public Stroke getStroke() {
		return stroke;
	}
}
