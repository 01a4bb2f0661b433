package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A model node with named attribute access on top of the attribute map.
 */
public class Item extends DocItem {

	public Item(DocumentContext context) {
		super(context);
	}

	public Item(DocumentContext context, HashMap map) {
		super(context, map);
	}

	public HashMap getAttributes() {
		return toMap();
	}

	public String getAttribute(String name) {
		Object value = getProperty(name);
		return value == null ? "" : value.toString();
	}

	/**
	 * Sets one attribute as the map would; a name that no field reads, or a data expression that
	 * the field cannot hold, is kept in extraParams.
	 */
	public void setAttribute(String name, String value) {
		HashMap map = new HashMap();
		map.put(name, value);
		loadFrom(map);
		extraParams.remove(name);
		if (isExtra(toMap(), name, value)) {
			extraParams.put(name, value);
		}
	}

	/**
	 * The attribute of that name, case-insensitively, or null.
	 */
	public Object getProperty(String name) {
		HashMap map = toMap();
		return map.get(MapUtil.resolveKey(map, name));
	}

	public Object getProperty(DbConnection conn, String name) {
		return getProperty(name);
	}

	/**
	 * This node or the first descendant with that name, case-insensitively.
	 */
	public Item findItem(String name) {
		if (this.name != null && this.name.length() > 0 && this.name.equalsIgnoreCase(name)) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Item) {
				Item found = ((Item) children.get(i)).findItem(name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
