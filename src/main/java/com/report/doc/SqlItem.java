package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

/** An item whose rows come from the SQL it holds. */
public interface SqlItem {
	RowSet queryRowSet(DbConnection conn) throws HgException;
}
