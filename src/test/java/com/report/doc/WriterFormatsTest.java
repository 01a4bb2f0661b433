/*
 * Builds one sample document, saves it through ImageLoader.saveDoc under a range of file
 * extensions, and reads each output back to check that the content survived. HTML is checked with
 * XPath over HtmlCleaner output, and zip-based formats (docx, ofd) by the text of their entries.
 * PowerPoint is read back with Apache POI, and RTF, text and CSV by string matching. document()
 * builds a fresh document on each call, so a test can add to it without touching the others.
 * save() writes into the per-test temporary folder and fails at once on an empty file. Round trips
 * of CSV sheets and the docx placeholder filler are covered the same way.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextRun;
import org.dom4j.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.util.XmlUtil;

/**
 * Each writer that ImageLoader.saveDoc reaches by extension, read back.
 */
public class WriterFormatsTest {
	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so output names such
	 * as "out.csv" can be reused across tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A heading, a paragraph with a link, a table whose first row is one merged cell, an image. */
	static DocumentContext document() {
		// Returned new on every call: aFormDocumentBecomesTheFormPage, the zoomed docx check and
		// the xls test all change their copy before saving it.
		DocumentContext doc = new DocumentContext();
		PdfTestDocuments.paragraph(doc, "Quarterly Report").headingLevel = 1;
		((Block) PdfTestDocuments.paragraph(doc, "Visit the site").children.get(0)).link = "http://example.com/";
		Group table = new Group(doc);
		// Null marks the slot covered by the merged first-row cell. It is skipped, so row 0 gets a
		// single cell with colSpan 2 and rows 1 and 2 get two cells each, seven cells in all.
		String[][] cells = { { "Region", null }, { "North", "12" }, { "South", "7" } };
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < 2; c++) {
				if (cells[r][c] == null) {
					continue;
				}
				Cell2 cell = new Cell2(doc);
				cell.row = r;
				cell.col = c;
				// Only row 0 spans both columns, which the HTML test reads back as colspan="2" and
				// the xls test as Region's colSpan equal to North's plus 12's.
				cell.colSpan = r == 0 ? 2 : 1;
				cell.border = "1111";
				DocElement.setText(cell, cells[r][c]);
				table.children.add(cell);
			}
		}
		table.prepare();
		// Replaces the empty paragraph's run with the table, so the table sits inline as the only
		// child of its own paragraph.
		PdfTestDocuments.paragraph(doc, "").children.set(0, table);
		PdfTestDocuments.redImage(doc, 20, 10);
		return doc;
	}

	private File save(String ext) throws Exception {
		File f = new File(dir.getRoot(), "out." + ext);
		ImageLoader.saveDoc(document(), f.getPath());
		// The extension is the failure message, so an empty output names the format that produced
		// it.
		assertTrue(ext, f.length() > 0);
		return f;
	}

	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The entries of a zip, name to text. */
	private static HashMap unzip(File f) throws Exception {
		// Every entry is decoded as UTF-8 text, even binary ones such as images. For those, tests
		// use only the key (for example Doc_0/Res/image_0.jpg), never the value.
		HashMap entries = new HashMap();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(f));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of each entry, which ends the copy for that entry before
			// getNextEntry moves on.
			for (int n; (n = zip.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			entries.put(e.getName(), new String(bytes.toByteArray(), "UTF-8"));
		}
		zip.close();
		return entries;
	}

	@Test
	public void htmlHoldsTheHeadingTableAndImage() throws Exception {
		// Entity references are turned into plain spaces before cleaning, so the contains() tests
		// in the XPaths below see ordinary text.
		String html = text(save("html")).replace("&nbsp;", " ");
		// HtmlCleaner turns the HTML into well-formed XML so dom4j can run XPath on it.
		Document page = XmlUtil.parseText(cleaned(html));
		assertTrue(html, page.selectSingleNode("//h1[contains(.,'Quarterly Report')]") != null);
		// valueOf gives an empty string when no such cell or attribute exists, so this fails
		// unless the merged Region cell is written with colspan 2.
		assertEquals("2", page.valueOf("//td[contains(.,'Region')]/@colspan"));
		assertTrue(page.selectSingleNode("//td[contains(.,'South')]") != null);
		assertTrue(page.selectSingleNode("//a[@href='http://example.com/']") != null);
		assertTrue(page.selectSingleNode("//img") != null);
	}

	@Test
	public void aFormDocumentBecomesTheFormPage() throws Exception {
		DocumentContext doc = document();
		// Adding a ColumnFormat input field named customer turns the HTML output into a form page.
		// The test expects a script whose src contains xform, an input with that name, and the
		// report text still present.
		ColumnFormat input = new ColumnFormat(doc);
		input.name = "customer";
		PdfTestDocuments.paragraph(doc, "").children.set(0, input);
		File f = new File(dir.getRoot(), "form.html");
		ImageLoader.saveDoc(doc, f.getPath());
		Document page = XmlUtil.parseText(cleaned(text(f).replace("&nbsp;", " ")));
		assertTrue(page.selectSingleNode("//script[contains(@src,'xform')]") != null);
		assertTrue(page.selectSingleNode("//input[@name='customer']") != null);
		assertTrue(page.selectSingleNode("//*[contains(.,'Quarterly Report')]") != null);
	}

	private static String cleaned(String html) throws Exception {
		org.htmlcleaner.HtmlCleaner cleaner = new org.htmlcleaner.HtmlCleaner();
		return new org.htmlcleaner.SimpleXmlSerializer(cleaner.getProperties()).getXmlAsString(cleaner.clean(html));
	}

	@Test
	public void docxHoldsTheTextInDocumentXml() throws Exception {
		HashMap parts = unzip(save("docx"));
		String body = (String) parts.get("word/document.xml");
		assertNotNull(parts.keySet().toString(), body);
		assertTrue(body.contains("Quarterly Report"));
		assertTrue(body.contains("North"));
		assertTrue(body.contains("w:tbl"));
		assertTrue(parts.containsKey("[Content_Types].xml"));
		// The link's URL is looked up in the relationships part, not in document.xml.
		assertTrue(((String) parts.get("word/_rels/document.xml.rels")).contains("http://example.com/"));
		// the 40 x 20 picture keeps its size: 10000 a pixel
		assertTrue(body, body.contains("<wp:extent cx=\"400000\" cy=\"200000\"/>"));
		// and so at 200%
		DocumentContext zoomed = document();
		// Scale 2 must give the same extent as scale 1, so the document's zoom must not enter the
		// picture size written to the docx.
		zoomed.scale = 2;
		File f = new File(dir.getRoot(), "zoomed.docx");
		ImageLoader.saveDoc(zoomed, f.getPath());
		body = (String) unzip(f).get("word/document.xml");
		assertTrue(body, body.contains("<wp:extent cx=\"400000\" cy=\"200000\"/>"));
	}

	@Test
	public void docxWritesEachLineOfARunOnceAndBothIndentsInOneInd() throws Exception {
		DocumentContext doc = new DocumentContext();
		PdfTestDocuments.paragraph(doc, "First\nSecond line");
		DocParagraph indented = PdfTestDocuments.paragraph(doc, "Indented");
		indented.indent = 10;
		indented.rightIndent = 20;
		File f = new File(dir.getRoot(), "lines.docx");
		ImageLoader.saveDoc(doc, f.getPath());
		String body = (String) unzip(f).get("word/document.xml");
		// split leaves exactly 2 pieces only when "Second line" occurs once, because the body ends
		// in XML after it. A run whose two lines were each written with the whole text would give
		// 3 or more.
		assertEquals(body, 2, body.split("Second line").length);
		// Same counting: 2 pieces means a single w:ind element, so the left indent of 10 and the
		// right indent of 20 must share one element, and the unindented paragraph writes none.
		assertEquals(body, 2, body.split("<w:ind ").length);
	}

	@Test
	public void rtfAndDocHoldTheText() throws Exception {
		String rtf = text(save("rtf"));
		assertTrue(rtf.startsWith("{\\rtf"));
		assertTrue(rtf.contains("Quarterly Report"));
		assertTrue(rtf.contains("South"));
		// Saving to .doc is expected to produce RTF too, because the output starts with the RTF
		// header.
		assertTrue(text(save("doc")).startsWith("{\\rtf"));
		// the text of a box and of a cell that hold a shape
		File f = new File(dir.getRoot(), "shapes.rtf");
		// Both a rect box and a table cell hold a paragraph together with an arc shape; their text
		// must still reach the RTF.
		ImageLoader.saveDoc(DocExporter2.parse("<xdoc><body><rect width=\"200\" height=\"80\"><para><text>Box text</text></para>"
				+ "<arc left=\"10\" top=\"30\" width=\"60\" height=\"30\"/></rect><table rows=\"20\" cols=\"60\"><cell row=\"1\" col=\"1\">"
				+ "<para><text>Cell text</text></para><arc width=\"20\" height=\"10\"/></cell></table></body></xdoc>"), f.getPath());
		assertTrue(text(f).contains("Box text"));
		assertTrue(text(f).contains("Cell text"));
	}

	@Test
	public void pptOpensWithItsText() throws Exception {
		InputStream in = new FileInputStream(save("ppt"));
		// POI's HSLF reader parses the binary .ppt; it fails if the file is not a valid
		// presentation.
		SlideShow show = new SlideShow(in);
		in.close();
		Slide[] slides = show.getSlides();
		assertTrue(slides.length > 0);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < slides.length; i++) {
			TextRun[] runs = slides[i].getTextRuns();
			for (int j = 0; j < runs.length; j++) {
				all.append(runs[j].getText()).append('\n');
			}
		}
		assertTrue(all.toString(), all.toString().contains("Quarterly Report"));
		// the embedded picture (data, no src) reaches the slide
		boolean picture = false;
		for (int i = 0; i < slides[0].getShapes().length; i++) {
			// |= keeps the flag true once any shape on the first slide is a POI Picture.
			picture |= slides[0].getShapes()[i] instanceof org.apache.poi.hslf.model.Picture;
		}
		assertTrue(picture);
	}

	@Test
	public void ofdIsAZipWithDocumentAndPage() throws Exception {
		HashMap parts = unzip(save("ofd"));
		// Follows the chain of references: OFD.xml names Doc_0/Document.xml, which names the first
		// page's Content.xml.
		assertTrue(parts.keySet().toString(), ((String) parts.get("OFD.xml")).contains("Doc_0/Document.xml"));
		assertTrue(((String) parts.get("Doc_0/Document.xml")).contains("Pages/Page_1/Content.xml"));
		// the page's text and shapes are drawn as paths
		assertTrue(((String) parts.get("Doc_0/Pages/Page_1/Content.xml")).contains("ofd:PathObject"));
	}

	/** "x.jpg.ofd" and "x.pdf.ofd" are OFDs of page pictures; each picture's ID is not a page's. */
	@Test
	public void ofdOfPagePicturesPointsEachPageAtItsPicture() throws Exception {
		String[] types = { "jpg.ofd", "pdf.ofd" };
		for (int i = 0; i < types.length; i++) {
			HashMap parts = unzip(save(types[i]));
			String page = (String) parts.get("Doc_0/Pages/Page_1/Content.xml");
			// The greedy (?s).* before ResourceID captures the last ResourceID on the page. If
			// there is none, no replacement happens and id becomes the whole page text, so the
			// assertions below fail.
			String id = page.replaceAll("(?s).*ResourceID=\"(\\d+)\".*", "$1");
			String res = (String) parts.get("Doc_0/DocumentRes.xml");
			String document = (String) parts.get("Doc_0/Document.xml");
			assertTrue(types[i] + res, res.contains("ID=\"" + id + "\""));
			assertTrue(types[i], !document.contains("ID=\"" + id + "\""));
			// The picture's resource ID must equal MaxUnitID, so it has to be the highest ID in
			// use and cannot collide with a page's ID in Document.xml.
			assertTrue(types[i], document.contains("<ofd:MaxUnitID>" + id + "</ofd:MaxUnitID>"));
			// The same image file name is expected for both the jpg.ofd and the pdf.ofd variant.
			assertTrue(parts.containsKey("Doc_0/Res/image_0.jpg"));
		}
	}

	@Test
	public void plainTextHasALineAParagraph() throws Exception {
		String out = text(save("txt"));
		// The pattern accepts both \n and \r\n line ends, so the check does not depend on the
		// platform's line separator.
		String[] lines = out.split("\r?\n");
		assertEquals("Quarterly Report", lines[0]);
		assertEquals("Visit the site", lines[1]);
		assertEquals("North,12", lines[3]);
	}

	@Test
	public void csvHasTheTableRows() throws Exception {
		String csv = text(save("csv"));
		// ,+ accepts one or more separators between North and 12, so any number of empty fields
		// between them passes here, unlike the single comma the plain-text test requires.
		assertTrue(csv, csv.matches("(?s).*\\bNorth,+12\\b.*"));
		assertTrue(csv, csv.matches("(?s).*\\bSouth,+7\\b.*"));
	}

	/** A CSV file opened as a sheet. */
	private File sheetFile(String input) throws Exception {
		File csv = new File(dir.getRoot(), "in.csv");
		Files.write(csv.toPath(), input.getBytes("UTF-8"));
		return csv;
	}

	@Test
	public void csvOfASheetIsItsInputAgainAndEachPageHasItsOwnLines() throws Exception {
		// The input has a quoted field containing a comma and no final newline. Exact equality
		// means both survive the open-then-save round trip unchanged.
		String input = "name,qty\nOslo,3\n\"Bergen, N\",5";
		File f = new File(dir.getRoot(), "out.csv");
		ImageLoader.saveDoc(ImageLoader.openDoc(sheetFile(input).getPath()), f.getPath());
		assertEquals(input, text(f));
		ImageLoader.saveDoc(PdfTestDocuments.pages(2), f.getPath());
		// pages(2) must give one line per page, "Page 1" and "Page 2", joined by \n with no
		// trailing newline.
		assertEquals("Page 1\nPage 2", text(f));
	}

	@Test
	public void sheetSavedAsHtmlIsItsTable() throws Exception {
		File f = new File(dir.getRoot(), "out.html");
		ImageLoader.saveDoc(ImageLoader.openDoc(sheetFile("name,qty\nOslo,3").getPath()), f.getPath());
		Document page = XmlUtil.parseText(cleaned(text(f)));
		assertEquals("Oslo", page.valueOf("normalize-space(//table//tr[2]/td[1])"));
	}

	/** Each page is a sheet; reopened, the table's first row is one cell over the columns of the rows under it. */
	@Test
	public void xlsReopensWithTheCellsAndMergedRanges() throws Exception {
		DocumentContext doc = document();
		// The page break before Notes gives a second page, which the xls writer makes a second
		// sheet; reopened, that is the second primary layer.
		PdfTestDocuments.paragraph(doc, "Notes").pageBreak = true;
		File f = new File(dir.getRoot(), "out.xls");
		ImageLoader.saveDoc(doc, f.getPath());
		DocumentContext back = ImageLoader.openDocument(f.getPath(), "");
		assertEquals(2, back.primaryLayers.size());
		HashMap cells = new HashMap();
		for (int p = 0; p < 2; p++) {
			Group sheet = (Group) ((DocParagraph) back.primaryLayers.get(p)).children.get(0);
			for (int i = 0; i < sheet.children.size(); i++) {
				// The key is the sheet index followed by the cell's text, for example "0Region" or
				// "1Notes", so equal texts on different sheets stay apart.
				cells.put(p + sheet.children.get(i).toString(), sheet.children.get(i));
			}
		}
		Cell2 region = (Cell2) cells.get("0Region");
		Cell2 north = (Cell2) cells.get("0North");
		Cell2 twelve = (Cell2) cells.get("012");
		assertNotNull(cells.keySet().toString(), region);
		// North and 12 share a row and 12 starts where North ends: with colSpan 1 and North at
		// column 0, 12 is at column 1 and Region's colSpan is 1 + 1 = 2.
		assertEquals(north.row, twelve.row);
		assertEquals(north.col + north.colSpan, twelve.col);
		assertEquals(north.colSpan + twelve.colSpan, region.colSpan);
		assertTrue(cells.containsKey("0South") && cells.containsKey("07") && cells.containsKey("1Notes"));
	}

	@Test
	public void fillPlaceholdersReplacesKeysInADocx() throws Exception {
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(template);
		zip.putNextEntry(new ZipEntry("word/document.xml"));
		// The first paragraph's run is just the key name, and the second holds the keys between #
		// marks inside a sentence.
		zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
				+ "<w:p><w:r><w:t>name</w:t></w:r></w:p><w:p><w:r><w:t>Dear #name#, you owe #sum#.</w:t></w:r></w:p>"
				+ "</w:body></w:document>").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("word/styles.xml"));
		zip.write("<styles/>".getBytes("UTF-8"));
		zip.close();
		HashMap data = new HashMap();
		data.put("name", "Ann");
		data.put("sum", "12");
		File out = dir.newFile("filled.docx");
		java.io.FileOutputStream os = new java.io.FileOutputStream(out);
		PackageReader.fillPlaceholders(new java.io.ByteArrayInputStream(template.toByteArray()), os, data);
		HashMap parts = unzip(out);
		String body = (String) parts.get("word/document.xml");
		// Both forms are replaced: the run that is only "name" becomes "Ann", and the #name# and
		// #sum# markers inside the sentence become "Ann" and "12".
		assertTrue(body, body.contains("<w:t>Ann</w:t>"));
		assertTrue(body, body.contains("Dear Ann, you owe 12."));
		// Entries other than document.xml must be copied through unchanged.
		assertEquals("<styles/>", parts.get("word/styles.xml"));
	}
}
