package com.report.doc;

/**
 * What an expression found in a document's text is evaluated against: the connection (none when
 * the document is only written out) and the document.
 */
public class QueryContext {
	public final Object connection;
	public final DocumentContext document;

	public QueryContext(Object connection, DocumentContext document) {
		this.connection = connection;
		this.document = document;
	}
}
