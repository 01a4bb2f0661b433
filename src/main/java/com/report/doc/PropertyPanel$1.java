package com.report.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class PropertyPanel$1 implements ActionListener {
		final PropertyPanel.SourceEditor this$1;

		PropertyPanel$1(PropertyPanel.SourceEditor this$1) {
			this.this$1 = this$1;
		}

		/**
		 * Opens the path chooser at the current path. Cancelling returns null and leaves the path
		 * untouched.
		 */
		public void actionPerformed(ActionEvent evt) {
			String path = PathProvider.choosePath(this$1.this$0.app, ImageLoader.getViewableExtensions(), this$1.currentPath());
			if (path != null) {
				this$1.setPath(path);
				this$1.applyPath();
			}
		}
	}
