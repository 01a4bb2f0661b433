/*
 * Tests PdfHelper. A plain export reads back as one image paragraph per page, while an export
 * written with the _source option reads back as the document's own text. exportPdf renders the
 * first page as PNG.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PdfHelperTest {

	@Test
	public void readPdfGivesTheSourceInTheKeywordsElsePageImages() throws Exception {
		byte[] pdf = PdfTestDocuments.pdf(PdfTestDocuments.pages(2));
		DocumentContext doc = new PdfHelper().readPdf(new ByteArrayInputStream(pdf), new HashMap());
		assertEquals(2, doc.primaryLayers.size());
		ImageElement page = (ImageElement) ((DocParagraph) doc.primaryLayers.get(1)).children.get(0);
		// The element's width must equal the pixel width of its decoded image.
		assertEquals(page.width, GraphicsUtil.decodeDataUri(page.imageData).getWidth());
		HashMap withSource = new HashMap();
		withSource.put("_source", "true");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfExport.writePdf(PdfTestDocuments.pages(2), out, withSource);
		doc = new PdfHelper().readPdf(new ByteArrayInputStream(out.toByteArray()), new HashMap());
		assertEquals("Page 2", doc.primaryLayers.get(1).toString());
	}

	@Test
	public void exportPdfToPngGivesTheFirstPage() throws Exception {
		byte[] pdf = PdfTestDocuments.pdf(PdfTestDocuments.pages(2));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A4 is 595 points wide, so at 92 dpi the width is 595 / 72 × 92 ≈ 760 pixels.
		PdfHelper.exportPdf(pdf, "png", 92, out);
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// A4 at 92 dpi
		assertEquals(760, png.getWidth());
		// A pixel near the top centre lies in the blank top margin and must be pure white.
		assertTrue(png.getRGB(380, 5) == 0xFFFFFFFF);
	}
}
