package com.report.doc;

import com.hg.swing.ButtonField;

/**
 * A property's text, such as an expression, a comment or an element's text: typed in the field,
 * or edited at length in a text dialog that the side button opens.
 */
public class ExpressionField extends ButtonField {
	private final Application app;

	public ExpressionField(Application app) {
		this.app = app;
	}

	protected void onButtonClick() {
		String text = new EditTextDialog(app).editText(getText());
		if (text != null) {
			setText(text);
			fireValueChanged();
		}
	}
}
