package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * An element that repeats its children, once per row or pass. Subclasses make the boxes;
 * prepare empties a box and fillRow binds a copy of the children into it.
 */
public class LoopElement extends DocElement {
	/** the current pass, counted by the subclass */
	public int index;
	/** size of the last box built */
	public int totalHeight, totalWidth;

	public LoopElement(DocumentContext context) {
		super(context);
	}

	public LoopElement(DocumentContext context, HashMap map) {
		super(context, map);
	}

	/**
	 * Makes the box an empty container at the origin.
	 */
	protected void prepare(DbConnection conn, DocElement box) throws HgException {
		box.children.clear();
		box.x = 0;
		box.y = 0;
	}

	/**
	 * Binds each child in turn into the box; a child that binds to nothing is left out.
	 */
	protected void fillRow(DbConnection conn, DocElement box) throws HgException {
		for (int i = 0; i < children.size(); i++) {
			DocItem child = ((DocItem) children.get(i)).resolve(conn);
			if (child != null) {
				box.children.add(child);
			}
		}
	}

	/**
	 * The value of a loop variable, or a parameter value of that name; null when neither is set.
	 */
	protected Object lookupValue(String name) {
		return context.getValue(name, null);
	}

	/**
	 * The value of a field of the current row; null when there is none.
	 */
	public Object lookupValue(DbConnection conn, String name) {
		return null;
	}

	/**
	 * What an expression inside the loop reads under a name: a loop variable, a parameter, else a
	 * field of the current row.
	 */
	public Object getProperty(DbConnection conn, String name) {
		Object value = lookupValue(name);
		return value != null ? value : lookupValue(conn, name);
	}
}
