package com.hg.swing;

import javax.swing.JTextField;

/**
 * The text input of forms and property panels: one line shown, the lines of a value kept.
 */
public class TextArea extends JTextField {
	public TextArea() {
		this("");
	}

	public TextArea(String text) {
		super();
		// Values of several lines (options, default data) are kept whole, not joined into one.
		getDocument().putProperty("filterNewlines", Boolean.FALSE);
		setText(text);
	}
}
