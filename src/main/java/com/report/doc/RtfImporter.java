/*
 * Turns an RTF stream into a new DocumentContext in one pass: the RTF kit fills a styled document,
 * whose root children are walked in order as paragraphs, each run of a paragraph copied into a
 * Block, and each paragraph then appended to primaryLayers.
 */
package com.report.doc;

import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Reads RTF through the JDK's RTF kit: each paragraph of the styled document becomes a
 * DocParagraph, and each character run a Block with its font, size, colour and style.
 */
public class RtfImporter {

	public static DocumentContext parse(InputStream in) throws Exception {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		new RTFEditorKit().read(in, doc, 0);
		DocumentContext context = new DocumentContext();
		Element root = doc.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element pe = root.getElement(i);
			DocParagraph p = new DocParagraph(context);
			// Left alignment, or any value not tested below, leaves align as the new DocParagraph
			// holds it.
			int align = StyleConstants.getAlignment(pe.getAttributes());
			if (align == StyleConstants.ALIGN_CENTER)
				p.align = "center";
			else if (align == StyleConstants.ALIGN_RIGHT)
				p.align = "right";
			else if (align == StyleConstants.ALIGN_JUSTIFIED)
				p.align = "justify";
			for (int j = 0; j < pe.getElementCount(); j++) {
				Element run = pe.getElement(j);
				String text = doc.getText(run.getStartOffset(), run.getEndOffset() - run.getStartOffset());
				// A paragraph's last run ends with its newline; removing it and skipping runs left
				// empty keeps breaks out of block text, so an empty paragraph is still added but
				// with no blocks.
				text = text.replace("\n", "");
				if (text.length() == 0)
					continue;
				AttributeSet a = run.getAttributes();
				Block b = new Block(context);
				b.text = text;
				b.bold = StyleConstants.isBold(a);
				b.italic = StyleConstants.isItalic(a);
				b.underline = StyleConstants.isUnderline(a) ? 1 : 0;
				b.strike = StyleConstants.isStrikeThrough(a);
				if (a.isDefined(StyleConstants.Foreground))
					b.color = StyleConstants.getForeground(a);
				if (a.isDefined(StyleConstants.FontFamily))
					b.fontName = StyleConstants.getFontFamily(a);
				if (a.isDefined(StyleConstants.FontSize))
					b.fontSize = StyleConstants.getFontSize(a) * 4 / 3;
				p.children.add(b);
			}
			context.primaryLayers.add(p);
		}
		return context;
	}
}
