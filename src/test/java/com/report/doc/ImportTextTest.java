/*
 * Checks that DocExporter2.read turns the bytes of a named format into a DocumentContext whose
 * layers hold paragraphs, styled runs (Block), tables (Group) and images. The two read helpers
 * feed the bytes in as a stream along with the format name. text flattens every layer into one
 * line per item, and find walks items depth first. Each test reads one small input and inspects
 * the resulting tree.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Text-like formats opened through DocExporter2: CSV, HTML, RTF, JSON, XHTML, pictures and
 * source code.
 */
public class ImportTextTest {

	/**
	 * The type string is passed on unchanged, so it alone names the format to read.
	 */
	static DocumentContext read(byte[] data, String type) throws Exception {
		return DocExporter2.read(new ByteArrayInputStream(data), type);
	}

	static DocumentContext read(String text, String type) throws Exception {
		// Encodes the text as UTF-8, so the reader always receives UTF-8 bytes.
		return read(text.getBytes("UTF-8"), type);
	}

	/** The text of every layer, one line a paragraph. */
	static String text(DocumentContext doc) {
		StringBuffer sb = new StringBuffer();
		// Primary layers are walked before secondary ones, and each item's toString becomes one
		// line ending in a newline.
		List[] layers = { doc.primaryLayers, doc.secondaryLayers };
		for (int l = 0; l < layers.length; l++) {
			for (int i = 0; i < layers[l].size(); i++) {
				sb.append(layers[l].get(i)).append('\n');
			}
		}
		return sb.toString();
	}

