package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;

import java.util.function.Function;

/**
 * What an expression found in a document's text is evaluated against: the connection (none when
 * the document is only written out) and the document. It answers "$m.attr" and "$a.item.prop",
 * "$s.item" (the rows of an item, "$s.item.true" queried afresh), "item.field", then the
 * innermost repeating element (i, n and its row), then page, pages and heading, then the current
 * row, the XML data and the parameters.
 */
public class QueryContext implements Function {
	public final DbConnection connection;
	public final DocumentContext document;

	public QueryContext(DbConnection connection, DocumentContext document) {
		this.connection = connection;
		this.document = document;
	}

	public Object getValue(String name) throws HgException {
		if (document == null)
			return null;
		if (name.startsWith("$s.")) {
			String item = name.substring(3);
			boolean fresh = item.endsWith(".true");
			return document.queryRows(connection, fresh ? item.substring(0, item.length() - 5) : item, fresh);
		}
		if (name.startsWith("$"))
			return document.resolveText(name, "");
		int dot = name.indexOf('.');
		if (dot > 0 && document.findLayer(name.substring(0, dot)) != null)
			return document.lookup(connection, name.substring(0, dot), name.substring(dot + 1), null);
		Object value = document.lookup(connection, "", name, null);
		if (value != null)
			return value;
		if (name.equalsIgnoreCase("page") || name.equalsIgnoreCase("pageno"))
			return Long.valueOf(document.getPageNumber());
		if (name.equalsIgnoreCase("pages") || name.equalsIgnoreCase("pagecount"))
			return Long.valueOf(document.getPageCount());
		if (name.equalsIgnoreCase("heading"))
			return document.getHeading();
		return document.resolveText(name, null);
	}

	/** getValue for SqlExpression; a failure goes on as the cause of an unchecked exception. */
	public Object apply(Object name) {
		try {
			return getValue((String) name);
		} catch (HgException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The text with each "$[expr]" replaced by its value for the page being written, as in
	 * "$[page] / $[pages]", "$[page-1]" or "$[$m.title]"; an expression that fails stays as it is.
	 */
	public String expand(String text) {
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		int start;
		int end;
		while ((start = text.indexOf("$[", pos)) >= 0 && (end = text.indexOf(']', start)) >= 0) {
			sb.append(text.substring(pos, start));
			try {
				sb.append(SqlExpression.toText(new SqlExpression(this, text.substring(start + 2, end)).evaluate(null)));
			} catch (HgException e) {
				sb.append(text.substring(start, end + 1));
			}
			pos = end + 1;
		}
		return sb.append(text.substring(pos)).toString();
	}
}
