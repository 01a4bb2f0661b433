/*
 * Turns SVG text into an ARGB image at the document's own size, drawn with high quality hints
 * through one SvgRenderer.
 */
package com.report.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Rasterizes SVG text at its own size, through SvgRenderer.
 */
public class SvgConverter {
	public static BufferedImage toImage(String svg) throws Exception {
		SvgRenderer r = new SvgRenderer(svg);
		Dimension d = r.getDocumentSize();
		// Each side is at least 1 pixel, because BufferedImage throws on a zero size such as 0 x
		// 40.
		BufferedImage img = new BufferedImage(Math.max(d.width, 1), Math.max(d.height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		GraphicsUtil.setHighQualityRenderingHints(g);
		r.drawFitted(g, "fact", img.getWidth(), img.getHeight());
		g.dispose();
		return img;
	}
}
