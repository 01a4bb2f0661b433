package com.hg.swing;

import java.util.Map;

import javax.swing.table.AbstractTableModel;

import com.hg.data.RowSet;

/**
 * A table over a row set, one column a field, headed by its title in columnTitles or else by its
 * name. Cells hold text: an edit stores a value item's value, and anything else (a check box's
 * Boolean, say) as its string, so the rows read back as "true", "sum" and so on.
 */
public class RowSetTableModel extends AbstractTableModel {
	public RowSet rowSet;
	public Map columnTitles;
	public boolean editable = true;

	public RowSetTableModel(RowSet rowSet) {
		this.rowSet = rowSet;
	}

	public int getRowCount() {
		return rowSet.size();
	}

	public int getColumnCount() {
		return rowSet.fieldSize();
	}

	public String getColumnName(int column) {
		String name = rowSet.fieldAt(column).name;
		Object title = columnTitles == null ? null : columnTitles.get(name);
		return title == null ? name : title.toString();
	}

	public boolean isCellEditable(int row, int column) {
		return editable;
	}

	public Object getValueAt(int row, int column) {
		return rowSet.getCellValue(row, column);
	}

	public void setValueAt(Object value, int row, int column) {
		String text = value == null ? "" : value instanceof ValueItem ? ((ValueItem) value).value : value.toString();
		rowSet.get(row).set(column, text);
		fireTableCellUpdated(row, column);
	}
}
