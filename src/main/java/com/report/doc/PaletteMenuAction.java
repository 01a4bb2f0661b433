package com.report.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

	class PaletteMenuAction implements java.awt.event.ActionListener {
		final FilterFactory.PaletteField this$1;

		PaletteMenuAction(FilterFactory.PaletteField this$1) {
			this.this$1 = this$1;
		}

		/**
		 * Fills the field from the clicked item's label, then commits it.
		 */
		public void actionPerformed(ActionEvent e) {
			this$1.setText(this$1.generateFill(((javax.swing.JMenuItem) e.getSource()).getText()));
			this$1.fireValueChanged();
		}
	}
