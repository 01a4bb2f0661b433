/*
 * Tests line and page layout in PageRenderer and LineLayout. The cases are word wrapping within a
 * width, cutting words wider than the width, breaking at line feeds, justification, a list label
 * on the first line only, filling pages and forced page breaks. The last case paints an element
 * with no vertical align on both an across line and an upward line.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

public class RenderLayoutTest {

	/**
	 * measure() fills naturalWidth, so it has to run before the field is read.
	 */
	private static int width(LineLayout line) {
		line.measure();
		return line.naturalWidth;
	}

	@Test
	public void linesBreakAtSpacesWithinTheWidth() {
		DocumentContext doc = new DocumentContext();
		DocParagraph p = PdfTestDocuments.paragraph(doc, "one two three four five six seven eight nine ten eleven twelve");
		ArrayList lines = PageRenderer.layoutParagraph(p, 150);
		assertTrue(lines.size() > 2);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			LineLayout line = (LineLayout) lines.get(i);
			// A line may exceed 150 only when it holds a single word with no space to break at.
			assertTrue(width(line) <= 150 || line.toString().indexOf(' ') < 0);
			text.append(line.toString()).append(" ");
		}
		// Joining the lines with spaces must rebuild the original text, so no word is lost or
		// duplicated by the breaks.
		assertEquals("one two three four five six seven eight nine ten eleven twelve", text.toString().trim());
	}

	@Test
	public void longWordsAreCutAndLineFeedsBreak() {
		DocumentContext doc = new DocumentContext();
		// The 52-letter word is wider than 100 and must be cut; the \n forces "end" onto its own
		// final line.
		DocParagraph p = PdfTestDocuments.paragraph(doc, "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz\nend");
		ArrayList lines = PageRenderer.layoutParagraph(p, 100);
		for (int i = 0; i < lines.size() - 1; i++) {
			assertTrue(width((LineLayout) lines.get(i)) <= 100);
		}
		assertEquals("end", lines.get(lines.size() - 1).toString());
	}

	@Test
	public void justifiedLinesFillTheWidthButTheLast() {
		DocumentContext doc = new DocumentContext();
		DocParagraph p = PdfTestDocuments.paragraph(doc, "one two three four five six seven eight nine ten eleven twelve");
		p.align = "justify";
		ArrayList lines = PageRenderer.layoutParagraph(p, 150);
		// The first justified line is stretched to exactly 150, while the last keeps its natural,
		// shorter width.
		assertEquals(150, width((LineLayout) lines.get(0)));
		assertTrue(width((LineLayout) lines.get(lines.size() - 1)) < 150);
	}

	@Test
	public void pagesBreakWhenThePrintAreaIsFullAndBeforeAPageBreak() {
		DocumentContext doc = new DocumentContext();
		for (int i = 0; i < 100; i++) {
			PdfTestDocuments.paragraph(doc, "line " + i);
		}
		PdfTestDocuments.paragraph(doc, "last").pageBreak = true;
		PageRenderer renderer = new PageRenderer(doc);
		// On every page, the bottom of the last line (position plus lineHeight) must stay within
		// the print area's height.
		int height = doc.getLayout().getPrintArea().height;
		for (int i = 0; i < renderer.getPageCount(); i++) {
			ArrayList lines = ((DocElement) renderer.pages.get(i)).lines;
			LineLayout last = (LineLayout) lines.get(lines.size() - 1);
			assertTrue(last.position + last.lineHeight <= height);
		}
		ArrayList lastPage = ((DocElement) renderer.pages.get(renderer.getPageCount() - 1)).lines;
		// "last" has a page break and is the final paragraph, so it sits alone on the last page.
		// The renderer also writes its page count back to doc.pageCount.
		assertEquals(1, lastPage.size());
		assertEquals(renderer.getPageCount(), doc.pageCount);
	}

	@Test
	public void aListLabelStandsOnTheFirstLineOnly() {
		DocumentContext doc = new DocumentContext();
		DocParagraph p = PdfTestDocuments.paragraph(doc, "one two three four five six seven eight nine ten eleven twelve");
		p.prefix = "1.";
		ArrayList lines = PageRenderer.layoutParagraph(p, 150);
		LineLayout first = (LineLayout) lines.get(0), second = (LineLayout) lines.get(1);
		// Only the first line's owner carries the "1." label and an indent; later lines get an
		// empty prefix and no indent.
		assertEquals("1.", first.owner.prefix);
		assertEquals("", second.owner.prefix);
		assertTrue(first.indent > 0 && second.indent == 0);
	}

	@Test
	public void anElementWithNoVerticalAlignIsPaintedOnAcrossAndUpwardLines() {
		DocumentContext doc = new DocumentContext();
		DocElement box = new DocElement(doc);
		box.setBounds(0, 0, 10, 10);
		box.background = Color.RED;
		// A null verticalAlign is the case under test.
		box.verticalAlign = null;
		StringBuffer painted = new StringBuffer();
		for (int v = 0; v < 2; v++) {
			ArrayList items = new ArrayList();
			items.add(box);
			// The last argument is true on the second pass, which builds the upward line.
			LineLayout line = new LineLayout(PdfTestDocuments.paragraph(doc, ""), items, 20, 10, v == 1);
			line.position = 20;
			BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
			line.paint(image.createGraphics(), 0);
			// across: on the line's bottom, 30 to 40 down; upward: the line's column, 0 to 20 across
			painted.append(image.getRGB(5, v == 0 ? 35 : 5) == Color.RED.getRGB()).append(' ');
		}
		// Both probes must find red, one for each line direction.
		assertEquals("true true ", painted.toString());
	}
}
