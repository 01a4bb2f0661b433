package com.hg.doc.ui;

import com.hg.swing.ValueItem;
import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * What the designer offers to complete a function name with: the functions that data
 * expressions know (com.hg.sql.SqlExpression), each with its description.
 */
public class UIContext {
	private static final String[] FUNCTIONS = {"avg", "count", "decode", "max", "min", "mod", "s", "sum", "t", "to_int", "v"};

	/** The functions as value items of name and description. */
	public static List listEntries() {
		List list = new ArrayList();
		for (int i = 0; i < FUNCTIONS.length; i++)
			list.add(new ValueItem(FUNCTIONS[i], Messages.get("doc.func." + FUNCTIONS[i])));
		return list;
	}
}
