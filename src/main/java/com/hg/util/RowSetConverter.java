/*
 * Converts RowSet tables to and from XML, JSON and CSV text. There are two XML layouts. The
 * "xdata" layout names each cell element after its field. The "data" layout lists the field names
 * as leading col elements, followed by rows of positional col elements. fromXml reads both
 * layouts. parseRowSet picks a parser from the text's first character and turns any failure into
 * an empty RowSet. toXmlRows flattens rows into attribute-based XML, which wrapXml stores in a
 * single "XML" cell. toXmlRows passes such a one-cell result through unchanged.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class RowSetConverter {
	public static String toPrettyXml(RowSet rs) throws HgException {
		return toXml(rs, true);
	}

	//Element name in xml is restricted by XML specification
	static String toXmlName(String name) {
		// Every non letter-or-digit character becomes '_', and a leading digit or an empty name
		// gets a '_' prefix. For example, "2nd col" becomes "_2nd_col" and "" becomes "_".
		StringBuffer sb = new StringBuffer();
		if(name.length() == 0 || Character.isDigit(name.charAt(0)))
			sb.append('_');
		for(int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if(!Character.isLetterOrDigit(ch))
				ch = '_';
			sb.append(ch);
		}
		return sb.toString();
	}

	public static Document toXmlDocument(RowSet rs) throws HgException {
		try {
			Document doc = DocumentHelper.createDocument();
			Element dataElem;
			// This builds the "xdata" layout: one row element per row, with a child per field
			// named by toXmlName. Missing cells become "".
			doc.add(dataElem = DocumentHelper.createElement("xdata"));
			for(int i = 0; i < rs.size(); i++) {
				Row row = rs.get(i);
				Element rowElem = DocumentHelper.createElement("row");
				for(int col = 0; col < rs.fieldSize(); col++) {
					Field field = rs.fieldAt(col);
					Element colElem = rowElem.addElement(toXmlName(field.name));
					colElem.setText(NumberUtil.toText(row.get(field.name, "")));
				}
				dataElem.add(rowElem);
			}
			return doc;
		} catch(Exception e) {
			throw new HgException(e);
		}
	}

	public static String toXml(RowSet rs, boolean indent) throws HgException {
		try {
			Document doc = DocumentHelper.createDocument();
			Element dataElem;
			// This builds the "data" layout. The field names come first as col elements, then each
			// row's values follow as col elements in field order, so fromXml reads them back by
			// position.
			doc.add(dataElem = DocumentHelper.createElement("data"));
			for(int i = 0; i < rs.fieldSize(); i++) {
				Field field = rs.fieldAt(i);
				Element colElem = dataElem.addElement("col");
				colElem.setText(field.name);
			}
			for(int i = 0; i < rs.size(); i++) {
				Row row = rs.get(i);
				Element rowElem = DocumentHelper.createElement("row");
				for(int col = 0; col < rs.fieldSize(); col++) {
					Field field = rs.fieldAt(col);
					Element colElem = rowElem.addElement("col");
					colElem.setText(NumberUtil.toText(row.get(field.name, "")));
				}
				dataElem.add(rowElem);
			}

			StringWriter result = new StringWriter();
			XMLWriter out;
			if(indent) {
				OutputFormat format = OutputFormat.createPrettyPrint();
				// dom4j's pretty-print format trims text by default; turning that off keeps
				// leading and trailing spaces in cell values.
				format.setTrimText(false);
				out = new XMLWriter(result, format);
			} else {
				out = new XMLWriter(result);
			}
			out.write(doc);
			out.close();
			return result.toString();
		} catch(Exception e) {
			throw new HgException(e);
		}
	}

	public static RowSet parseRowSet(String text) {
		try {
			// charAt(0) throws on empty text, and the catch below turns that into an empty RowSet.
			if(text.charAt(0) == 0xFEFF)
				text = text.substring(1); //It may be a BOM
			text = text.trim();
			RowSet rs;
			// The format is chosen by shape: a leading '<' means XML, and bracket- or
			// brace-delimited text means JSON. Everything else is parsed as CSV.
			if(text.startsWith("<")) {// xml
				rs = RowSetConverter.fromXml(text);
			} else if(text.startsWith("[") && text.endsWith("]")
					|| text.startsWith("{") && text.endsWith("}")) { //json
				rs = fromJson(text);
			} else {//csv or text
				rs = fromCsv(text);
			}
			return rs;
		} catch(Exception e) {
			return new RowSet();
		}
	}

	private static RowSet fromJson(String jsonContent) {
		RowSet rs;
		// The fields come from the keys of the first element only. That element must be a Map, or
		// the cast fails and parseRowSet returns an empty set. Keys that appear only in later
		// elements are dropped.
		List rows = JsonUtil.parseList(jsonContent);
		if(rows.size() > 0) {
			ArrayList<Field> fields = new ArrayList<Field>();
			Iterator it = ((Map) rows.get(0)).keySet().iterator();
			while(it.hasNext()) {
				String key = (String) it.next();
				fields.add(new Field(key));
			}
			rs = new RowSet(fields);
			for(int i = 0; i < rows.size(); i++) {
				Row row = rs.add();
				// Non-map elements still add a row, which is left empty.
				if(rows.get(i) instanceof Map) { //it could be a scalar
					Map map = stringifyValues((Map) rows.get(i));
					for(int j = 0; j < fields.size(); j++) {
						Field field = fields.get(j);
						row.set(field.name, map.get(field.name));
					}
				}
			}
		} else {
			rs = new RowSet();
		}
		return rs;
	}

	//Converts non-string values to JSON text; the map is returned unchanged
	//when all its values are already strings.
	private static Map stringifyValues(Map map) {
		boolean allValuesAlreadyStrings = true;
		Set keys = map.keySet();
		for(Iterator it = keys.iterator(); it.hasNext();) {
			String key = (String) it.next();
			// A single non-string value is enough to force a copy.
			if(!(map.get(key) instanceof String)) {
				allValuesAlreadyStrings = false;
				break;
			}
		}
		if(allValuesAlreadyStrings)
			return map;
		LinkedHashMap result = new LinkedHashMap();
		for(Iterator it = keys.iterator(); it.hasNext();) {
			String key = (String) it.next();
			Object value = map.get(key);
			if(!(value instanceof String))
				value = JsonUtil.toJson(value);
			result.put(key, value);
		}
		return result;
	}

	public static RowSet fromXml(String xml) throws HgException {
		try {
			Document doc = XmlUtil.parseText(xml);
			ArrayList<Field> fields = new ArrayList<Field>();
			Element root = doc.getRootElement();
			RowSet rs = null;
			// In the "xdata" layout, the field names come from the child element names of the
			// first row. Later rows set cells by element name, so their extra or reordered
			// children are matched by name.
			if(root.getName().equals("xdata")) {
				List rows = root.elements("row");
				if(rows.size() > 0) {
					for(int i = 0; i < rows.size(); i++) {
						Element rowNode = (Element) rows.get(i);
						List cols = rowNode.elements();
						if(i == 0) {
							for(int j = 0; j < cols.size(); j++) {
								Element colNode = (Element) cols.get(j);
								String fieldName = colNode.getName();
								fields.add(new Field(fieldName));
							}
							rs = new RowSet(fields);
						}
						Row row = rs.add();
						for(int j = 0; j < cols.size(); j++) {
							Element colNode = (Element) cols.get(j);
							row.set(colNode.getName(), colNode.getText());
						}
					}
				}
			} else {
				// In any other root layout, the col children give the field names and each row's
				// children fill cells by position.
				List cols = root.elements("col");
				if(cols.size() > 0) {
					for(int i = 0; i < cols.size(); i++) {
						Element colNode = (Element) cols.get(i);
						String fieldName = colNode.getText();
						fields.add(new Field(fieldName));
					}
					rs = new RowSet(fields);
					List rows = root.elements("row");
					for(int i = 0; i < rows.size(); i++) {
						Element rowNode = (Element) rows.get(i);
						List cols1 = rowNode.elements();
						Row row = rs.add();
						for(int j = 0; j < cols1.size(); j++) {
							Element colNode1 = (Element) cols1.get(j);
							row.set(j, colNode1.getText());
						}
					}
				}
			}
			// A document with no rows (xdata) or no col headers yields an empty RowSet rather than
			// null.
			return rs != null ? rs : new RowSet();
		} catch(Exception e) {
			throw new HgException(e);
		}
	}

	public static RowSet fromCsv(String text) throws HgException {
		List parts = TextUtils.parseCsv(text);
		RowSet rs;
		// A single CSV line becomes one "ITEM" column with a row per value. For example, "a,b,c"
		// gives three rows: a, b and c.
		if(parts.size() == 1) {//only one line, treat as an array
			ArrayList<Field> fields = new ArrayList<Field>();
			fields.add(new Field("ITEM"));
			rs = new RowSet(fields);
			List line = (List) parts.get(0);
			for(int i = 0; i < line.size(); i++) {
				Row row = rs.add();
				row.set(0, line.get(i));
			}
		} else if(parts.size() > 1) {// values[]
			// With several lines, the first line supplies the field names. For later lines, values
			// past the field count are dropped and missing trailing values are left unset.
			ArrayList<Field> fields = new ArrayList<Field>();
			List line0 = (List) parts.get(0);
			for(int col = 0; col < line0.size(); col++) {
				String fieldName = (String) line0.get(col);
				fields.add(new Field(fieldName));
			}

			rs = new RowSet(fields);
			for(int i = 1; i < parts.size(); i++) {
				Row row = rs.add();
				List lineData = (List) parts.get(i);
				for(int col = 0; col < lineData.size() && col < rs.fieldSize(); col++) {
					row.set(col, lineData.get(col));
				}
			}
		} else { // no data
			rs = new RowSet();
		}
		return rs;
	}

	public static String toCsv(RowSet rs) throws HgException {
		StringBuffer sb = new StringBuffer();
		// Writes a header line of escaped field names, then one "\n"-prefixed line per row, with
		// cells rendered by NumberUtil.toText before CSV escaping.
		for(int col = 0; col < rs.fieldSize(); col++) {
			Field field = rs.fieldAt(col);
			if(col > 0)
				sb.append(",");
			sb.append(TextUtils.csvEscape(field.name));
		}
		for(int i = 0; i < rs.size(); i++) {
			Row row = rs.get(i);
			sb.append("\n");
			for(int col = 0; col < rs.fieldSize(); col++) {
				if(col > 0)
					sb.append(",");
				sb.append(TextUtils.csvEscape(NumberUtil.toText(row.get(rs.fieldAt(col).name))));
			}
		}
		return sb.toString();
	}

	public static String toXmlRows(RowSet rs) throws HgException {
		// A single "XML" column is treated as output of wrapXml. With exactly one row, its cell is
		// returned as is.
		if(rs.fieldSize() == 1 && rs.fieldAt(0).name.equals("XML")) {
			if(rs.size() == 1)
				return (String) rs.getCellValue(0, 0);
			Element xml = DocumentHelper.createElement("xml");
			for(int i = 0; i < rs.size(); i++) {
				Object cell = rs.getCellValue(i, 0);
				String v = cell == null ? "" : cell.toString();
				// Fragments starting with "<xml>" are merged: their children are moved under the
				// new root. Other values become a row element with an "xml" attribute.
				if(v.startsWith("<xml>")) {
					try {
						Element root = XmlUtil.parseText(v).getRootElement();
						List children = root.elements();
						for(int j = 0; j < children.size(); j++) {
							((Element) children.get(j)).setParent(null);
							xml.add((Node) children.get(j));
						}
					} catch(Exception e) {
						// Text that cannot be parsed is kept as an attribute of a row of its own instead.
						xml.addElement("row").addAttribute("xml", escapeNewlines(v));
					}
				} else
					xml.addElement("row").addAttribute("xml", escapeNewlines(v));
			}
			return xml.asXML();
		}

		Element xml = DocumentHelper.createElement("xml");
		// The row element name is the RowSet's alise, or "row" when that is empty; any '@' is
		// replaced with '.'. For example, "a@b" becomes "a.b".
		String p = rs.alise.length() > 0 ? rs.alise : "row";
		if(p.indexOf("@") >= 0) {
			p = TextUtils.replace(p, "@", ".");
		}
		for(int i = 0; i < rs.size(); i++) {
			Row row = rs.get(i);
			Element elem = xml.addElement(p);
			for(int j = 0; j < rs.fieldSize(); j++) {
				Field field = rs.fieldAt(j);
				Object cell = row.get(j);
				String v = cell == null ? "" : cell.toString();
				// A cell holding an "<xml>" fragment is embedded as a child element renamed to the
				// field's short name. Other cells, and fragments that fail to parse, become
				// attributes.
				if(v.startsWith("<xml>")) {
					try {
						Element elem2 = XmlUtil.parseText(v).getRootElement();
						elem2.setName(field.getShortName());
						elem.add(elem2);
					} catch(Exception e) {
						elem.addAttribute(field.getShortName(), escapeNewlines(v));
					}
				} else {
					elem.addAttribute(field.getShortName(), escapeNewlines(v));
				}
			}
		}
		return xml.asXML();
	}

	/**
	 * Turns real newlines into the two characters backslash and 'n', so multi-line values are kept
	 * within an attribute.
	 */
	private static String escapeNewlines(String str) {
		if(str.indexOf("\n") >= 0) {
			str = TextUtils.replace(str, "\n", "\\n");
		}
		return str;
	}

	/**
	 * Returns a one-row, one-column RowSet whose "XML" cell holds the toXmlRows text. Passing it
	 * back to toXmlRows returns that text unchanged.
	 */
	public static RowSet wrapXml(RowSet rs) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("XML"));
		RowSet result = new RowSet(fields);
		Row row = result.add();
		row.set(0, RowSetConverter.toXmlRows(rs));
		return result;
	}

	public static String fromArray(String[][] messages) {
		// generate first row as table headers

		if(messages.length > 0 && messages[0].length > 0) {

			ArrayList fields = new ArrayList();
			for(int i = 0; i < messages[0].length; i++) {
				fields.add(new Field(messages[0][i]));
			}
			RowSet rs = new RowSet(fields);
			try {
				for(int i = 1; i < messages.length; i++) {
					Row row = rs.add();
					for(int j = 0; j < messages[0].length; j++) {
						if(j < messages[i].length)
							row.set(j, messages[i][j]);
					}
				}
				return toPrettyXml(rs);
			} catch(Exception e) {
				// Any conversion failure yields "" instead of an exception.
				return "";
			}
		}
		return "";
	}

	public static String arrayToCsv(String[][] messages) {
		// generate first row as table headers

		if(messages.length > 0 && messages[0].length > 0) {
			StringBuffer sb = new StringBuffer();
			try {
				// Unlike fromArray, every row, including the header, is written at its own length,
				// so lines may have different numbers of values.
				for(int i = 0; i < messages.length; i++) {

					if(i > 0)
						sb.append("\n");
					for(int j = 0; j < messages[i].length; j++) {
						if(j > 0)
							sb.append(",");
						sb.append(TextUtils.csvEscape(messages[i][j]));
					}
				}
				return sb.toString();
			} catch(Exception e) {
			}
		}
		return "";
	}

	public static String toFormat(RowSet rs, String format) throws HgException {
		String str;
		// "xml" uses the "xdata" layout, "json" serializes rs.toList(), and any other format
		// string falls back to CSV.
		if(format.equals("xml")) {
			str = XmlUtil.toXml(toXmlDocument(rs), true);
		} else if(format.equals("json")) {
			str = JsonUtil.toJson(rs.toList());
		} else {
			str = RowSetConverter.toCsv(rs);
		}
		return str;
	}
}
