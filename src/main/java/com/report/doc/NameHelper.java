package com.report.doc;

/**
 * Binds elements to data by name.
 */
public class NameHelper {
	/** Makes the element show the value of a data expression. */
	public static void bindTo(Application app, DocElement element, String expression) {
		DocElement.setText(element, expression);
	}
}
