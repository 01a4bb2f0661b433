package com.report.doc;

import com.hg.sql.SqlExpression;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

/**
 * The functions that may wrap an XPath in a data name, as in "sum(//item/@price)" or
 * "xml(/order)": they apply to the nodes that the XPath selects.
 */
public class FunctionUtil {
	private static final String[] FUNCTIONS = { "xml", "count", "sum", "avg", "max", "min" };

	/** The function wrapping the name, or null when the name is not such a call. */
	public static String extractFunctionName(String name) {
		int open = name.indexOf('(');
		if (open <= 0 || !name.endsWith(")"))
			return null;
		String func = name.substring(0, open);
		for (int i = 0; i < FUNCTIONS.length; i++) {
			if (FUNCTIONS[i].equals(func))
				return func;
		}
		return null;
	}

	public static String applyFunction(String func, List nodes) {
		if (func.equals("xml")) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < nodes.size(); i++)
				sb.append(((Node) nodes.get(i)).asXML());
			return sb.toString();
		}
		List values = new ArrayList();
		for (int i = 0; i < nodes.size(); i++)
			values.add(((Node) nodes.get(i)).getText().trim());
		return SqlExpression.toText(SqlExpression.aggregate(func, values));
	}
}
