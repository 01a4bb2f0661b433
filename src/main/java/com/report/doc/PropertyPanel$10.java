package com.report.doc;

import com.hg.swing.ButtonField;

	class PropertyPanel$10 extends ButtonField {
		final FilterFactory this$0;

		PropertyPanel$10(FilterFactory this$0) {
			this.this$0 = this$0;
		}

		/**
		 * The button hands off to the application's shared editor action instead of editing in
		 * place.
		 */
		protected void onButtonClick() {
			this$0.designer.editorAction.perform();
		}
	}
