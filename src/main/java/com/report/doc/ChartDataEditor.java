/*
 * Lets the user pick data fields for the dataItem property. The button lists the names of the
 * panel's DB fields in a selection dialog, with the current comma-separated value preselected, and
 * stores the confirmed selection.
 */
package com.report.doc;

import com.hg.data.Field;
import com.hg.swing.ButtonField;

import java.util.List;

	class ChartDataEditor extends ButtonField {
		final FilterFactory propertyPanel;

		ChartDataEditor(FilterFactory propertyPanel) {
			this.propertyPanel = propertyPanel;
		}

		protected void onButtonClick() {
			List rs = propertyPanel.getDbFields();
			if (rs != null) {
				String[] cs = new String[rs.size()];
				for (int i=0; i<cs.length; i++) {
					cs[i] = ((Field)rs.get(i)).name;
				}
				SelectDialog dlg = new SelectDialog(propertyPanel.designer, cs, propertyPanel.getValue("dataItem").split(","));
				dlg.setLocationRelativeTo(propertyPanel.getItem("dataItem").editor);
				dlg.setVisible(true);
				// An unconfirmed dialog yields null, so the value and its listeners are left
				// untouched.
				String exp = dlg.confirmed ? dlg.getSelectedItems() : null;
				if (exp != null) {
					setValue(exp);
					fireValueChanged();
				}
			}
		}
	}
