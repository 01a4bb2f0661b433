package com.report.doc;

import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class PropertyPanel$2 implements ActionListener {
		final PropertyPanel.SourceEditor this$1;

		PropertyPanel$2(PropertyPanel.SourceEditor this$1) {
			this.this$1 = this$1;
		}

		/**
		 * An empty source means an embedded document, opened from its own context, which is
		 * created on first use. Otherwise the external source opens in the app or in the external
		 * viewer.
		 */
		public void actionPerformed(ActionEvent evt) {
			EmbeddedDocument src = (EmbeddedDocument)((Widget)this$1.this$0.target).element;
			if (src.source.length() == 0) {
				// internal
				if (src.context == null) {
					// create context
					src.context = new DocumentContext();
				}
				src.context.sourceName = new StringBuffer("[").append(Messages.get("doc.CompCDoc")).append("]:").
					append(src.name).toString();
				this$1.this$0.app.openEmbedded(src.context, src);
			}
			else {
				// external
				if (! this$1.this$0.app.usesExternalViewer()) {
					this$1.this$0.app.openDocument(src.source, this$1.this$0.getProperty("format"));
				}
				else {
					PathProvider.openExternal(src.source, this$1.this$0.getProperty("format"));
				}
			}
		}
	}
