package com.hg.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The checked exception of the program's own operations.
 */
public class HgException extends Exception {
	public HgException(String message) {
		super(message);
	}

	public HgException(String message, Throwable cause) {
		super(message, cause);
	}

	public HgException(Throwable cause) {
		super(getMessage(cause), cause);
	}

	/** The message of the innermost cause that has one, else the class name. */
	public static String getMessage(Throwable t) {
		String msg = null;
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c.getMessage() != null && c.getMessage().length() > 0)
				msg = c.getMessage();
			if (c.getCause() == c)
				break;
		}
		return msg != null ? msg : t.getClass().getName();
	}

	public static String getStackTraceMsg(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
