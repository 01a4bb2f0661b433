package com.report.doc;

/**
 * The attributes of a document's meta data that the property panel edits and that expressions
 * read as $m.name; the text of each label is the message doc.m.LABEL.
 */
public class DocAttributes {
	public static final String[] names = { "id", "title", "author", "org", "desc", "createDate", "view", "printBack",
			"action" };
	public static final String[] labels = names;
}
