package com.hg.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell edited with a combo by the label of the combo item whose value the cell holds.
 */
public class ComboCellRenderer extends DefaultTableCellRenderer {
	private final ComboBox combo;

	public ComboCellRenderer(ComboBox combo) {
		this.combo = combo;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		String text = value == null ? "" : value.toString();
		for (int i = 0; i < combo.getItemCount(); i++) {
			Object item = combo.getItemAt(i);
			if (item instanceof ValueItem && ((ValueItem) item).value.equals(text)) {
				text = ((ValueItem) item).label;
				break;
			}
		}
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
}
