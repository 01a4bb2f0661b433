/*
 * Lets the user choose a viewable file for the source field, starting from the field's current
 * text, and stores the chosen path.
 */
package com.report.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class SourceOpenAction implements ActionListener {
		final FilterFactory.SourceField this$1;

		SourceOpenAction(FilterFactory.SourceField this$1) {
			this.this$1 = this$1;
		}

		public void actionPerformed(ActionEvent evt) {
			String path = PathProvider.chooseFile(this$1.owner.designer, ImageLoader.getViewableExtensions(), this$1.getText());
			// A null path leaves the field text and its listeners untouched.
			if (path != null) {
				this$1.setText(path);
				this$1.fireValueChanged();
			}
		}
	}