	/** The first item of that class, depth first. */
	static Object find(List items, Class type) {
		for (int i = 0; i < items.size(); i++) {
			Object o = items.get(i);
			if (type.isInstance(o)) {
				return o;
			}
			// Only DocItem children are searched, so a match nested in an earlier item wins over a
			// later top-level item.
			Object found = o instanceof DocItem ? find(((DocItem) o).children, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void csvGivesATableAndKeepsTheSpacesOfItsFields() throws Exception {
		// The CSV table is looked for in secondaryLayers. The quoted "b,c" stays one field, and
		// both quoted " x " and unquoted " y " keep their spaces.
		Group g = (Group) find(read("a,\"b,c\"\n\" x \", y \n", "csv").secondaryLayers, Group.class);
		assertEquals("a", g.getCell(0, 0).toString());
		assertEquals("b,c", g.getCell(0, 1).toString());
		assertEquals(" x ", g.getCell(1, 0).toString());
		assertEquals(" y ", g.getCell(1, 1).toString());
		// Two columns of 96 each give 192.
		assertEquals(2 * 96, g.width);
	}

	@Test
	public void htmlGivesParagraphsStylesTablesAndImages() throws Exception {
		DocumentContext doc = read("<html><head><title>T</title></head><body><h1>Head</h1>"
				+ "<p>plain <b>bold</b> <a href='http://x.org/'>link</a></p>"
				+ "<table border='1'><tr><td colspan='2'>A</td></tr><tr><td>B</td><td>C</td></tr></table>"
				+ "<img src='a.png' width='5' height='6'></body></html>", "html");
		assertEquals("T", doc.attributes.get("title"));
		DocParagraph head = (DocParagraph) doc.primaryLayers.get(0);
		assertEquals("Head", head.toString());
		assertEquals(1, head.headingLevel);
		// The runs are "plain ", "bold", " " and "link", which puts the bold run at index 1 and
		// the link at index 3.
		DocParagraph p = (DocParagraph) doc.primaryLayers.get(1);
		assertEquals("plain bold link", p.toString());
		assertTrue(((Block) p.children.get(1)).bold);
		assertEquals("http://x.org/", ((Block) p.children.get(3)).link);
		Group g = (Group) find(doc.primaryLayers, Group.class);
		assertEquals(2, g.getCell(0, 0).colSpan);
		assertEquals("C", g.getCell(1, 1).toString());
		// The table's border='1' is expected to appear on each cell as "1111".
		assertEquals("1111", g.getCell(1, 1).border);
		ImageElement img = (ImageElement) find(doc.primaryLayers, ImageElement.class);
		assertEquals("a.png", img.src);
		assertEquals(6, img.height);
	}

	@Test
	public void rtfGivesStyledRuns() throws Exception {
		DocumentContext doc = read("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0\\fs24 plain {\\b bold}\\par\\qc second\\par}", "rtf");
		DocParagraph p = (DocParagraph) doc.primaryLayers.get(0);
		assertEquals("plain bold", p.toString());
		// {\b bold} is the last group before \par, so the paragraph's last run carries the bold
		// style.
		Block bold = (Block) p.children.get(p.children.size() - 1);
		assertTrue(bold.bold);
		assertEquals(16, bold.fontSize);
		// \qc before the second paragraph sets its alignment to "center".
		assertEquals("center", ((DocParagraph) doc.primaryLayers.get(1)).align);
	}

	@Test
	public void jsonAndXhtmlGiveTheirText() throws Exception {
		DocumentContext doc = read("{\"type\":\"xdoc\",\"children\":[{\"type\":\"body\",\"children\":[{\"type\":\"para\","
				+ "\"children\":[{\"type\":\"text\",\"text\":\"from json\"}]}]}]}", "json");
		assertTrue(text(doc), text(doc).indexOf("from json") >= 0);
		doc = read("<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>page one</p>"
				+ "<img src=\"pic.png\"/></body></html>", "xhtml");
		// Two items result: the paragraph, then one whose text is empty, each followed by a
		// newline.
		assertEquals("page one\n\n", text(doc));
		assertTrue(((ImageElement) find(doc.primaryLayers, ImageElement.class)).src.endsWith("pic.png"));
	}

	@Test
	public void pictureOpensAsAPageOfItsSize() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 3 by 2 PNG is built in memory, so the image read back must keep that pixel size and
		// carry a PNG data URI.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
		ImageElement img = (ImageElement) find(read(out.toByteArray(), "png").primaryLayers, ImageElement.class);
		assertEquals(3, img.width);
		assertEquals(2, img.height);
		assertTrue(img.imageData.startsWith("data:image/png"));
	}

	@Test
	public void sourceCodeGivesOneHighlightedLineEach() throws Exception {
		DocumentContext doc = read("int x = 1; // one\nString s;\n", "java");
		assertEquals(2, doc.primaryLayers.size());
		DocParagraph line = (DocParagraph) doc.primaryLayers.get(0);
		assertEquals(4, line.mode);
		assertEquals("int x = 1; // one", line.toString());
		HashSet colors = new HashSet();
		for (int i = 0; i < line.children.size(); i++) {
			colors.add(((Block) line.children.get(i)).color);
		}
		// More than one colour among the runs shows the line was split into highlighted pieces
		// rather than left as one run.
		assertTrue(colors.size() > 1);
		assertNotNull(SyntaxHighlighter.createScrollPane("java"));
		// XML of another kind than xdoc or Office opens as its source, highlighted too
		doc = read("<stock>\n<item id=\"1\"/>\n</stock>", "xml");
		// Three lines of XML give three paragraphs, one per line.
		assertEquals(3, doc.primaryLayers.size());
		line = (DocParagraph) doc.primaryLayers.get(1);
		assertEquals("<item id=\"1\"/>", line.toString());
		assertTrue(line.children.size() > 1);
		// plain text gives plain lines in the default font
		doc = read("a\r\nb", "txt");
		assertEquals("b", doc.primaryLayers.get(1).toString());
		// an unknown language falls back to plain lines
		List plain = SyntaxHighlighter.createHighlighted(doc, "a\nb", "nosuch", "", 12);
		assertEquals(Color.black, ((DocParagraph) plain.get(1)).getBlock().color);
	}
}
