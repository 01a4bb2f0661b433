/*
 * Checks PDF output end to end. Documents built in code, or parsed from markup and merged with XML
 * data, are written as PDF and read back with PDFBox. The tests check page count and size,
 * extractable text, link annotations, outline entries and their destinations, images, long tables
 * split across pages, signing with permissions, page extraction and compression by size.
 * TextPainter.forceLayout is switched off for the whole class and set back afterwards. Each test
 * closes the loaded PDDocument in a finally block.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

public class PdfExportTest {
	/**
	 * A new temporary folder for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Text is drawn as text, not outlines, so that it can be read back. */
	@BeforeClass
	public static void textAsText() {
		TextPainter.forceLayout = false;
	}

	@AfterClass
	public static void restore() {
		// Sets the flag back to the value taken from isOpenJdk, so later test classes in the same
		// JVM do not inherit the forced-off setting.
		TextPainter.forceLayout = TextPainter.isOpenJdk;
	}

	@Test
	public void documentSavedAsPdfHasPagesTextLinkOutlineAndImage() throws Exception {
		File file = tmp.newFile("report.pdf");
		ImageLoader.saveDoc(PdfTestDocuments.report(), file.getPath());
		PDDocument pdf = PDDocument.load(file);
		try {
			// The report's sixty wrapping paragraphs, plus the page break before its second
			// heading, are expected to give three or more pages.
			assertTrue(pdf.getNumberOfPages() >= 3);
			// A4 in points: the page of 794 by 1123 pixels at 0.75
			assertEquals(595, (int) pdf.getPage(0).getMediaBox().getWidth());
			String text = new PDFTextStripper().getText(pdf);
			// The text check covers the first heading, the last paragraph of the loop (index 59)
			// and a table cell.
			assertTrue(text, text.contains("Chapter One") && text.contains("Paragraph 59") && text.contains("Cell 2-1"));
			String uri = null;
			int images = 0;
			// Walks every page. The last URI link seen is kept, and image XObjects are counted
			// across the resources of all pages.
			for (PDPage page : pdf.getPages()) {
				for (PDAnnotation a : page.getAnnotations()) {
					if (a instanceof PDAnnotationLink && ((PDAnnotationLink) a).getAction() instanceof PDActionURI) {
						uri = ((PDActionURI) ((PDAnnotationLink) a).getAction()).getURI();
					}
				}
				for (COSName name : page.getResources().getXObjectNames()) {
					images += page.getResources().isImageXObject(name) ? 1 : 0;
				}
			}
			assertEquals("http://example.com/page", uri);
			// The first annotation on page 0 is taken to be the internal "#2" link. Its GoTo
			// destination must resolve to page index 1, counted from zero, which is the second
			// page.
			PDAnnotationLink toPage = (PDAnnotationLink) pdf.getPage(0).getAnnotations().get(0);
			PDPageDestination dest = (PDPageDestination) ((PDActionGoTo) toPage.getAction()).getDestination();
			assertEquals(1, dest.retrievePageNumber());
			assertTrue(images > 0);
			// The outline nests by heading level: level-2 Section Two is a child of level-1
			// Chapter One. Its destination is the last page, because its page break puts it there
			// as the document's final paragraph.
			PDOutlineItem first = pdf.getDocumentCatalog().getDocumentOutline().getFirstChild();
			assertEquals("Chapter One", first.getTitle());
			assertEquals("Section Two", first.getFirstChild().getTitle());
			assertEquals(pdf.getNumberOfPages() - 1, pdf.getPages().indexOf(first.getFirstChild().findDestinationPage(pdf)));
		} finally {
			pdf.close();
		}
	}

	@Test
	public void longTableContinuesOnTheNextPagesUnderItsHeader() throws Exception {
		// Builds an 80-row, one-column table whose row 0 is marked as the header through
		// headerRows = 1.
		DocumentContext doc = new DocumentContext();
		Group table = new Group(doc);
		table.headerRows = 1;
		for (int r = 0; r < 80; r++) {
			DocElement cell = new DocElement(doc);
			cell.row = r;
			DocElement.setText(cell, r == 0 ? "Head" : "Row " + r);
			((Block) ((DocParagraph) cell.children.get(0)).children.get(0)).fontName = PdfTestDocuments.FONT;
			table.children.add(cell);
		}
		// The table replaces the empty text run of a new paragraph, so it is laid out as that
		// paragraph's content.
		PdfTestDocuments.paragraph(doc, "").children.set(0, table);
		PDDocument pdf = PDDocument.load(PdfTestDocuments.pdf(doc));
		try {
			assertTrue(pdf.getNumberOfPages() > 1);
			PDFTextStripper stripper = new PDFTextStripper();
			// Extracts only the last page, which must start with the repeated header row and hold
			// the final row.
			stripper.setStartPage(pdf.getNumberOfPages());
			String last = stripper.getText(pdf);
			assertTrue(last, last.startsWith("Head") && last.contains("Row 79"));
			String all = new PDFTextStripper().getText(pdf);
			// Row 40 must appear exactly once, so splitting on it gives two pieces and shows that
			// no row is printed twice across a page break. The \b stops a longer number that
			// starts with 40 from matching.
			assertEquals(all, 2, all.split("Row 40\\b").length);
		} finally {
			pdf.close();
		}
	}

	@Test
	public void mergedListShowsEveryRow() throws Exception {
		// The list is bound to /data/item and prints one text row per item. The XML assigned to
		// sourceSql supplies the three items that merge expands.
		DocumentContext doc = DocExporter2.parse("<xdoc><body><list data='/data/item'><rect><para><text fontName='"
				+ PdfTestDocuments.FONT + "'>row ${name}</text></para></rect></list></body></xdoc>");
		doc.sourceSql = "<data><item><name>A</name></item><item><name>B</name></item><item><name>C</name></item></data>";
		PDDocument pdf = PDDocument.load(PdfTestDocuments.pdf(Fetcher.merge(null, doc, new HashMap())));
		try {
			assertTrue(new PDFTextStripper().getText(pdf).contains("row C"));
			// the rows stand 100 pixels (75 points) apart, and none is clipped away
			java.awt.image.BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(pdf).renderImage(0);
			int top = -1, bottom = -1;
			for (int y = 0; y < page.getHeight(); y++) {
				for (int x = 0; x < page.getWidth(); x++) {
					if ((page.getRGB(x, y) & 0xff) < 128) {
						top = top < 0 ? y : top;
						bottom = y;
					}
				}
			}
			// Rows A and C stand 2 × 75 = 150 points apart. PDFRenderer's default scale is one
			// pixel per point, so once row C's glyph height is added the dark span passes 150 only
			// if row C was painted.
			assertTrue(top + " " + bottom, bottom - top > 150);
		} finally {
			pdf.close();
		}
	}

	@Test
	public void outlineLeadsToWhereTheHeadingStands() throws Exception {
		DocumentContext doc = new DocumentContext();
		PdfTestDocuments.paragraph(doc, "Intro");
		PdfTestDocuments.paragraph(doc, "Later").headingLevel = 1;
		int y = ((LineLayout) ((DocElement) new PageRenderer(doc).pages.get(0)).lines.get(1)).position;
		PDDocument pdf = PDDocument.load(PdfTestDocuments.pdf(doc));
		try {
			PDOutlineItem item = pdf.getDocumentCatalog().getDocumentOutline().getFirstChild();
			// getTop counts points up from the page bottom. With a line position y of 20, for
			// example, the expected top is 842 - (96 + 20) × 0.75 = 755, within a tolerance of one
			// point.
			PDPageXYZDestination dest = (PDPageXYZDestination) ((PDActionGoTo) item.getAction()).getDestination();
			// points from the bottom of the A4 page: the top margin and the line's place at 0.75
			assertEquals(842 - (96 + y) * 0.75, dest.getTop(), 1);
		} finally {
			pdf.close();
		}
	}

	@Test
	public void signedPdfIsCertifiedAndPrintOnly() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfExport.writeSignedPdf(PdfTestDocuments.pages(1), out, new HashMap());
		PDDocument pdf = PDDocument.load(out.toByteArray());
		try {
			// The signed output must be encrypted and carry exactly one signature, with printing
			// allowed and modifying denied.
			assertTrue(pdf.isEncrypted());
			assertEquals(1, pdf.getSignatureDictionaries().size());
			assertTrue(pdf.getCurrentAccessPermission().canPrint());
			assertFalse(pdf.getCurrentAccessPermission().canModify());
		} finally {
			pdf.close();
		}
	}

	@Test
	public void extractPagesKeepsTheRange() throws Exception {
		// Arguments 1 and 2 on a four-page PDF must give the second and third pages only, that is,
		// indexes 1 and 2 counted from zero.
		InputStream in = PdfExport.extractPages(new ByteArrayInputStream(PdfTestDocuments.pdf(PdfTestDocuments.pages(4))), 1, 2);
		PDDocument pdf = PDDocument.load(in);
		try {
			assertEquals(2, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text, text.contains("Page 2") && text.contains("Page 3") && !text.contains("Page 4"));
		} finally {
			pdf.close();
		}
	}

	@Test
	public void compressPdfShrinksLargeImagesAndCutsPagesOverTheLimit() throws Exception {
		// two pages of noise images, over the 2 MB at which compression starts
		ByteArrayOutputStream big = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, big);
		doc.open();
		// The fixed seed makes the noise, and so the sizes, repeatable. Random pixels compress
		// poorly as JPEG, which pushes two pages over 2 MB.
		java.util.Random random = new java.util.Random(1);
		for (int i = 0; i < 2; i++) {
			java.awt.image.BufferedImage noise = new java.awt.image.BufferedImage(1400, 1400, java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 1400; y++) {
				for (int x = 0; x < 1400; x++) {
					noise.setRGB(x, y, random.nextInt());
				}
			}
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			GraphicsUtil.writeJpeg(noise, jpg);
			Image image = Image.getInstance(jpg.toByteArray());
			// Scaling only changes the size on the page; the embedded JPEG keeps its 1400 by 1400
			// pixels, so compressPdf has large images to shrink.
			image.scaleToFit(500, 700);
			doc.newPage();
			doc.add(image);
		}
		doc.close();
		assertTrue(big.size() > 2 * 1024 * 1024);
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		com.hg.util.StreamUtil.copy(PdfExport.compressPdf(new ByteArrayInputStream(big.toByteArray())), small, true);
		// Compression must at least halve the size, and the first image must come back no wider
		// than GraphicsUtil.defaultSize.
		assertTrue(small.size() < big.size() / 2);
		PDDocument pdf = PDDocument.load(small.toByteArray());
		try {
			assertEquals(2, pdf.getNumberOfPages());
			COSName name = pdf.getPage(0).getResources().getXObjectNames().iterator().next();
			assertTrue(((PDImageXObject) pdf.getPage(0).getResources().getXObject(name)).getWidth() <= GraphicsUtil.defaultSize);
		} finally {
			pdf.close();
		}
		// over view.pdfMaxSize the pages that fit are kept and the bundled notice page follows
		com.hg.util.SysMgr.setProperty("view.pdfMaxSize", String.valueOf(small.size() * 6 / 10));
		try {
			pdf = PDDocument.load(PdfExport.compressPdf(new ByteArrayInputStream(big.toByteArray())));
			assertEquals(2, pdf.getNumberOfPages());
			PDFTextStripper last = new PDFTextStripper();
			last.setStartPage(2);
			assertTrue(last.getText(pdf).contains("not shown"));
			pdf.close();
		} finally {
			// Cleared in finally, so a failing assertion does not leave the limit set for later
			// tests.
			com.hg.util.SysMgr.setProperty("view.pdfMaxSize", "");
		}
	}
}
