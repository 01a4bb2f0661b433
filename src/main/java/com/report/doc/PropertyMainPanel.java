/*
 * Main panel of the property sheet. On every resize it resets the preferred width of the current
 * type panel to 0 and keeps that panel's preferred height.
 */
package com.report.doc;

import java.awt.Dimension;

import javax.swing.JPanel;

	class PropertyMainPanel extends JPanel {
		final FilterFactory propertyPanel;

		PropertyMainPanel(FilterFactory propertyPanel) {
			this.propertyPanel = propertyPanel;
		}

		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
			// let the current panel follow the container width
			if (propertyPanel.typePanels[propertyPanel.currentType] != null) {
				// Setting width 0 means the panel's own content width no longer sets its preferred
				// width.
				propertyPanel.typePanels[propertyPanel.currentType].setPreferredSize(new Dimension(0, propertyPanel.typePanels[propertyPanel.currentType].getPreferredSize().height));
			}
		}
	}
