package com.report.doc;

/**
 * Binds elements to data by name.
 */
public class NameHelper {
	/** The data field an element shows ("${name}" or "{%name%}"), "" when it shows none. */
	public static String nameOf(DocElement element) {
		String text = element.toString().trim();
		if (text.startsWith("${") && text.endsWith("}"))
			return text.substring(2, text.length() - 1);
		if (text.startsWith("{%") && text.endsWith("%}"))
			return text.substring(2, text.length() - 2);
		return "";
	}

	/** Makes the element show the value of a data expression. */
	public static void bindTo(Application app, DocElement element, String expression) {
		DocElement.setText(element, expression);
	}
}
