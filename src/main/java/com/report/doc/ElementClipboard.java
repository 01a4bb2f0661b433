package com.report.doc;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Puts elements on the system clipboard as their xdoc text, which a paste reads back.
 */
public class ElementClipboard {
	public static void copy(DocElement element) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(Converter.toText(element)), null);
	}
}
