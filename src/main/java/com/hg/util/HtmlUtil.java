/*
 * Cleans possibly malformed HTML with HtmlCleaner and drops its comments, then turns the cleaned
 * tree into a W3C DOM and reads that into a dom4j document; any failure along the way is wrapped
 * in an HgException.
 */
package com.hg.util;

import org.dom4j.Document;
import org.dom4j.io.DOMReader;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.DomSerializer;

/**
 * HTML, however loosely written, as an XML document (through HtmlCleaner).
 */
public class HtmlUtil {
	public static Document parse(String html) throws HgException {
		try {
			HtmlCleaner cleaner = new HtmlCleaner();
			cleaner.getProperties().setOmitComments(true);
			org.w3c.dom.Document dom = new DomSerializer(cleaner.getProperties()).createDOM(cleaner.clean(html));
			return new DOMReader().read(dom);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
