package com.report.doc;

import java.io.InputStream;

/**
 * The program's bundled resources, by their path on the class path (e.g. "conf/error.xdoc").
 */
public class Res {

	/**
	 * Null when there is no such resource.
	 */
	public static InputStream getResStream(String name) {
		return Res.class.getClassLoader().getResourceAsStream(name);
	}
}
