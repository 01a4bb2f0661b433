package com.hg.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.hg.data.RowSet;

/**
 * JSON text to and from maps, lists and plain values, and JSON as an XML document.
 */
public class JsonUtil {
	/** Maps become objects, collections and arrays become arrays, numbers and booleans stay. */
	public static String toJson(Object value) {
		StringBuffer sb = new StringBuffer();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuffer sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (!first)
					sb.append(',');
				first = false;
				sb.append(quote(String.valueOf(e.getKey()))).append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof RowSet) {
			write(sb, ((RowSet) value).toList());
		} else if (value instanceof Collection || value instanceof Object[]) {
			// Object arrays are wrapped by Arrays.asList so that both cases share one loop; a
			// primitive array is not an Object[], so it falls to the last branch and is written as
			// its quoted toString text.
			Iterator it = value instanceof Collection ? ((Collection) value).iterator()
					: java.util.Arrays.asList((Object[]) value).iterator();
			sb.append('[');
			for (boolean first = true; it.hasNext(); first = false) {
				if (!first)
					sb.append(',');
				write(sb, it.next());
			}
			sb.append(']');
		} else {
			// Any other value, such as a Date, is written as its toString text in quotes.
			sb.append(quote(value.toString()));
		}
	}

	/** A quoted JSON string literal; null gives "null". */
	public static String quote(String s) {
		if (s == null)
			return "null";
		StringBuffer sb = new StringBuffer(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<')
					sb.append(String.format("\\u%04x", Integer.valueOf(c)));
				else
					sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static Map parseMap(String json) {
		Object v = parse(json);
		if (!(v instanceof Map))
			throw new IllegalArgumentException("JSON object expected");
		return (Map) v;
	}

	/** An array gives its items; an object gives a list holding it. */
	public static List parseList(String json) {
		Object v = parse(json);
		if (v instanceof List)
			return (List) v;
		List list = new ArrayList();
		list.add(v);
		return list;
	}

	/** Objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	public static Object parse(String json) {
		Parser p = new Parser(json);
		Object v = p.value();
		p.skip();
		// Trailing whitespace is skipped, and any character left after it throws; "1 2" fails at
		// position 2.
		if (p.pos < json.length())
			throw p.error();
		return v;
	}

	/**
	 * The JSON as XML under an "xdata" root: each member is an element named after its key,
	 * an array gives one element per item, and the items of a top-level array are "row" elements.
	 */
	public static Document toDocument(String json) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("xdata");
		Object v = parse(json.trim());
		// A top-level array gives one "row" per item: [{"a":1}] becomes
		// <xdata><row><a>1</a></row></xdata>.
		if (v instanceof List)
			addItems(root, "row", (List) v);
		else
			fill(root, v);
		return doc;
	}

	private static void addItems(Element parent, String name, List items) {
		for (int i = 0; i < items.size(); i++)
			fill(parent.addElement(name), items.get(i));
	}

	private static void fill(Element elem, Object v) {
		if (v instanceof Map) {
			for (Iterator it = ((Map) v).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				String name = XmlUtil.fixName(String.valueOf(e.getKey()));
				// An array member becomes elements repeated under its key directly, with no
				// wrapper element: {"x":[1,2]} gives <x>1</x><x>2</x>, and an empty array adds
				// nothing.
				if (e.getValue() instanceof List)
					addItems(elem, name, (List) e.getValue());
				else
					fill(elem.addElement(name), e.getValue());
			}
		} else if (v instanceof List) {
			// An array nested directly in another array becomes "item" elements.
			addItems(elem, "item", (List) v);
		} else if (v != null) {
			// Null leaves the element empty; any other value sets its text through toString, so
			// true gives "true".
			elem.setText(v.toString());
		}
	}

	/**
	 * pos is the cursor that every method shares; each method starts reading at pos and leaves it
	 * just past what it consumed.
	 */
	private static class Parser {
		final String s;
		int pos;

		Parser(String s) {
			this.s = s;
		}

		IllegalArgumentException error() {
			return new IllegalArgumentException("Bad JSON at " + pos);
		}

		void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		Object value() {
			skip();
			if (pos >= s.length())
				throw error();
			char c = s.charAt(pos);
			if (c == '{') {
				Map map = new LinkedHashMap();
				pos++;
				skip();
				if (s.charAt(pos) == '}') {
					pos++;
					return map;
				}
				while (true) {
					skip();
					// Keys must be quoted strings, since string() throws on any other character.
					String key = string();
					skip();
					if (s.charAt(pos++) != ':')
						throw error();
					// A duplicate key replaces the earlier value, and the LinkedHashMap keeps the
					// key's first position.
					map.put(key, value());
					skip();
					char d = s.charAt(pos++);
					if (d == '}')
						return map;
					if (d != ',')
						throw error();
				}
			}
			if (c == '[') {
				List list = new ArrayList();
				pos++;
				skip();
				if (s.charAt(pos) == ']') {
					pos++;
					return list;
				}
				while (true) {
					list.add(value());
					skip();
					char d = s.charAt(pos++);
					if (d == ']')
						return list;
					if (d != ',')
						throw error();
				}
			}
			if (c == '"')
				return string();
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			// Any run of these characters is taken as a number. Without a dot or an exponent it is
			// a Long ("42" gives 42L), otherwise a Double ("4.2e1" gives 42.0). A character that
			// starts no value gives an empty run, and that fails in valueOf.
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
				pos++;
			String num = s.substring(start, pos);
			try {
				if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0)
					return Long.valueOf(num);
				return Double.valueOf(num);
			} catch (NumberFormatException e) {
				// The cursor goes back so that the error reports where the number began.
				pos = start;
				throw error();
			}
		}

		String string() {
			if (s.charAt(pos) != '"')
				throw error();
			StringBuffer sb = new StringBuffer();
			pos++;
			while (true) {
				char c = s.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c == '\\') {
					char e = s.charAt(pos++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
		}
	}
}
