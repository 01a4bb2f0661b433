package com.report.doc;

/**
 * Resolves a reference to an element of a document: its name.
 */
public class DocReferences {
	/** The element of that name; null when the document has none. */
	public static DocElement resolve(DocumentContext doc, String reference) {
		Item item = doc.findLayer(reference);
		return item instanceof DocElement ? (DocElement) item : null;
	}
}
