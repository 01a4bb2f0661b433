/*
 * Reads the document's title, author, description and subject from its context's attribute map at
 * call time, and passes the context's scale field through unchanged.
 */
package com.report.doc;

/**
 * The document's descriptive attributes, read from its attribute map.
 */
public class StyleHelper {
	private DocumentContext context;

	public StyleHelper(DocumentContext context) {
		this.context = context;
	}

	public String getTitle() {
		return context.getAttr("title");
	}

	public String getAuthor() {
		return context.getAttr("author");
	}

	public String getDescription() {
		return context.getAttr("desc");
	}

	public String getSubject() {
		return context.getAttr("subject");
	}

	public double getScale() {
		return context.scale;
	}
}
