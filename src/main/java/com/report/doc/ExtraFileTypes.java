package com.report.doc;

/**
 * File types beyond the built-in ones that the open and save lists offer; none in this build.
 */
public class ExtraFileTypes {
	public static final String[] extraKnownExtensions = {};
	public static final String[] extraViewableExtensions = {};
}
