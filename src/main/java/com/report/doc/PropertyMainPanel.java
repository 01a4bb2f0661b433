package com.report.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

	class PropertyMainPanel extends JPanel {
		final FilterFactory this$0;

		PropertyMainPanel(FilterFactory this$0) {
			this.this$0 = this$0;
		}

		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
			// let the current panel follow the container width
			if (this$0.typePanels[this$0.currentType] != null) {
				// A zero preferred width lets the layout stretch the current panel to the
				// container while keeping its height.
				this$0.typePanels[this$0.currentType].setPreferredSize(new Dimension(0, this$0.typePanels[this$0.currentType].getPreferredSize().height));
			}
		}
	}
