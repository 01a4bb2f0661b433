package com.hg.util;

/**
 * Names for temporary files in the program's temporary folder.
 */
public class TempFileUtil {
	/** A new path in the temporary folder with the given extension ("pdf" or ".pdf"). */
	public static String createTempPath(String ext) {
		if (ext == null)
			ext = "";
		if (ext.length() > 0 && !ext.startsWith("."))
			ext = "." + ext;
		return SysMgr.getTmpPath() + TextUtils.generateCompactUuid() + ext;
	}
}
