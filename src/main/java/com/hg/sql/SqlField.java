package com.hg.sql;

import java.util.HashMap;
import java.util.Map;

import com.hg.data.Field;

/**
 * A field with named attributes, such as "ALISE", the label that it shows.
 */
public class SqlField extends Field {
	public Map attributes = new HashMap();

	public SqlField() {
	}

	public String getAttribute(String name) {
		Object value = attributes.get(name);
		return value != null ? value.toString() : "";
	}
}
