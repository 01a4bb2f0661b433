/*
 * SQLException that carries a second message, which getCause wraps in a new Exception on every
 * call.
 */
package com.hg.util;

import java.sql.SQLException;

public class CauseSqlException extends SQLException {
	private String causeMessage;

	public CauseSqlException(String msg, String causeMessage) {
		super(msg);

		this.causeMessage = causeMessage;
	}

	public Throwable getCause() {
		return new Exception(causeMessage);
	}
}
