package com.report.doc;

/**
 * Optional parts of the designer that a setting can turn off.
 */
public class FeatureFlags {
	/** Whether the shape editor offers to trace a picture into outlines (setting imageTool). */
	public static boolean isImageEnabled() {
		return AppSettings.getBoolean("imageTool", true);
	}
}
