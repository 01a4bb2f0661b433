package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

/** An item that takes its rows from a data source of its own. */
public interface SourceItem {
	RowSet queryRows(DbConnection conn, boolean evaluate) throws HgException;
}
