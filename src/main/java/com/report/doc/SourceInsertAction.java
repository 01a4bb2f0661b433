/*
 * Embeds an externally referenced component document by loading src with the current format, then
 * clearing src, format and the src property.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class SourceInsertAction implements ActionListener {
		final FilterFactory.SourceField this$1;

		SourceInsertAction(FilterFactory.SourceField this$1) {
			this.this$1 = this$1;
		}

		public void actionPerformed(ActionEvent e) {
			CdocView src = (CdocView)((Widget)this$1.owner.target).element;
			if (src.src.length() > 0) {
				try {
					src.document = ImageLoader.openDocument(src.src, this$1.owner.getValue("format"));
					src.src = "";
					src.format = "";
					this$1.owner.setProperty("src", "");
				}
				catch (Exception ex) {
					Dialogs.showError(null, ex);
				}
			}
			// Listeners are notified in every case, including when nothing was loaded.
			this$1.fireValueChanged();
		}
	}
