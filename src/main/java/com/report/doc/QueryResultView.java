package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * Row list document of type "toc".
 */
public class QueryResultView extends RowListDoc {

	public QueryResultView(DocumentContext context, HashMap properties) {
		super(context, properties);
	}

	public QueryResultView(DocumentContext context) {
		super(context);
	}

	protected void setDefaults() {
		super.setDefaults();
		// type is set after super.setDefaults.
		type = "toc";
	}
	/**
	 * Returns the rows of the document context; the connection is not used.
	 * @return result set
	 * @throws HgException
	 */
	public RowSet queryRows(DbConnection conn, boolean nextSet) throws HgException {
		// The connection and nextSet are ignored; rows are reloaded from the context on every
		// call.
		rows = context.getOutline();
		return rows;
	}

	public Item resolve(DbConnection connection) throws HgException {
		// Without an open session, a copy bound to a fresh, ready context is laid out instead of
		// this.
		if (!Session.isOpen(connection)) {
			DocumentContext d = Session.createContext(connection);
			d.ready = true;
			return (QueryResultView) copyFor(d);
		}
		return (Item) super.resolve(connection);
	}


	public Object clone() {
		// The clone keeps the same context and rebuilds from toMap.
		return new QueryResultView(context, toMap());
	}
}
