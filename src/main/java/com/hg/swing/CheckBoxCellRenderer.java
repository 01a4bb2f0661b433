/*
 * Draws each table cell as one shared, centred check box, ticked by isChecked and coloured to
 * match the row's selection state.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell as a check box, ticked for Boolean.TRUE or the text "true".
 */
public class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {
	public CheckBoxCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(false);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setSelected(isChecked(value));
		// The same component serves every cell, so both colours are reset on each call.
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return this;
	}

	static boolean isChecked(Object value) {
		// Matching is exact: null, Boolean.FALSE or the text "TRUE" all leave the box clear.
		return Boolean.TRUE.equals(value) || "true".equals(value);
	}
}
