package com.report.doc;

/**
 * The widget of an input field (ColumnFormat) in a grid cell.
 */
public class TextWidget extends Widget {
	public TextWidget(Application app, DocElement element) {
		super(app, element);
	}

	/**
	 * The icon a cell shows for an input kind; none for a plain text field.
	 */
	public static String iconName(String kind) {
		if (kind == null || kind.length() == 0 || kind.equals("text") || kind.equals("textarea")) {
			return null;
		}
		return "input_" + kind;
	}
}
