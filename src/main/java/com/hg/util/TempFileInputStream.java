/*
 * A FileInputStream over a temporary file that is deleted when the stream closes; the finally
 * block deletes it even if closing throws, and the result of delete is ignored.
 */
package com.hg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a temporary file and deletes it when closed.
 */
public class TempFileInputStream extends FileInputStream {
	private final File file;

	public TempFileInputStream(File file) throws FileNotFoundException {
		super(file);
		this.file = file;
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			file.delete();
		}
	}
}
