package com.hg.data;

/**
 * One column of a RowSet: its name and its java.sql.Types code.
 */
public class Field {
	public String name = "";
	public int type = java.sql.Types.VARCHAR;

	public Field() {
	}

	public Field(String name) {
		this.name = name;
	}

	/**
	 * The name without a qualifying prefix: "T.NAME" gives "NAME".
	 */
	public String getShortName() {
		int pos = name.lastIndexOf('.');
		return pos >= 0 ? name.substring(pos + 1) : name;
	}

	public String toString() {
		return name;
	}
}
