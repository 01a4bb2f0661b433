package com.hg.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One record of a RowSet; a cell is addressed by field name or by 0-based position.
 */
public class Row {
	/** 1-based number of the row in its RowSet. */
	public int rowno;
	private final List fields;
	private Object[] values;

	public Row(List fields) {
		this.fields = fields;
		this.values = new Object[fields.size()];
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int index) {
		return (Field) fields.get(index);
	}

	/** The position of the field, -1 if the row has no field of that name. */
	public int fieldIndex(String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (((Field) fields.get(i)).name.equals(name))
				return i;
		}
		for (int i = 0; i < fields.size(); i++) {
			if (((Field) fields.get(i)).name.equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	private void ensureSize() {
		if (values.length < fields.size()) {
			Object[] v = new Object[fields.size()];
			System.arraycopy(values, 0, v, 0, values.length);
			values = v;
		}
	}

	public Object get(int index) {
		ensureSize();
		return values[index];
	}

	public Object get(String name) {
		int i = fieldIndex(name);
		return i >= 0 ? get(i) : null;
	}

	public Object get(String name, Object def) {
		Object v = get(name);
		return v != null ? v : def;
	}

	public String getString(String name) {
		return getString(name, "");
	}

	public String getString(String name, String def) {
		Object v = get(name);
		return v != null ? v.toString() : def;
	}

	public int getInt(String name) {
		return getInt(name, 0);
	}

	public int getInt(String name, int def) {
		return com.hg.util.NumberUtil.parseInt(get(name), def);
	}

	public void set(int index, Object value) {
		ensureSize();
		values[index] = value;
	}

	/** A name that is no field of the row is ignored. */
	public void set(String name, Object value) {
		int i = fieldIndex(name);
		if (i >= 0)
			set(i, value);
	}

	public void setData(Map data) {
		for (int i = 0; i < fields.size(); i++) {
			String name = fieldAt(i).name;
			if (data.containsKey(name))
				set(i, data.get(name));
		}
	}

	public Map toMap() {
		Map map = new LinkedHashMap();
		for (int i = 0; i < fields.size(); i++)
			map.put(fieldAt(i).name, get(i));
		return map;
	}
}
