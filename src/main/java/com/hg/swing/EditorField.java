package com.hg.swing;

/**
 * A ButtonField whose input is reached through getInput().textComponent.
 */
public class EditorField extends ButtonField {
	public EditorField() {
		super();
	}

	public EditorField(String text) {
		super(text);
	}

	public ButtonField getInput() {
		return this;
	}
}
