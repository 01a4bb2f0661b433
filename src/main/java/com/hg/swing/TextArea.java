package com.hg.swing;

import javax.swing.JTextField;

/**
 * The one-line text input of forms and property panels.
 */
public class TextArea extends JTextField {
	public TextArea() {
		super();
	}

	public TextArea(String text) {
		super(text);
	}
}
