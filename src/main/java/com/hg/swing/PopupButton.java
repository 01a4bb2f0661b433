package com.hg.swing;

import javax.swing.JPopupMenu;

/**
 * A value editor whose button opens a popup below the field. showPopup shows popupMenu; a
 * subclass may fill that menu or show a popup of its own.
 */
public class PopupButton extends ButtonField {
	public JPopupMenu popupMenu = new JPopupMenu();

	public PopupButton() {
		super();
	}

	/**
	 * A button labelled text, without a text field.
	 */
	public PopupButton(String text) {
		super();
		remove(textField);
		button.setText(text);
	}

	protected void onButtonClick() {
		showPopup();
	}

	protected void showPopup() {
		popupMenu.show(this, 0, getHeight());
	}
}
