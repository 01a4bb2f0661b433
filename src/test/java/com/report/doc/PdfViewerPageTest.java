package com.report.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.hg.util.TextUtils;

public class PdfViewerPageTest {

	@Test
	public void viewerPageCarriesThePdfInline() throws Exception {
		byte[] pdf = PdfTestDocuments.pdf(PdfTestDocuments.pages(1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfExporter.exportBytes(out, pdf, new HashMap(), "report");
		String page = out.toString("utf-8");
		assertTrue(page, page.contains("xdocViewOption.name = \"report.pdf\";"));
		Matcher m = Pattern.compile("xdocViewOption.data = \"([^\"]*)\";").matcher(page);
		assertTrue(m.find());
		assertArrayEquals(pdf, TextUtils.decodeBase64(m.group(1)));
	}
}
