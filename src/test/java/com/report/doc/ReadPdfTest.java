/*
 * Builds small A4 PDFs with PDFBox and feeds them to two readers. DocExporter2.read must give one
 * paragraph per page, with an image among them. PdfToOfdConverter.convert writes a zip that is
 * unpacked into a map from entry name to text. The map is checked for the root OFD.xml, one page
 * part per page, an image resource, an A4 physical box in millimetres and the link annotation.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Test;

import com.hg.util.StreamUtil;

/**
 * PDF input: opening a PDF as page images, and converting it to an OFD package.
 */
public class ReadPdfTest {

	/** An A4 PDF of that many pages; the first holds a link. */
	static byte[] pdf(int pages) throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 0; i < pages; i++) {
			doc.addPage(new PDPage(PDRectangle.A4));
		}
		PDAnnotationLink link = new PDAnnotationLink();
		PDActionURI uri = new PDActionURI();
		uri.setURI("http://example.org/");
		link.setAction(uri);
		// The link box starts at 72,72 points, one inch from the lower-left corner, and is 144 by
		// 36 points.
		link.setRectangle(new PDRectangle(72, 72, 144, 36));
		doc.getPage(0).getAnnotations().add(link);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Saves into memory before closing; the returned bytes do not depend on the closed
		// document.
		doc.save(out);
		doc.close();
		return out.toByteArray();
	}

	@Test
	public void pdfOpensAsOnePageImageAPage() throws Exception {
		DocumentContext doc = DocExporter2.read(new ByteArrayInputStream(pdf(2)), "pdf");
		assertEquals(2, doc.primaryLayers.size());
		assertNotNull(ImportTextTest.find(doc.primaryLayers, ImageElement.class));
	}

	@Test
	public void pdfConvertsToOfdWithOnePagePartAPageInMillimetres() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfToOfdConverter.convert(new ByteArrayInputStream(pdf(2)), out);
		Map parts = new HashMap();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		// copy reads each entry to its end before getNextEntry moves on. Every part is decoded as
		// UTF-8, the JPEG included, which is only checked for presence.
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			StreamUtil.copy(zip, part);
			parts.put(e.getName(), part.toString("UTF-8"));
		}
		assertTrue(((String) parts.get("OFD.xml")).indexOf("Doc_0/Document.xml") > 0);
		assertNotNull(parts.get("Doc_0/Pages/Page_1/Content.xml"));
		assertNotNull(parts.get("Doc_0/Pages/Page_2/Content.xml"));
		// Page parts are numbered from 1, so two pages leave no Page_3 part.
		assertNull(parts.get("Doc_0/Pages/Page_3/Content.xml"));
		assertNotNull(parts.get("Doc_0/Res/image_1.jpg"));
		String page = (String) parts.get("Doc_0/Pages/Page_1/Content.xml");
		// 17 is the length of "<ofd:PhysicalBox>", so the substring is the box's four
		// space-separated numbers, of which the third and fourth are width and height.
		String box = page.substring(page.indexOf("<ofd:PhysicalBox>") + 17, page.indexOf("</ofd:PhysicalBox>"));
		String[] size = box.split(" ");
		// A4 is 210 by 297 mm
		assertEquals(210, Double.parseDouble(size[2]), 1);
		assertEquals(297, Double.parseDouble(size[3]), 1);
		assertTrue(((String) parts.get("Doc_0/Annots/Page_1/Annotation.xml")).indexOf("http://example.org/") > 0);
	}
}
