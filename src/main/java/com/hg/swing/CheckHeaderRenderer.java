package com.hg.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A header renderer for a table with check box columns, those drawn by a CheckBoxCellRenderer:
 * their header is a check box, and a click on it ticks or clears the whole column. Other columns
 * keep the table's usual header.
 */
public class CheckHeaderRenderer implements TableCellRenderer {
	private final TableCellRenderer plain;
	private final JCheckBox box = new JCheckBox();
	private boolean checked;

	public CheckHeaderRenderer(final JTable table, boolean checked) {
		this.checked = checked;
		this.plain = table.getTableHeader().getDefaultRenderer();
		box.setHorizontalAlignment(SwingConstants.CENTER);
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JTableHeader header = (JTableHeader) e.getSource();
				int view = header.columnAtPoint(e.getPoint());
				if (view < 0 || !isCheckColumn(table, view)) return;
				toggle(table, table.convertColumnIndexToModel(view));
				header.repaint();
			}
		});
	}

	static boolean isCheckColumn(JTable table, int viewColumn) {
		return table.getColumnModel().getColumn(viewColumn).getCellRenderer() instanceof CheckBoxCellRenderer;
	}

	/**
	 * Sets every row of the model column to the opposite of the header's state, and the header
	 * with it.
	 */
	void toggle(JTable table, int modelColumn) {
		checked = !checked;
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		for (int r = 0; r < table.getModel().getRowCount(); r++) {
			table.getModel().setValueAt(Boolean.valueOf(checked), r, modelColumn);
		}
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = plain.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isCheckColumn(table, column)) return c;
		box.setSelected(checked);
		box.setText(value == null ? "" : value.toString());
		box.setBorder(((javax.swing.JComponent) c).getBorder());
		box.setBorderPainted(true);
		return box;
	}
}
