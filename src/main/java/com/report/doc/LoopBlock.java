/*
 * Expands a for element into a box holding one laid-out copy of itself for each index value.
 * resolve evaluates from and to, then pushes this block on the context's scope stack so that
 * lookupValue answers "i" with the current index while each copy is filled. After the loop it pops
 * the block and lays out the box.
 */
package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.sql.SqlUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.util.HashMap;

/**
 * The "for" element: its content repeats once for each i from "from" to "to" (both may hold
 * expressions).
 */
public class LoopBlock extends LoopElement {
	public String from;
	public String to;

	public LoopBlock(DocumentContext context, HashMap attrs) {
		super(context, attrs);
	}

	public LoopBlock(DocumentContext context) {
		super(context);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "for";
		from = "1";
		to = "10";
	}

	public void loadFrom(HashMap attrs) {
		super.loadFrom(attrs);
		from = MapUtil.getString(attrs, "from", from);
		to = MapUtil.getString(attrs, "to", to);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("from", from);
		map.put("to", to);
		map.putAll(extraParams);
		return map;
	}

	public DocItem resolve(DbConnection conn) throws HgException {
		// Both bounds may hold expressions, so they are expanded against the connection before
		// being read as integers.
		int first = NumberUtil.parseInt(SqlUtil.expandSql(conn, from).trim());
		int last = NumberUtil.parseInt(SqlUtil.expandSql(conn, to).trim());
		DocElement box = new DocElement(Session.openSession(conn), toMap());
		prepare(conn, box);
		context.scopeStack.add(this);
		int k = 0;
		// From 3 to 5 gives copies named name_1 to name_3 that see i as 3, 4 and 5; when first
		// exceeds last, the box stays empty.
		for (index = first; index <= last; index++) {
			DocElement repetition = new DocElement(Session.openSession(conn), toMap());
			repetition.name = name + "_" + (index - first + 1);
			prepare(conn, repetition);
			fillRow(conn, repetition);
			repetition.layout();
			box.children.add(repetition);
			Fetcher.advance(k++);
		}
		context.scopeStack.remove(context.scopeStack.size() - 1);
		box.layout();
		totalHeight = box.height;
		totalWidth = box.width;
		return box;
	}

	protected Object lookupValue(String key) {
		if (key.equals("i"))
			return Long.valueOf(index);
		return super.lookupValue(key);
	}

	public Object clone() {
		return new LoopBlock(context, toMap());
	}
}
