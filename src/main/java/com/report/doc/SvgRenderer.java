/*
 * Parses SVG text into a Batik graphics tree at construction, leaving the root and document size
 * set, and paints it into a w by h area.
 */
package com.report.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;

public class SvgRenderer extends SVGAbstractTranscoder {
	public SvgRenderer(String svgText) throws Exception {
		super();
		transcode(new TranscoderInput(new StringReader(svgText)), null);
	}
	
	public void drawFitted(Graphics2D g, String anchorMode, int w, int h) {
		double dx, dy, sx, sy, scale;
		Graphics2D g2 = (Graphics2D) g.create(0, 0, w, h);
		Rectangle2D docSize = new Rectangle2D.Double(0, 0, width, height);
		// adjust keeps the aspect ratio and centres the drawing, with a left, top, right or bottom
		// suffix pinning it to that edge; fact draws at natural size; other modes stretch each
		// axis. A 200 by 100 document in 100 by 100 gets scale 0.5 and dy 25, which adjustbottom
		// doubles to 50.
		if (anchorMode.startsWith("adjust")) {
			if (docSize.getWidth() / docSize.getHeight() > w / (double) h) {
				scale = w / docSize.getWidth();
			} else {
				scale = h / docSize.getHeight();
			}
			// Calculate offset
			dx = (w - docSize.getWidth() * scale) / 2;
			dy = (h - docSize.getHeight() * scale) / 2;
			if (anchorMode.endsWith("left")) { dx = 0; }
			else if (anchorMode.endsWith("top")) { dy = 0; }
			else if (anchorMode.endsWith("right")) { dx *= 2; }
			else if (anchorMode.endsWith("bottom")) { dy *= 2; }
			// Scale document and shift doc within view area
			AffineTransform scaleUp = AffineTransform.getScaleInstance(scale, scale);
			// The translation applies after scaling, so canvas offsets are divided by the scale.
			scaleUp.translate(dx / scale, dy / scale);// dx, dy are the coordinates in canvas space
			g2.transform(scaleUp);
		} else if (!anchorMode.equals("fact")) {
			sx = w / docSize.getWidth();
			sy = h / docSize.getHeight();
			g2.transform(AffineTransform.getScaleInstance(sx, sy));
		}
		root.paint(g2);
		g2.dispose();
	}
	
	public Dimension getDocumentSize() {
		return new Dimension((int)this.width, (int)this.height);
	}
}
