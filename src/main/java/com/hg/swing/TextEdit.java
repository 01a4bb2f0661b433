package com.hg.swing;

import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * An undo step for a text component: it keeps the text the component holds when the step is
 * made; undo brings that text back, and redo restores the text that undo replaced.
 */
public class TextEdit extends AbstractUndoableEdit {
	private final JTextComponent component;
	private final String before;
	private String after;

	public TextEdit(JTextComponent component) {
		this.component = component;
		this.before = component.getText();
	}

	public void undo() {
		super.undo();
		after = component.getText();
		component.setText(before);
	}

	public void redo() {
		super.redo();
		component.setText(after);
	}
}
