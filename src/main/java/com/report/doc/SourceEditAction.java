/*
 * Opens the source of the selected component document. An embedded one (empty src) is attached in
 * the designer, with a new context created if none exists. An external path opens in the designer
 * or in an external viewer, using the format property.
 */
package com.report.doc;

import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class SourceEditAction implements ActionListener {
		final FilterFactory.SourceField this$1;

		SourceEditAction(FilterFactory.SourceField this$1) {
			this.this$1 = this$1;
		}

		public void actionPerformed(ActionEvent evt) {
			CdocView src = (CdocView)((Widget)this$1.owner.target).element;
			if (src.src.length() == 0) {
				// internal
				if (src.document == null) {
					// create context
					src.document = new DocumentContext();
				}
				// The source name is the localized component label in brackets, a colon, then the
				// element name.
				src.document.sourceName = new StringBuffer("[").append(Messages.get("doc.CompCDoc")).append("]:").
					append(src.name).toString();
				this$1.owner.designer.attachSource(src.document, src);
			}
			else {
				// external
				if (! this$1.owner.designer.usesExternalViewer()) {
					this$1.owner.designer.openDocument(src.src, this$1.owner.getValue("format"));
				}
				else {
					PathProvider.openExternal(src.src, this$1.owner.getValue("format"));
				}
			}
		}
	}
