package com.report.doc;

/**
 * A document session of the repository browser; while it is active, logging in or out leaves the
 * tree as it is.
 */
public interface Document2 {
	boolean isActive();
}
