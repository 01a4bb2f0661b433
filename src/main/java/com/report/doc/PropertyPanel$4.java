package com.report.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

	class PropertyPanel$4 implements java.awt.event.ActionListener {
		final PropertyPanel.MenuEditor this$1;

		PropertyPanel$4(PropertyPanel.MenuEditor this$1) {
			this.this$1 = this$1;
		}

		/**
		 * Maps the clicked item's label back to its value, selects that value, then applies it.
		 */
		public void actionPerformed(ActionEvent e) {
			this$1.selectValue(this$1.valueForLabel(((javax.swing.JMenuItem) e.getSource()).getText()));
			this$1.applySelection();
		}
	}
