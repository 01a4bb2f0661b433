package com.report.doc;

import com.hg.swing.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class PropertyPanel$3 implements ActionListener {
		final PropertyPanel.SourceEditor this$1;

		PropertyPanel$3(PropertyPanel.SourceEditor this$1) {
			this.this$1 = this$1;
		}

		/**
		 * Imports the external source into an embedded context. It then clears source, format and
		 * the src property so the document counts as internal.
		 */
		public void actionPerformed(ActionEvent e) {
			EmbeddedDocument src = (EmbeddedDocument)((Widget)this$1.this$0.target).element;
			if (src.source.length() > 0) {
				try {
					src.context = ImageLoader.openDocument(src.source, this$1.this$0.getProperty("format"));
					src.source = "";
					src.sourceFormat = "";
					this$1.this$0.setProperty("src", "");
				}
				catch (Exception ex) {
					Dialogs.showError(null, ex);
				}
			}
			this$1.applyPath();
		}
	}
