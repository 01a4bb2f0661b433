/*
 * Parses the text afresh on each evaluate by recursive descent into nested Object arrays, each
 * headed by its operator, then walks that tree against a row. Precedence runs from loosest to
 * tightest: or, and, not with at most one comparison, ||, + and -, * / %, unary signs, then
 * primaries. Values are typed loosely, and the static helpers toNumber, isNumeric, isTrue, compare
 * and toText decide how each one is read. pos is the parser's cursor, shared by every parse
 * method, so an instance evaluates one expression at a time.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * Evaluates one data expression, such as "decode(mod(${i},2),1,'#eee','#fff')",
 * "sum($s.list, amount)" or "page=pages". Names are answered by the row passed to evaluate, then
 * by the context (a document's QueryContext): v('item', 'field') asks it for "item.field",
 * s('item') for "$s.item", and a call such as xml(path) for "xml(path)". After evaluate, value
 * holds the result and resultType its java.sql.Types code.
 */
public class SqlExpression {
	public int resultType = Types.NULL;
	public Object value;

	/**
	 * Maps a name or call text to its value. Without it, names not in the row give null and other
	 * one-argument functions fail as unknown.
	 */
	private Function context;
	private String text;
	private int pos;

	public SqlExpression(Function context, String text) {
		this.context = context;
		this.text = text;
	}

	public Object evaluate(Row row) throws HgException {
		// Resetting the cursor lets one instance evaluate again; the text is parsed anew each
		// time.
		pos = 0;
		Object[] node = parseOr();
		skipSpace();
		// Text left after a whole expression, as in "a b" or "a < b < c", is an error rather than
		// ignored.
		if (pos < text.length())
			throw new HgException("Bad expression: " + text);
		value = eval(node, row);
		resultType = typeOf(value);
		return value;
	}

	/** The result as text, "" for null, whole numbers without a fraction. */
	public String getText() {
		return toText(value);
	}

	public static int typeOf(Object v) {
		if (v == null)
			return Types.NULL;
		// Both Long and Integer report INTEGER; any other Number, such as Double or a JDBC
		// BigDecimal, reports DOUBLE.
		if (v instanceof Long || v instanceof Integer)
			return Types.INTEGER;
		if (v instanceof Number)
			return Types.DOUBLE;
		if (v instanceof Boolean)
			return Types.BOOLEAN;
		if (v instanceof Date)
			return Types.DATE;
		if (v instanceof RowSet)
			return Types.OTHER;
		return Types.VARCHAR;
	}

