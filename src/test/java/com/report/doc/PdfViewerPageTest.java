/*
 * Tests PdfExporter.exportBytes, which wraps PDF bytes in a viewer page. The page sets
 * xdocViewOption.name to the given name plus .pdf and xdocViewOption.data to the Base64 of the
 * bytes, which decodes back to the same array. When HOME points at a folder without the viewer,
 * the call throws an HgException that names pdfjs.
 */
package com.report.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.hg.util.TextUtils;

public class PdfViewerPageTest {

	@Test
	public void viewerPageCarriesThePdfInline() throws Exception {
		byte[] pdf = PdfTestDocuments.pdf(PdfTestDocuments.pages(1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfExporter.exportBytes(out, pdf, new HashMap(), "report");
		String page = out.toString("utf-8");
		assertTrue(page, page.contains("xdocViewOption.name = \"report.pdf\";"));
		// The group captures everything up to the closing quote, which is enough because Base64
		// holds no quote characters.
		Matcher m = Pattern.compile("xdocViewOption.data = \"([^\"]*)\";").matcher(page);
		assertTrue(m.find());
		assertArrayEquals(pdf, TextUtils.decodeBase64(m.group(1)));
	}

	@Test
	public void withoutTheViewerPageTheFormatIsNotSupported() throws Exception {
		// Points HOME at a folder that does not exist; it is cleared again in finally.
		SysMgr.setProperty("HOME", System.getProperty("java.io.tmpdir") + "/no-viewer-here/");
		try {
			PdfExporter.exportBytes(new ByteArrayOutputStream(), new byte[0], new HashMap(), "a.pdf");
			fail();
		} catch (HgException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("pdfjs"));
		} finally {
			SysMgr.setProperty("HOME", "");
		}
	}
}
