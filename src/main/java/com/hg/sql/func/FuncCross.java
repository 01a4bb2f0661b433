package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlExpression;
import com.hg.sql.SqlParser;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cross table (pivot) of a RowSet. calculate takes pRowSet, xExpStr (the column groups, comma
 * separated), yExpStr (the row groups) and valExpStr (the measures, such as "sum(amount),count()").
 * The result has fields F1..Fn. Its first xItems.length rows hold the column group values, one row
 * per level; the next row holds the group and measure names; then come the data rows, whose first
 * yItems.length fields are the row group values and the rest the measures, valItems.length fields
 * per column. An empty group value marks a subtotal (or, at the first level, the grand total); each
 * group is followed by its subtotal and the table ends with the grand total.
 */
public class FuncCross {
	public String[] xItems;
	public String[] yItems;
	public String[] valItems;

	public Object calculate(HashMap p) throws HgException {
		RowSet src = (RowSet) p.get("pRowSet");
		xItems = items((String) p.get("xExpStr"));
		yItems = items((String) p.get("yExpStr"));
		String valExp = (String) p.get("valExpStr");
		valItems = items(valExp == null || valExp.trim().length() == 0 ? "count()" : valExp);

		// group keys of every source row
		int n = src.size();
		String[][] xKeys = new String[n][];
		String[][] yKeys = new String[n][];
		for (int r = 0; r < n; r++) {
			xKeys[r] = keys(xItems, src.get(r));
			yKeys[r] = keys(yItems, src.get(r));
		}
		List cols = n > 0 ? combinations(xKeys) : grandTotal(xItems.length);
		List rows = n > 0 ? combinations(yKeys) : grandTotal(yItems.length);

		int width = yItems.length + cols.size() * valItems.length;
		List fields = new ArrayList();
		for (int i = 0; i < width; i++)
			fields.add(new Field("F" + (i + 1)));
		RowSet out = new RowSet(fields);

		for (int level = 0; level < xItems.length; level++) {
			Row row = out.add();
			for (int c = 0; c < cols.size(); c++) {
				for (int m = 0; m < valItems.length; m++)
					row.set(yItems.length + c * valItems.length + m, ((String[]) cols.get(c))[level]);
			}
			for (int i = 0; i < yItems.length; i++)
				row.set(i, "");
		}
		Row names = out.add();
		for (int i = 0; i < yItems.length; i++)
			names.set(i, yItems[i]);
		for (int c = 0; c < cols.size(); c++) {
			for (int m = 0; m < valItems.length; m++)
				names.set(yItems.length + c * valItems.length + m, valItems[m]);
		}

		for (int r = 0; r < rows.size(); r++) {
			String[] yKey = (String[]) rows.get(r);
			Row row = out.add();
			for (int i = 0; i < yItems.length; i++)
				row.set(i, yKey[i]);
			for (int c = 0; c < cols.size(); c++) {
				String[] xKey = (String[]) cols.get(c);
				List matched = new ArrayList();
				for (int k = 0; k < n; k++) {
					if (matches(yKeys[k], yKey) && matches(xKeys[k], xKey))
						matched.add(src.get(k));
				}
				for (int m = 0; m < valItems.length; m++)
					row.set(yItems.length + c * valItems.length + m, measure(valItems[m], matched));
			}
		}
		return out;
	}

	private static String[] items(String exp) {
		if (exp == null || exp.trim().length() == 0)
			return new String[0];
		return SqlParser.splitArgs(exp);
	}

	private static String[] keys(String[] items, Row row) throws HgException {
		String[] k = new String[items.length];
		for (int i = 0; i < items.length; i++)
			k[i] = SqlExpression.toText(new SqlExpression(null, items[i]).evaluate(row));
		return k;
	}

	/** An empty key part matches any value: it is a subtotal. */
	private static boolean matches(String[] key, String[] group) {
		for (int i = 0; i < group.length; i++) {
			if (group[i].length() > 0 && !group[i].equals(key[i]))
				return false;
		}
		return true;
	}

	/**
	 * The distinct keys in order, each group followed by its subtotal (the key with that level and
	 * the deeper ones empty), then the grand total (all empty).
	 */
	private static List combinations(String[][] keys) {
		Map distinct = new LinkedHashMap();
		for (int r = 0; r < keys.length; r++)
			distinct.put(Arrays.asList(keys[r]), keys[r]);
		List sorted = new ArrayList(distinct.values());
		java.util.Collections.sort(sorted, new Comparator() {
			public int compare(Object a, Object b) {
				String[] x = (String[]) a, y = (String[]) b;
				for (int i = 0; i < x.length; i++) {
					int c = SqlExpression.compare(x[i], y[i]);
					if (c != 0)
						return c;
				}
				return 0;
			}
		});
		List result = new ArrayList();
		int len = keys.length > 0 ? keys[0].length : 0;
		if (len == 0) {
			result.add(new String[0]);
			return result;
		}
		for (int i = 0; i < sorted.size(); i++) {
			String[] key = (String[]) sorted.get(i);
			result.add(key);
			String[] next = i + 1 < sorted.size() ? (String[]) sorted.get(i + 1) : null;
			// close the levels that change before the next key, innermost first
			for (int level = len - 1; level >= 1; level--) {
				if (next == null || !Arrays.asList(key).subList(0, level).equals(Arrays.asList(next).subList(0, level))) {
					String[] total = new String[len];
					for (int j = 0; j < len; j++)
						total[j] = j < level ? key[j] : "";
					result.add(total);
				}
			}
		}
		String[] grand = new String[len];
		Arrays.fill(grand, "");
		result.add(grand);
		return result;
	}

	/** Only the grand total key (all empty) for a group of len levels. */
	private static List grandTotal(int len) {
		String[] grand = new String[len];
		Arrays.fill(grand, "");
		List result = new ArrayList();
		result.add(grand);
		return result;
	}

	/** A measure "fn(expr)" aggregates expr over the rows; a bare expr is summed. */
	private static String measure(String exp, List rows) throws HgException {
		String fn = "sum";
		String arg = exp;
		int open = exp.indexOf('(');
		if (open > 0 && exp.endsWith(")")) {
			fn = exp.substring(0, open).trim().toLowerCase();
			arg = exp.substring(open + 1, exp.length() - 1).trim();
		}
		List values = new ArrayList();
		for (int i = 0; i < rows.size(); i++)
			values.add(arg.length() == 0 ? "" : new SqlExpression(null, arg).evaluate((Row) rows.get(i)));
		return SqlExpression.toText(SqlExpression.aggregate(fn, values));
	}
}