	public static String toText(Object v) {
		if (v == null)
			return "";
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			// Whole values below 1e15 print without a fraction: 3.0 gives "3", 2.5 stays "2.5",
			// and 1e20 keeps Double's "1.0E20". NaN fails the rint test and prints "NaN".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return String.valueOf((long) d);
		}
		return v.toString();
	}

	// ---- parser: each node is {op, operands...}

	private Object[] parseOr() throws HgException {
		Object[] left = parseAnd();
		// The loop makes or left-associative: "a or b or c" becomes {or, {or, a, b}, c}; and, ||
		// and the arithmetic levels loop the same way.
		while (keyword("or"))
			left = new Object[] { "or", left, parseAnd() };
		return left;
	}

	private Object[] parseAnd() throws HgException {
		Object[] left = parseNot();
		while (keyword("and"))
			left = new Object[] { "and", left, parseNot() };
		return left;
	}

	private Object[] parseNot() throws HgException {
		// not binds looser than a comparison, so "not a = b" means not (a = b).
		if (keyword("not"))
			return new Object[] { "not", parseNot() };
		Object[] left = parseConcat();
		// Two-character operators are tried before their one-character prefixes, so "<=" is not
		// read as "<" followed by "=".
		String[] ops = { "<=", ">=", "<>", "!=", "==", "=", "<", ">" };
		for (int i = 0; i < ops.length; i++) {
			if (symbol(ops[i]))
				return new Object[] { ops[i], left, parseConcat() };
		}
		return left;
	}

	private Object[] parseConcat() throws HgException {
		Object[] left = parseAdd();
		while (symbol("||"))
			left = new Object[] { "||", left, parseAdd() };
		return left;
	}

	private Object[] parseAdd() throws HgException {
		Object[] left = parseMul();
		while (true) {
			if (symbol("+"))
				left = new Object[] { "+", left, parseMul() };
			else if (symbol("-"))
				left = new Object[] { "-", left, parseMul() };
			else
				return left;
		}
	}

	private Object[] parseMul() throws HgException {
		Object[] left = parseUnary();
		while (true) {
			if (symbol("*"))
				left = new Object[] { "*", left, parseUnary() };
			else if (symbol("/"))
				left = new Object[] { "/", left, parseUnary() };
			else if (symbol("%"))
				left = new Object[] { "%", left, parseUnary() };
			else
				return left;
		}
	}

	private Object[] parseUnary() throws HgException {
		if (symbol("-"))
			return new Object[] { "neg", parseUnary() };
		// A unary plus is dropped; only a minus makes a node.
		if (symbol("+"))
			return parseUnary();
		return parsePrimary();
	}

	private Object[] parsePrimary() throws HgException {
		skipSpace();
		if (pos >= text.length())
			throw new HgException("Bad expression: " + text);
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			Object[] inner = parseOr();
			expect(')');
			return inner;
		}
		if (c == '\'' || c == '"') {
			StringBuffer sb = new StringBuffer();
			pos++;
			while (true) {
				if (pos >= text.length())
					throw new HgException("Unclosed string: " + text);
				char d = text.charAt(pos++);
				if (d == c) {
					// A doubled quote is a literal quote: 'it''s' gives it's. After a backslash,
					// n, r and t become control characters and any other character stands for
					// itself.
					if (pos < text.length() && text.charAt(pos) == c) {
						sb.append(c);
						pos++;
					} else
						break;
				} else if (d == '\\' && pos < text.length()) {
					char e = text.charAt(pos++);
					sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
				} else
					sb.append(d);
			}
			return new Object[] { "lit", sb.toString() };
		}
		// Digits and dots are taken together, so "1.2.3" is one token that toNumber turns into 0.
		// A leading dot counts only before a digit: ".5" gives 0.5.
		if (Character.isDigit(c) || c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))) {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			return new Object[] { "lit", toNumber(text.substring(start, pos)) };
		}
		if (c == '$' && pos + 1 < text.length() && text.charAt(pos + 1) == '{') {
			// Everything up to the first "}" is the name, trimmed, so ${...} can name variables
			// with characters that bare names cannot hold.
			int end = text.indexOf('}', pos);
			if (end < 0)
				throw new HgException("Unclosed ${: " + text);
			String name = text.substring(pos + 2, end).trim();
			pos = end + 1;
			return new Object[] { "var", name };
		}
		int start = pos;
		// Bare names may contain letters, digits, "_", "$", "." and "@", so "$s.list" and "T.NAME"
		// are each one name.
		while (pos < text.length() && isNameChar(text.charAt(pos)))
			pos++;
		if (start == pos)
			throw new HgException("Bad expression: " + text);
		String name = text.substring(start, pos);
		skipSpace();
		// Space between a name and "(" is allowed. Function names are lower-cased, so "SUM("
		// matches "sum"; variables keep their case.
		if (pos < text.length() && text.charAt(pos) == '(') {
			pos++;
			List args = new ArrayList();
			skipSpace();
			if (!symbol(")")) {
				do {
					args.add(parseOr());
				} while (symbol(","));
				expect(')');
			}
			return new Object[] { "call", name.toLowerCase(), args };
		}
		// true, false and null are literals only when no "(" follows them.
		if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false"))
			return new Object[] { "lit", Boolean.valueOf(name.toLowerCase()) };
		if (name.equalsIgnoreCase("null"))
			return new Object[] { "lit", null };
		return new Object[] { "var", name };
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '@';
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean symbol(String s) {
		skipSpace();
		// Matches raw text with no word boundary, which suits operators only.
		if (text.startsWith(s, pos)) {
			pos += s.length();
			return true;
		}
		return false;
	}

	private boolean keyword(String s) {
		skipSpace();
		int end = pos + s.length();
		// The match ignores case and needs a non-name character after it, so "orange" is not read
		// as "or".
		if (text.regionMatches(true, pos, s, 0, s.length())
				&& (end >= text.length() || !isNameChar(text.charAt(end)))) {
			pos = end;
			return true;
		}
		return false;
	}

	private void expect(char c) throws HgException {
		skipSpace();
		if (pos >= text.length() || text.charAt(pos) != c)
			throw new HgException("Expected " + c + ": " + text);
		pos++;
	}

	// ---- evaluation

	private Object eval(Object[] node, Row row) throws HgException {
		String op = (String) node[0];
		if (op.equals("lit"))
			return node[1];
		if (op.equals("var"))
			return lookup((String) node[1], row);
		if (op.equals("call"))
			return call((String) node[1], (List) node[2], row);
		if (op.equals("neg"))
			return negate(eval((Object[]) node[1], row));
		if (op.equals("not"))
			return Boolean.valueOf(!isTrue(eval((Object[]) node[1], row)));
		// Java's && and || short-circuit here: the right side is not evaluated once the left
		// decides. The result is always a Boolean.
		if (op.equals("and"))
			return Boolean.valueOf(isTrue(eval((Object[]) node[1], row)) && isTrue(eval((Object[]) node[2], row)));
		if (op.equals("or"))
			return Boolean.valueOf(isTrue(eval((Object[]) node[1], row)) || isTrue(eval((Object[]) node[2], row)));
		// Every other binary operator evaluates both sides first.
		Object a = eval((Object[]) node[1], row);
		Object b = eval((Object[]) node[2], row);
		if (op.equals("||"))
			return toText(a) + toText(b);
		// + adds only when both sides are numeric, numeric text included: '2' + '3' gives 5.
		// Otherwise it joins the two as text: 'a' + 1 gives "a1".
		if (op.equals("+") && !(isNumeric(a) && isNumeric(b)))
			return toText(a) + toText(b);
		if (op.length() == 1 && "+-*/%".indexOf(op) >= 0)
			return arithmetic(op.charAt(0), toNumber(a), toNumber(b));
		int cmp = compare(a, b);
		if (op.equals("=") || op.equals("=="))
			return Boolean.valueOf(cmp == 0);
		if (op.equals("<>") || op.equals("!="))
			return Boolean.valueOf(cmp != 0);
		if (op.equals("<"))
			return Boolean.valueOf(cmp < 0);
		if (op.equals(">"))
			return Boolean.valueOf(cmp > 0);
		if (op.equals("<="))
			return Boolean.valueOf(cmp <= 0);
		return Boolean.valueOf(cmp >= 0);
	}

	private Object lookup(String name, Row row) throws HgException {
		// Row fields shadow the context. fieldIndex tries an exact match first, then one that
		// ignores case.
		if (row != null && row.fieldIndex(name) >= 0)
			return row.get(name);
		return ask(name);
	}

	/** The context's value for a name; it hands its own failures on as the cause. */
	private Object ask(String name) throws HgException {
		if (context == null)
			return null;
		try {
			// A Function cannot throw a checked exception, so the context wraps an HgException in
			// a RuntimeException, and it is unwrapped here. Other runtime exceptions pass through
			// unchanged.
			return context.apply(name);
		} catch (RuntimeException e) {
			if (e.getCause() instanceof HgException)
				throw (HgException) e.getCause();
			throw e;
		}
	}

	private Object call(String fn, List args, Row row) throws HgException {
		int n = args.size();
		if (fn.equals("decode")) {
			// decode(x, v1, r1, v2, r2, ..., [default])
			Object x = arg(args, 0, row);
			int i = 1;
			// Only the matched result is evaluated. For decode(mod(${i},2),1,'#eee','#fff') with
			// i=3, x is 1 and matches the first value, giving '#eee'. With i=4 nothing matches and
			// the odd last argument is the default, '#fff'. Without a default the result is null.
			for (; i + 1 < n; i += 2) {
				if (compare(x, arg(args, i, row)) == 0)
					return arg(args, i + 1, row);
			}
			return i < n ? arg(args, i, row) : null;
		}
		if (fn.equals("mod"))
			return arithmetic('%', toNumber(arg(args, 0, row)), toNumber(arg(args, 1, row)));
		// longValue truncates toward zero: 2.7 gives 2, -2.7 gives -2.
		if (fn.equals("to_int"))
			return Long.valueOf(toNumber(arg(args, 0, row)).longValue());
		// The argument is the message key and also its fallback text.
		if (fn.equals("t"))
			return Messages.getOrDefault(toText(arg(args, 0, row)), toText(arg(args, 0, row)));
		if (fn.equals("v"))
			return ask(toText(arg(args, 0, row)) + "." + (n > 1 ? toText(arg(args, 1, row)) : ""));
		// The second argument is read as a truth value: s('list', 1) asks for "$s.list.true".
		if (fn.equals("s"))
			return ask("$s." + toText(arg(args, 0, row)) + (n > 1 && isTrue(arg(args, 1, row)) ? ".true" : ""));
		if (fn.equals("count") || fn.equals("sum") || fn.equals("avg") || fn.equals("max") || fn.equals("min")) {
			List values = new ArrayList();
			Object first = n > 0 ? arg(args, 0, row) : null;
			// The expression is evaluated on each row of the set rather than on the current row,
			// so its names resolve to that row's fields first. Without it, the Row objects
			// themselves are collected, which suits count.
			if (first instanceof RowSet) {
				// fn(rows[, expr]): expr is evaluated on each row
				RowSet rs = (RowSet) first;
				for (int i = 0; i < rs.size(); i++)
					values.add(n > 1 ? eval((Object[]) args.get(1), rs.get(i)) : rs.get(i));
			} else {
				// Otherwise the arguments themselves are aggregated: sum(1,2,3) gives 6.0, which
				// toText prints as "6".
				for (int i = 0; i < n; i++)
					values.add(arg(args, i, row));
			}
			return aggregate(fn, values);
		}
		// The argument is evaluated to text before it is handed on: xml('a/b') asks the context
		// for "xml(a/b)".
		if (n == 1 && context != null) {
			// other functions (xml, text, ...) apply to the nodes that the argument selects
			return ask(fn + "(" + toText(arg(args, 0, row)) + ")");
		}
		throw new HgException("Unknown function: " + fn);
	}

	private Object arg(List args, int i, Row row) throws HgException {
		return i < args.size() ? eval((Object[]) args.get(i), row) : null;
	}

	/** count, sum, avg, max or min of the values; count counts every value, the others skip "". */
	public static Object aggregate(String fn, List values) {
		if (fn.equals("count"))
			return Long.valueOf(values.size());
		double sum = 0;
		int k = 0;
		Object best = null;
		for (int i = 0; i < values.size(); i++) {
			Object v = values.get(i);
			// k counts only the values kept, so avg(2,'',4) gives 3.0.
			if (v == null || toText(v).length() == 0)
				continue;
			k++;
			if (fn.equals("max") || fn.equals("min")) {
				// The first value kept starts as best, and on a tie the earlier value stays.
				int c = best == null ? 0 : compare(v, best);
				if (best == null || (fn.equals("max") ? c > 0 : c < 0))
					best = v;
			} else
				sum += toNumber(v).doubleValue();
		}
		if (fn.equals("max") || fn.equals("min"))
			return best;
		if (fn.equals("avg"))
			return k == 0 ? null : Double.valueOf(sum / k);
		// A sum of no values is 0.0, while avg of none is null.
		return Double.valueOf(sum);
	}

	private static Object negate(Object v) {
		Number n = toNumber(v);
		// Whole numbers stay Long, so -'3' gives Long -3.
		if (n instanceof Long)
			return Long.valueOf(-n.longValue());
		return Double.valueOf(-n.doubleValue());
	}

	private static Object arithmetic(char op, Number a, Number b) throws HgException {
		// The Long path is taken only for +, -, * and % on two Longs; "/" always divides as
		// doubles, so 7/2 gives 3.5 and 7%2 gives Long 1.
		if (a instanceof Long && b instanceof Long && op != '/') {
			long x = a.longValue(), y = b.longValue();
			if (op == '+')
				return Long.valueOf(x + y);
			if (op == '-')
				return Long.valueOf(x - y);
			if (op == '*')
				return Long.valueOf(x * y);
			if (y == 0)
				throw new HgException("Division by zero");
			return Long.valueOf(x % y);
		}
		double x = a.doubleValue(), y = b.doubleValue();
		// Dividing by zero is an error rather than Infinity or NaN.
		if ((op == '/' || op == '%') && y == 0)
			throw new HgException("Division by zero");
		if (op == '+')
			return Double.valueOf(x + y);
		if (op == '-')
			return Double.valueOf(x - y);
		if (op == '*')
			return Double.valueOf(x * y);
		if (op == '/')
			return Double.valueOf(x / y);
		return Double.valueOf(x % y);
	}

	public static boolean isTrue(Object v) {
		if (v == null)
			return false;
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue();
		if (v instanceof Number)
			return ((Number) v).doubleValue() != 0;
		if (v instanceof RowSet)
			return ((RowSet) v).size() > 0;
		// Numeric text counts by value, so "0" and "0.0" are false. "false" in any case is false,
		// and any other non-empty text is true. A Date lands here and is true.
		String s = toText(v).trim();
		if (isNumeric(s))
			return toNumber(s).doubleValue() != 0;
		return s.length() > 0 && !s.equalsIgnoreCase("false");
	}

	private static boolean isNumeric(Object v) {
		if (v instanceof Number)
			return true;
		// Booleans are never numeric, although toNumber maps them to 1 and 0.
		if (v == null || v instanceof Boolean || v instanceof Date || v instanceof RowSet)
			return false;
		String s = v.toString().trim();
		if (s.length() == 0)
			return false;
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Numbers as Long when whole, else Double; null, "" and text that is no number give 0. */
	public static Number toNumber(Object v) {
		if (v instanceof Long || v instanceof Double)
			return (Number) v;
		// Integer, Short and Byte widen to Long; Float and BigDecimal become Double. Text gives
		// Long for "42", Double for "4.2" and 0 for "abc".
		if (v instanceof Integer || v instanceof Short || v instanceof Byte)
			return Long.valueOf(((Number) v).longValue());
		if (v instanceof Number)
			return Double.valueOf(((Number) v).doubleValue());
		if (v instanceof Boolean)
			return Long.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		String s = toText(v).trim();
		try {
			return Long.valueOf(Long.parseLong(s));
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(Double.parseDouble(s));
			} catch (NumberFormatException e2) {
				return Long.valueOf(0);
			}
		}
	}

	/** Numbers compare by value, dates by time, anything else as text. */
	public static int compare(Object a, Object b) {
		// Numeric text compares by value: "10" against "9" gives 1, where a text comparison would
		// give -1.
		if (isNumeric(a) && isNumeric(b)) {
			double x = toNumber(a).doubleValue(), y = toNumber(b).doubleValue();
			return x < y ? -1 : x > y ? 1 : 0;
		}
		if (a instanceof Date && b instanceof Date)
			return ((Date) a).compareTo((Date) b);
		// When either side is Boolean, both are read with isTrue, and true sorts above false.
		if (a instanceof Boolean || b instanceof Boolean)
			return isTrue(a) == isTrue(b) ? 0 : isTrue(a) ? 1 : -1;
		// What is left compares as case-sensitive text, with null read as "".
		return toText(a).compareTo(toText(b));
	}
}
