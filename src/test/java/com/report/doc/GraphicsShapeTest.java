package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;

import org.junit.Test;

public class GraphicsShapeTest {

	@Test
	public void pathDataParsesRelativeAndShortCommandsAndFormatsBack() {
		Shape s = ShapeConverter.parse("m10,10 h20 v20 l-20 0 z M50 50 C50 60 60 60 60 50 Q 70 40 80 50");
		assertEquals(new Rectangle(10, 10, 70, 50), s.getBounds());
		Shape again = ShapeConverter.parse(ShapeConverter.format(s));
		assertEquals(s.getBounds2D(), again.getBounds2D());
		assertEquals("M 0 0 L 10.5 0 Z", ShapeConverter.format(ShapeConverter.parse("M0 0L10.5 0Z")));
	}

	@Test
	public void tileStrokeRepeatsTheTileAcrossTheLineWidth() {
		Shape tile = ShapeConverter.parse("M 0 0 L 10 0 L 10 5 L 0 5 Z M 0 25 L 10 25 L 10 30 L 0 30 Z");
		Shape stroked = ShapeStrokes.create(tile, 6).createStrokedShape(new Line2D.Double(0, 100, 100, 100));
		Rectangle b = stroked.getBounds();
		assertTrue(b.x <= 0 && b.x + b.width >= 100);
		assertEquals(97, b.y);
		assertEquals(6, b.height);
		// the gap between the two bars stays empty
		assertTrue(!stroked.contains(50, 100) && stroked.contains(50, 97.5));
	}

	@Test
	public void tracingFindsTheDarkArea() {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 20, 20);
		g.setColor(java.awt.Color.BLACK);
		g.fillRect(5, 6, 8, 4);
		assertEquals(new Rectangle(5, 6, 8, 4), ShapeTracer.trace(img, 128).getBounds());
	}
}
