/*
 * Turns source text into a list of document paragraphs, highlighted when the "rsyntax" library is
 * present and as plain one-line paragraphs otherwise. languageAliases maps short names to the
 * language names used for MIME types and name lists. createLines is the entry point that picks
 * plain output for "txt" and highlighting for other extensions, using the default font.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.swing.edit.text.TextEditor;
import com.hg.util.ClsUtil;

import java.util.ArrayList;

import javax.swing.JScrollPane;

/**
 * Converts syntax highlighted text to DocParagraphs
 * 
 */
public class SyntaxHighlighter {

	/**
	 * Each row holds the language name used in the MIME type and, optionally, a short alias;
	 * "javascript" appears twice so both "js" and "json" map to it.
	 */
	public final static String[][] languageAliases = new String[][] {
		new String[] {"actionscript", "as"},
		new String[] {"c"},
		new String[] {"cpp"},
		new String[] {"cs"},
		new String[] {"css"},
		new String[] {"delphi", "pas"},
		new String[] {"dtd"},
		new String[] {"fortran", "for"},
		new String[] {"groovy", "grv"},
		new String[] {"java"},
		new String[] {"javascript", "js"},
		new String[] {"javascript", "json"},
		new String[] {"jsp"},
		new String[] {"mxml"},
		new String[] {"perl"},
		new String[] {"php"},
		new String[] {"properties"},
		new String[] {"python", "py"},
		new String[] {"ruby", "rb"},
		new String[] {"sql"},
		new String[] {"unix", "sh"},
		new String[] {"bat"},
		new String[] {"xml"}
	};
	
	/**
	 * Matches the name or alias case-insensitively and returns "text/" plus the row's first entry;
	 * "JSON" gives "text/javascript" and an unknown name gives null.
	 */
	public static String getMimeType(String lang) {
		lang = lang.toLowerCase();
		for (int a = 0; a < languageAliases.length; a++)
			if (lang.equals(languageAliases[a][0]) || languageAliases[a].length > 1 && lang.equals(languageAliases[a][1]))
				return new StringBuffer("text/").append(languageAliases[a][0]).toString();
		return null;
	}
	
	/**
	 * Takes the given text and creates a list of par elements with block elements
	 * representing syntax highlighting blocks.
	 */
	public static ArrayList createHighlighted(DocumentContext ds, String text, String lang, String fontName, int fontSize) {
		// Any failure in the bridge is swallowed and falls back to plain lines, so the caller
		// always gets a list.
		if (ClsUtil.hasLib("rsyntax")) {
			try {
				return SyntaxBridge.highlight(ds, text, lang, fontName, fontSize);
			} catch (Exception e) {
			}
		}

		return createPlainLines(ds, text, fontName, fontSize);
	}

	private static ArrayList createPlainLines(DocumentContext ds, String text, String fontName, int fontSize) {
		ArrayList ret = new ArrayList();
		
		// One paragraph per line; trailing empty lines are dropped by split, and a "\r" before
		// each "\n" stays in the text.
		String[] ar = text.split("\n");

		for (int a = 0; a < ar.length; a++) {
			DocParagraph par = new DocParagraph(ds);
			par.mode = 4;
			ret.add(par);
			Block b = par.getBlock();
			// An empty font name keeps the block's own font.
			if (fontName.length() > 0)
				b.fontName = fontName;
			b.fontSize = fontSize;
			b.text = ar[a];
		}
		return ret;
	}
	
	/**
	 * Convert the given source code into highlighted lines. If ext=txt no
	 * highlighting is performed.
	 */
	public static ArrayList createLines(DocumentContext ds, String src, String ext) {
		// The extension is compared case-insensitively, so "TXT" also skips highlighting.
		if (ext.equalsIgnoreCase("txt"))
			return createPlainLines(ds, src, XFont.defaultFontName, XFont.defaultFontSize);
		
		return SyntaxHighlighter.createHighlighted(ds, src, ext, XFont.defaultFontName, XFont.defaultFontSize);
	}

	/**
	 * Lists the alias where one exists and otherwise the name, e.g. "as", "c", "js", "json".
	 */
	public static String[] getLanguageNames() {
		String[] s = new String[languageAliases.length];
		for (int a = 0; a < languageAliases.length; a++)
			s[a] = languageAliases[a].length > 1 ? languageAliases[a][1] : languageAliases[a][0];
		return s;
	}

	/**
	 * Creates a scrolling text component for displaying source code with
	 * syntax highlighting.
	 */
	public static JScrollPane createScrollPane(String lang) {
		// Without the library, a plain editor without highlighting is used.
		if (ClsUtil.hasLib("rsyntax"))
			return SyntaxBridge.createScrollPane(lang);
		return new JScrollPane(new TextEditor());
	}
}
