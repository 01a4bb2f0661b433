package com.report.doc;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JScrollPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Joins SyntaxHighlighter to the RSyntaxTextArea library, which is only touched through this
 * class so that the highlighter still works without it.
 */
public class SyntaxBridge {

	/**
	 * One DocParagraph (mode 4, a code line) per line of text, one Block per token, coloured with
	 * the library's default scheme. An unknown language throws, and the caller then falls back to
	 * plain lines.
	 */
	public static ArrayList highlight(DocumentContext ds, String text, String lang, String fontName, int fontSize)
			throws Exception {
		String mime = SyntaxHighlighter.getMimeType(lang);
		if (mime == null)
			throw new IllegalArgumentException(lang);
		RSyntaxDocument doc = new RSyntaxDocument(mime);
		doc.insertString(0, text.replace("\r", ""), null);
		SyntaxScheme scheme = new SyntaxScheme(true);
		ArrayList ret = new ArrayList();
		int lines = doc.getDefaultRootElement().getElementCount();
		for (int i = 0; i < lines; i++) {
			DocParagraph par = new DocParagraph(ds);
			par.mode = 4;
			ret.add(par);
			for (Token t = doc.getTokenListForLine(i); t != null && t.isPaintable(); t = t.getNextToken()) {
				Block b = new Block(ds);
				b.text = t.getLexeme();
				if (fontName.length() > 0)
					b.fontName = fontName;
				b.fontSize = fontSize;
				Style style = scheme.getStyle(t.getType());
				if (style != null) {
					if (style.foreground != null)
						b.color = style.foreground;
					if (style.font != null) {
						b.bold = (style.font.getStyle() & Font.BOLD) != 0;
						b.italic = (style.font.getStyle() & Font.ITALIC) != 0;
					}
				}
				par.children.add(b);
			}
		}
		return ret;
	}

	public static JScrollPane createScrollPane(String lang) {
		RSyntaxTextArea area = new RSyntaxTextArea(20, 60);
		String mime = SyntaxHighlighter.getMimeType(lang);
		if (mime != null)
			area.setSyntaxEditingStyle(mime);
		return new RTextScrollPane(area);
	}
}
