package com.report.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import com.hg.doc.XFont;

/**
 * Documents built in code for the rendering and export tests.
 */
final class PdfTestDocuments {
	/** A font family that has a file on this machine, so that PDFs carry real text. */
	static final String FONT = embeddableFont();

	private static String embeddableFont() {
		String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].startsWith("DejaVu Sans") && XFont.getFontFilePath(new Font(names[i], Font.PLAIN, 12)) != null) {
				return names[i];
			}
		}
		for (int i = 0; i < names.length; i++) {
			if (XFont.getFontFilePath(new Font(names[i], Font.PLAIN, 12)) != null) {
				return names[i];
			}
		}
		return XFont.defaultFontName;
	}

	static DocParagraph paragraph(DocumentContext doc, String text) {
		DocParagraph p = new DocParagraph(doc);
		Block run = new Block(doc);
		run.text = text;
		run.fontName = FONT;
		p.children.add(run);
		doc.primaryLayers.add(p);
		return p;
	}

	/** A paragraph holding a red picture of w by h pixels, shown at twice that size. */
	static ImageElement redImage(DocumentContext doc, int w, int h) {
		ImageElement image = new ImageElement(doc);
		BufferedImage red = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, w, h);
		image.imageData = GraphicsUtil.toPngDataUri(red);
		image.width = w * 2;
		image.height = h * 2;
		paragraph(doc, "").children.set(0, image);
		return image;
	}

	/** A heading, pages of text, a table, an image, a link, and a second heading on a new page. */
	static DocumentContext report() {
		DocumentContext doc = new DocumentContext();
		paragraph(doc, "Chapter One").headingLevel = 1;
		((Block) paragraph(doc, "To page 2").children.get(0)).link = "#2";
		for (int i = 0; i < 60; i++) {
			paragraph(doc, "Paragraph " + i + " has enough words to wrap across the width of the page more than once.");
		}
		((Block) paragraph(doc, "See the example").children.get(0)).link = "http://example.com/page";
		Group table = new Group(doc);
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 2; c++) {
				DocElement cell = new DocElement(doc);
				cell.row = r;
				cell.col = c;
				cell.border = "1111";
				DocElement.setText(cell, "Cell " + (r + 1) + "-" + (c + 1));
				((Block) ((DocParagraph) cell.children.get(0)).children.get(0)).fontName = FONT;
				table.children.add(cell);
			}
		}
		table.prepare();
		paragraph(doc, "").children.set(0, table);
		redImage(doc, 40, 30);
		DocParagraph section = paragraph(doc, "Section Two");
		section.headingLevel = 2;
		section.pageBreak = true;
		return doc;
	}

	/** One line of text on each of the given number of pages. */
	static DocumentContext pages(int count) {
		DocumentContext doc = new DocumentContext();
		for (int i = 1; i <= count; i++) {
			paragraph(doc, "Page " + i).pageBreak = true;
		}
		return doc;
	}

	static byte[] pdf(DocumentContext doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfExport.writePdf(doc, out, new HashMap());
		return out.toByteArray();
	}
}
