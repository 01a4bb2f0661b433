package com.hg.util;

import java.io.File;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * The program's settings (doc.*, view.*, pdf.cert.*, mail.*): values set here, else Java system
 * properties of the same name. Also the temporary folder and the home folder that "${HOME}"
 * stands for in paths.
 */
public class SysMgr {
	private static final Properties props = new Properties();

	/** Applies the look and feel named by "userLookAndFeel": "system", "cross" or a class name. */
	public static void init() {
		String laf = getProperty("userLookAndFeel");
		if (java.awt.GraphicsEnvironment.isHeadless())
			return;
		try {
			if (laf.equals("system"))
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else if (laf.length() == 0 || laf.equals("cross"))
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			else
				UIManager.setLookAndFeel(laf);
		} catch (Exception e) {
			HgLogger.error(e);
		}
	}

	/** "" if the setting is missing. */
	public static String getProperty(String key) {
		return getProperty(key, "");
	}

	public static String getProperty(String key, String def) {
		String value = props.getProperty(key);
		if (value == null)
			value = System.getProperty(key);
		return value != null ? value : def;
	}

	public static void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	/** The program's temporary folder, made if missing; it ends in a separator. */
	public static String getTmpPath() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "xdoc");
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * The program's folder for the user's files (settings, libraries, configuration documents):
	 * .xdoc in the user's home folder.
	 */
	public static String getAppDir() {
		return DataUri.normalizePath(System.getProperty("user.home")) + ".xdoc";
	}

	/**
	 * The path with "${HOME}" replaced by the program's home folder: the setting HOME, else the
	 * folder that the program's classes and resources (pdfjs/, conf/) are loaded from.
	 */
	public static String getRealPath(String path) {
		String home = getProperty("HOME");
		if (home.length() == 0) {
			try {
				File code = new File(SysMgr.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				home = (code.isDirectory() ? code : code.getParentFile()).getPath();
			} catch (Exception e) {
				home = System.getProperty("user.dir");
			}
		}
		return TextUtils.replace(path, "${HOME}", DataUri.normalizePath(home));
	}
}
