/*
 * Sends the popup's OK click to FontStyleField.applyPopup, which writes the chosen styles and
 * closes the popup.
 */
package com.report.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class FontStyleApplyAction implements ActionListener {
		final FontStyleField this$1;

		FontStyleApplyAction(FontStyleField this$1) {
			this.this$1 = this$1;
		}

		public void actionPerformed(ActionEvent e) {
			this$1.applyPopup();
		}
	}
