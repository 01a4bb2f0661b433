/*
 * Holds product version and contact constants; printInfo ignores its arguments and prints the
 * version, website and email, one per line.
 */
package com.hg.util;

public class AppInfo {
	public static final String VERSION = "12.8.2";
	public static final String WEBSITE = "http://www.vendor.example";
	public static final String EMAIL = "support@vendor.example";
	public static final String COMPANY_NAME = "Vendor Inc.";

	public static void printInfo(String[] args) {
		System.out.println(VERSION);
		System.out.println(WEBSITE);
		System.out.println(EMAIL);
	}

}
