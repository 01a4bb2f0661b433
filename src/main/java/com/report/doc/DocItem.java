package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.sql.SqlUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Root of the document model: a named, typed node with children, owned by a DocumentContext.
 * Its state is an attribute map: toMap writes it and loadFrom reads it back. Keys that no class
 * reads are kept in extraParams and written again.
 */
public class DocItem implements Cloneable {
	/** element tag of the node in the .xdoc format */
	public String type = "";
	public String name = "";
	public ArrayList children = new ArrayList();
	/** the document that owns this node */
	public DocumentContext context;
	/** attributes that no field holds; written back last */
	public HashMap extraParams = new HashMap();

	public DocItem(DocumentContext context) {
		this.context = context;
		setDefaults();
	}

	/**
	 * The defaults are set first, then the map is read; keys the node does not write back, and data
	 * expressions, are kept in extraParams.
	 */
	public DocItem(DocumentContext context, HashMap map) {
		this(context);
		loadFrom(map);
		keepExtras(map);
	}

	void keepExtras(HashMap map) {
		HashMap known = toMap();
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			Object value = map.get(key);
			if (value instanceof String && isExtra(known, key, (String) value)) {
				extraParams.put(key, value);
			}
		}
	}

	/**
	 * Whether a value belongs in extraParams: its name is not among the known (written back) ones,
	 * or it is a data expression that the field reading it could not hold.
	 */
	static boolean isExtra(HashMap known, Object name, String value) {
		return !known.containsKey(name) || Fetcher.isTemplate(value) && !value.equals(known.get(name));
	}

	protected void setDefaults() {
	}

	public void loadFrom(HashMap map) {
		name = MapUtil.getString(map, "name", name);
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("name", name);
		map.putAll(extraParams);
		return map;
	}

	/**
	 * A deep copy of this node for another document.
	 */
	protected DocItem copyFor(DocumentContext context) {
		return Converter.toItem(context, Converter.toElement(this));
	}

	public Object clone() {
		return copyFor(context);
	}

	/**
	 * Binds the node to data: a copy in the document being filled, whose attributes have their
	 * data expressions ("{%expr%}", "${name}") evaluated and whose children are the bound
	 * children; a child that binds to nothing is left out, and so is a node whose "if" condition
	 * does not hold.
	 */
	public DocItem resolve(DbConnection conn) throws HgException {
		HashMap map = toMap();
		String condition = MapUtil.getString(map, "if", "");
		if (condition.length() > 0 && !Fetcher.hasRows(conn, condition)) {
			return null;
		}
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() instanceof String && Fetcher.isTemplate((String) e.getValue())) {
				e.setValue(SqlUtil.expandSql(conn, (String) e.getValue()));
			}
		}
		DocItem copy = copyFor(Session.openSession(conn));
		copy.loadFrom(map);
		for (Iterator it = copy.extraParams.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			copy.extraParams.put(key, map.get(key));
		}
		copy.children = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			DocItem child = ((DocItem) children.get(i)).resolve(conn);
			if (child != null) {
				copy.children.add(child);
			}
		}
		return copy;
	}

	/**
	 * Deep copy of an element into a document.
	 */
	public static DocItem restore(DocumentContext context, DocElement element) throws HgException {
		try {
			return Converter.toItem(context, Converter.toElement(element));
		} catch (RuntimeException e) {
			throw new HgException(e);
		}
	}

	/**
	 * The text of the children, one paragraph a line.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocParagraph && sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(children.get(i).toString());
		}
		return sb.toString();
	}
}
