/*
 * Turns AWT fonts into iText PDF fonts and back. awtToPdf finds the font's file, creates a
 * BaseFont for it, and caches it by path so each file is loaded once. Fonts without a file use the
 * unembedded built-in Helvetica.
 */
package com.report.doc;

import com.hg.doc.XFont;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;

import java.awt.Font;
import java.util.HashMap;

/**
 * Maps AWT fonts to PDF fonts: a font with a file on this machine is embedded from it, any other
 * becomes Helvetica.
 */
public class GraphicsFactory implements FontMapper {
	private final HashMap fonts = new HashMap();

	public BaseFont awtToPdf(Font font) {
		String path = XFont.getFontFilePath(font);
		if (path == null) {
			path = BaseFont.HELVETICA;
		} else if (path.toLowerCase().endsWith(".ttc")) {
			// A .ttc file holds several fonts; the ",0" suffix picks the first one.
			path = path + ",0";
		}
		BaseFont bf = (BaseFont) fonts.get(path);
		if (bf == null) {
			try {
				if (path.equals(BaseFont.HELVETICA)) {
					bf = BaseFont.createFont(path, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
				} else {
					bf = BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
				}
			} catch (Exception ex) {
				// FontMapper's signature declares no checked exception, so a failure is rethrown
				// unchecked.
				throw new IllegalStateException(path, ex);
			}
			fonts.put(path, bf);
		}
		return bf;
	}

	public Font pdfToAwt(BaseFont font, int size) {
		String[][] names = font.getFamilyFontName();
		// Each entry's index 3 is the family name; "Dialog" is used when the font lists none.
		String family = names.length > 0 ? names[0][3] : "Dialog";
		return new Font(family, Font.PLAIN, size);
	}
}
