package com.hg.util;

/**
 * One named parameter of a ParamSet: a string, a Row or a RowSet with its type code.
 */
public class ParamItem {
	public String name;
	public int type;
	public Object value;

	public ParamItem(String name, int type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}
}
