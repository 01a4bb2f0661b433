package com.hg.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: a list of fields and the rows that hold a value for each.
 */
public class RowSet {
	/** The alias that names the rows when they are written as XML; "" for none. */
	public String alise = "";
	private final ArrayList fields;
	private final ArrayList rows = new ArrayList();

	public RowSet() {
		this(new ArrayList());
	}

	public RowSet(List fields) {
		this.fields = fields instanceof ArrayList ? (ArrayList) fields : new ArrayList(fields);
	}

	/** Appends an empty row and returns it. */
	public Row add() {
		Row row = new Row(fields);
		add(row);
		return row;
	}

	public void add(Row row) {
		rows.add(row);
		row.rowno = rows.size();
	}

	public void clear() {
		rows.clear();
	}

	public int size() {
		return rows.size();
	}

	public Row get(int index) {
		return (Row) rows.get(index);
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int index) {
		return (Field) fields.get(index);
	}

	public int fieldIndex(String name) {
		return new Row(fields).fieldIndex(name);
	}

	/** A new list of the same fields, that the caller may change. */
	public ArrayList cloneFields() {
		return new ArrayList(fields);
	}

	public Object getCellValue(int row, int col) {
		return get(row).get(col);
	}

	/** The rows as maps from field name to value, in field order. */
	public List toList() {
		List list = new ArrayList();
		for (int i = 0; i < rows.size(); i++)
			list.add(get(i).toMap());
		return list;
	}
}
