package com.report.doc;

import com.hg.swing.ButtonField;

	class PropertyPanel$10 extends ButtonField {
		final FilterFactory propertyPanel;

		PropertyPanel$10(FilterFactory propertyPanel) {
			this.propertyPanel = propertyPanel;
		}

		/**
		 * The button hands off to the element menu's edit action instead of editing in
		 * place.
		 */
		protected void onButtonClick() {
			((com.hg.swing.BaseAction) ((EditPopupMenu) propertyPanel.designer.getPopupMenu()).createActions().get("edit")).actionPerformed(null);
		}
	}
