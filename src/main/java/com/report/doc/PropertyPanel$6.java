package com.report.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

	class PropertyPanel$6 extends JPanel {
		final PropertyPanel this$0;

		PropertyPanel$6(PropertyPanel this$0) {
			this.this$0 = this$0;
		}

		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
			// let the current panel follow the container width
			if (this$0.panels[this$0.current] != null) {
				// A zero preferred width lets the layout stretch the current panel to the
				// container while keeping its height.
				this$0.panels[this$0.current].setPreferredSize(new Dimension(0, this$0.panels[this$0.current].getPreferredSize().height));
			}
		}
	}
