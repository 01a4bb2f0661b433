package com.hg.sql;

import com.hg.util.HgException;

/**
 * An open session with a data source; it is closed once the caller is done.
 */
public interface DataSession {
	void close() throws HgException;
}
