/*
 * Paints a two-page document through PrintableDocument onto a white 794 by 1123 image, which is
 * the A4 page in pixels. It then counts dark pixels in a strip at the top left of the print area,
 * and more than 20 shows that page 1's text was drawn.
 */
package com.report.doc;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

public class RenderPrintableTest {

	@Test
	public void printableDocumentPaintsThePageIntoAnImage() {
		DocumentContext doc = PdfTestDocuments.pages(2);
		PageRenderer renderer = new PageRenderer(doc);
		PrintableDocument printable = new PrintableDocument(renderer, renderer.getPageCount(), new ArrayList(), new ArrayList(), new ArrayList());
		BufferedImage image = new BufferedImage(794, 1123, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 794, 1123);
		printable.paint(g, false);
		g.dispose();
		int dark = 0;
		// the text of page 1 stands in the top left of the print area
		for (int y = 96; y < 130; y++) {
			for (int x = 96; x < 200; x++) {
				// A pixel counts as dark when its blue channel is below 128.
				dark += (image.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
			}
		}
		assertTrue(dark > 20);
	}
}
