/*
 * Declares the storage operations that a file backend supplies. These are stream access by path,
 * existence, size, modification-time and directory checks, creating and deleting entries, and
 * listing a folder's entries as a RowSet.
 */
package com.hg.util;

import com.hg.data.RowSet;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileStore {
	OutputStream openOutput(String path) throws Exception;
	long   lastModified2(String path);
	boolean exists2(String path);
	RowSet listRows(boolean detailed, String folder, int limit, int offset, String name) throws Exception;
	void     delete       (String name) throws Exception;
	void     createFile   (String name) throws Exception;
	boolean  isDirectory(String dirName);
	InputStream openInput(String filename) throws Exception;
	long length(String path);
}
