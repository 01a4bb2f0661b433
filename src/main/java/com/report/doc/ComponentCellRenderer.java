package com.report.doc;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a component type code (ComponentMenu's codes) in a table cell as the type's icon.
 */
class ComponentCellRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row,
			int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", selected, focus, row, column);
		label.setIcon(PathProvider.getTypeIcon(com.hg.util.NumberUtil.parseInt(value, 3)));
		return label;
	}
}
