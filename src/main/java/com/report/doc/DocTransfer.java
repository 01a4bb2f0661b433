package com.report.doc;

import java.awt.datatransfer.DataFlavor;
import java.util.HashMap;

/**
 * What the field tree hands to a page by drag and drop: its flavors (compared by identity), and
 * the element a field becomes for a component type code (ComponentMenu's codes).
 */
public class DocTransfer {
	/** element texts, one a dragged field; the page wraps each in a widget */
	public static final DataFlavor elementsFlavor = DocFlavors.elementFlavor;
	/** a document's text */
	public static final DataFlavor docFlavor = DocFlavors.pageFlavor;
	/** the reference "${name}" of a field */
	public static final DataFlavor referenceFlavor = new DataFlavor(String.class, "reference");
	/** names of elements whose data fields go into the field tree */
	public static final DataFlavor fieldsFlavor = new DataFlavor(String[].class, "fields");

	private static final int[] CODES = { 0, 3, 10, 6, 16, 5, 17, 22, 19, 18, 21, 23, 24, 8 };
	private static final String[] TAGS = { "rect", "rect", "list", "stext", "img", "path", "chart", "barcode",
			"html", "cdoc", "ext", "dict", "switch", "for" };

	/**
	 * A new element of the current document for the type code, named name and showing text. The
	 * smart drag, the table and the input codes give an input field, which the field tree turns
	 * into a table for a data field.
	 */
	public static DocElement createElement(Application app, int type, String text, String name) {
		DocumentContext doc = app.getEditor().getDocument();
		String tag = "input";
		for (int i = 0; i < CODES.length; i++)
			if (CODES[i] == type)
				tag = TAGS[i];
		Item item = Converter.create(doc, tag, new HashMap());
		DocElement element = item instanceof DocElement ? (DocElement) item : new DocElement(doc);
		element.name = name;
		if (element instanceof ImageElement)
			((ImageElement) element).src = text;
		else if (element instanceof CdocView)
			((CdocView) element).src = text;
		else if (!(element instanceof ColumnFormat))
			DocElement.setText(element, text);
		return element;
	}
}
