/*
 * Wraps a word-wrapping TextEditor in a scroll pane that fills the panel, and passes getText and
 * setText straight to it, so callers can treat the panel as the text.
 */
package com.hg.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.hg.swing.edit.text.TextEditor;

/**
 * A scrolled text area of several lines.
 */
public class TextPanel extends JPanel {
	public TextEditor textArea = new TextEditor();

	public TextPanel() {
		super(new BorderLayout());
		add(new JScrollPane(textArea), BorderLayout.CENTER);
	}

	public String getText() {
		return textArea.getText();
	}

	public void setText(String text) {
		textArea.setText(text);
	}
}
