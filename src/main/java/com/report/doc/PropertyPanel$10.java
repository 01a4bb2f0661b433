package com.report.doc;

import com.hg.swing.ButtonField;

	class PropertyPanel$10 extends ButtonField {
		final FilterFactory this$0;

		PropertyPanel$10(FilterFactory this$0) {
			this.this$0 = this$0;
		}

		/**
		 * The button hands off to the element menu's edit action instead of editing in
		 * place.
		 */
		protected void onButtonClick() {
			((com.hg.swing.BaseAction) ((EditPopupMenu) this$0.designer.getPopupMenu()).createActions().get("edit")).actionPerformed(null);
		}
	}
