package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

/**
 * An item whose rows can be asked for by name, as s('name') or $s.name do: the lists and the
 * elements built on them. evaluate asks for a fresh query rather than the rows at hand.
 */
public interface QueryItem {
	RowSet queryRows(DbConnection conn, boolean evaluate) throws HgException;
}
