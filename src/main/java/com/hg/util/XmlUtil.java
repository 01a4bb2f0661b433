package com.hg.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import com.hg.data.RowSet;

/**
 * dom4j helpers: parsing, writing, error documents and element names.
 */
public class XmlUtil {
	/** A reader that loads no external DTD, so a document parses without the network. */
	public static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		reader.setValidation(false);
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
		return reader;
	}

	public static Document parseText(String text) throws DocumentException {
		return createSAXReader().read(new StringReader(text));
	}

	/**
	 * The XML document at a location (a path, a URL or a class resource); an empty charset is
	 * detected. A failure gives an error document.
	 */
	public static Document read(String location, String charset) {
		try {
			InputStream in = new DataUri(location).openStream();
			try {
				if (charset != null && charset.length() > 0)
					return createSAXReader().read(new InputStreamReader(in, charset));
				return createSAXReader().read(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return toDoc(e);
		}
	}

	/** A RowSet, a String[][] table (header row first), a map or a list as a document. */
	public static Document fromObj(Object value) throws HgException {
		if (value instanceof Document)
			return (Document) value;
		if (value instanceof RowSet)
			return RowSetConverter.toXmlDocument((RowSet) value);
		if (value instanceof String[][])
			return fromCsv(RowSetConverter.arrayToCsv((String[][]) value));
		if (value instanceof Map || value instanceof java.util.Collection)
			return JsonUtil.toDocument(JsonUtil.toJson(value));
		try {
			return parseText(String.valueOf(value));
		} catch (DocumentException e) {
			throw new HgException(e);
		}
	}

	/** CSV text, header line first, as an xdata document. */
	public static Document fromCsv(String csv) throws HgException {
		return RowSetConverter.toXmlDocument(RowSetConverter.fromCsv(csv));
	}

	public static String toXml(Document doc) {
		return toXml(doc, false);
	}

	public static String toXml(Document doc, boolean indent) {
		try {
			StringWriter sw = new StringWriter();
			OutputFormat format = indent ? OutputFormat.createPrettyPrint() : new OutputFormat();
			format.setEncoding("UTF-8");
			format.setTrimText(false);
			XMLWriter writer = new XMLWriter(sw, format);
			writer.write(doc);
			writer.close();
			return sw.toString();
		} catch (java.io.IOException e) {
			return doc.asXML();
		}
	}

	/** An "error" document with the exception's message and class. */
	public static Document toDoc(Exception e) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("error");
		root.addAttribute("type", e.getClass().getName());
		root.addElement("message").setText(NumberUtil.toText(e.getMessage()));
		return doc;
	}

	/** The text of a node and all that it holds; "" for null. */
	public static String getFullText(Node node) {
		return node == null ? "" : node.getStringValue();
	}

	/** An element name made of the text: "1 a-b" gives "_1_a_b". */
	public static String fixName(String name) {
		return RowSetConverter.toXmlName(name);
	}

	/** Backslash, newline, carriage return and tab as "\\", "\n", "\r", "\t", for one-line values. */
	public static String attEncode(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				sb.append("\\\\");
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String attDecode(String s) {
		if (s == null || s.indexOf('\\') < 0)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(++i);
				sb.append(d == 'n' ? '\n' : d == 'r' ? '\r' : d == 't' ? '\t' : d);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
