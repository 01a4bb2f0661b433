package com.hg.util;

import java.lang.reflect.Method;

/**
 * Class look-ups: optional libraries, and calls by name.
 */
public class ClsUtil {
	private static String libClass(String lib) {
		if (lib.equals("poi"))
			return "org.apache.poi.hssf.usermodel.HSSFWorkbook";
		if (lib.equals("itext"))
			return "com.lowagie.text.Document";
		if (lib.equals("rsyntax"))
			return "org.fife.ui.rsyntaxtextarea.RSyntaxTextArea";
		if (lib.equals("mail"))
			return "javax.mail.Session";
		return lib;
	}

	/** Whether the library ("poi", "itext", "rsyntax", "mail") is on the class path. */
	public static boolean hasLib(String lib) {
		try {
			Class.forName(libClass(lib), false, ClsUtil.class.getClassLoader());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static void checkLib(String lib) throws HgException {
		if (!hasLib(lib))
			throw new HgException(Messages.get("util.LibMissing", lib));
	}

	public static String getSimpleName(Object obj) {
		return obj == null ? "" : obj.getClass().getSimpleName();
	}

	/** Calls the public method of that name and argument count on obj. */
	public static Object invoke(Object obj, String method, Object[] args) throws Exception {
		Method[] methods = obj.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length)
				return methods[i].invoke(obj, args);
		}
		throw new NoSuchMethodException(method);
	}

	public static Object callStatic(String className, String method, Class[] types, Object[] args)
			throws Exception {
		return Class.forName(className).getMethod(method, types).invoke(null, args);
	}
}
