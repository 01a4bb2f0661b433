package com.hg.swing.edit.text;

import javax.swing.JTextArea;

/**
 * A plain text area of several lines that wraps at words.
 */
public class TextEditor extends JTextArea {
	public TextEditor() {
		super();
		setLineWrap(true);
		setWrapStyleWord(true);
	}
}
