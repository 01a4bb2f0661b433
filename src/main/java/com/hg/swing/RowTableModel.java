package com.hg.swing;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * A table over a list of maps, one map a row: column i shows the value under keys[i], headed
 * titles[i]. Editing, while editable, puts the new value into the row's map.
 */
public class RowTableModel extends AbstractTableModel {
	private final String[] keys;
	private final String[] titles;
	private final Class[] types;
	public List rows;
	public boolean editable = true;

	/**
	 * types gives each column's class, or is null for text columns.
	 */
	public RowTableModel(String[] keys, String[] titles, Class[] types, List rows) {
		this.keys = keys;
		this.titles = titles;
		this.types = types;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return keys.length;
	}

	public String getColumnName(int column) {
		return titles[column];
	}

	public Class getColumnClass(int column) {
		return types == null ? Object.class : types[column];
	}

	public boolean isCellEditable(int row, int column) {
		return editable;
	}

	public Object getValueAt(int row, int column) {
		return ((Map) rows.get(row)).get(keys[column]);
	}

	public void setValueAt(Object value, int row, int column) {
		((Map) rows.get(row)).put(keys[column], value);
		fireTableCellUpdated(row, column);
	}
}
