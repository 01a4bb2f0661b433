package com.report.doc;

/**
 * Text added after the creator name that exports write into their files.
 */
public class ProductInfo {
	public static String creatorSuffix = "";
}
