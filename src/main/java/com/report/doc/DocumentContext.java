/*
 * Holds the state of one document: its attributes, parameter values, page layers, heading outline
 * and a dom4j data document that other code reads from. load (or run, which opens and closes its
 * own connection) expands sourceSql and parses the result into the document. selectNodes evaluates
 * XPath against the node on top of nodeStack, and resolveText, selectValue, queryRowSet and the
 * other readers build on it. resolveText checks currentRow first, then the document, then the
 * parameter values. The parameter values are filled from paramDefaults on the first access while
 * the map is empty. findLayer and lookup resolve item names through the fixed layers, scopeStack,
 * the layer lists and providers.
 */
package com.report.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.SqlExpression;
import com.hg.sql.SqlUtil;
import com.hg.util.HgException;
import com.hg.util.HtmlUtil;
import com.hg.util.StreamUtil;
import com.hg.util.JsonUtil;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetConverter;
import com.hg.util.DataUri;
import com.hg.util.TextUtils;
import com.hg.util.XmlNormalizer;
import com.hg.util.XmlUtil;
import com.hg.doc.XFont;

import java.awt.Font;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class DocumentContext {
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_TABLE = "table";
	public static final String TYPE_PAGE = "page";
	public static final String TYPE_WEB = "web";
	public PageRenderer owner;
	public String sourceName;
	/**
	 * Factor used by scaleUp and scaleDown; at 1.5, scaleUp(10) gives 15 and scaleDown(15) gives
	 * 10. At 0, the divisions in scaleDown yield infinity or NaN before the int cast.
	 */
	public double scale = 1;

	/**
	 * Document-level settings read through getAttr, such as view, page, pages, heading, thumb,
	 * printBack and title; "id" is always set by the constructor.
	 */
	public HashMap attributes = new HashMap();
	/**
	 * TreeItem entries whose name and value seed the values map in loadValues.
	 */
	public ArrayList paramDefaults = new ArrayList();

	/**
	 * Parameter values; setValue, getValue and getValues reload the defaults into it whenever it
	 * is empty and defaults exist.
	 */
	public HashMap values = new HashMap();

	/**
	 * Searched by findLayer before secondaryLayers, each in list order, stopping at the first
	 * match.
	 */
	public ArrayList primaryLayers = new ArrayList();

	public ArrayList secondaryLayers = new ArrayList();

	/**
	 * Its top node is the context for relative XPath; selectNodes pushes the root element when it
	 * is empty, and load clears it.
	 */
	public ArrayList nodeStack = new ArrayList();
	/**
	 * Its top item is the default item for lookup and wins name matches in findLayer.
	 */
	public ArrayList scopeStack = new ArrayList();
	/**
	 * Group entries; the last one is asked by lookup when the chosen item gives no value.
	 */
	public ArrayList providers = new ArrayList();

	/**
	 * When set, resolveText reads its fields by name, and "i" gives its row number.
	 */
	public Row currentRow = null;

	/**
	 * Text expanded and parsed into document by load; while empty, load leaves the document
	 * unchanged.
	 */
	public String sourceSql = "";

	public Document document;
	public DocElement backLayer, frontLayer, bodyLayer;
	private PageSize layout;
	/**
	 * Fallbacks for getPageCount and getPageNumber when the "pages" or "page" attribute is absent.
	 */
	public int pageCount = 1, pageNumber = 1;
	public String heading;
	public ArrayList headings = new ArrayList();
	public Date modified;
	public boolean dirty = false;
	private StyleHelper helper = new StyleHelper(this);
	public boolean ready = false;
	/** summary mode: form fields show their values */
	public boolean summary;

	public DocumentContext() {
		this("");
	}

	/**
	 * The three fixed layers start without a parent. Only the body is typed "body" and given a
	 * zero margin. A fresh compact UUID gives each context its own id.
	 */
	public DocumentContext(String sourceName) {
		this.sourceName = sourceName;
		layout = new PageSize(this);
		backLayer = new DocElement(this);
		backLayer.parent = null;
		frontLayer = new DocElement(this);
		frontLayer.parent = null;
		bodyLayer = new DocElement(this);
		bodyLayer.parent = null;
		bodyLayer.type = "body";
		bodyLayer.margin = 0.0;
		attributes.put("id", TextUtils.generateCompactUuid());
	}

	/**
	 * An absent or empty "view" attribute falls back to "text", the value of TYPE_TEXT.
	 */
	public String getView() {
		String s = getAttr("view");
		if (s.length() == 0) {
			s = "text";
		}
		return s;
	}

	public void setView(String s) {
		attributes.put("view", s);
	}

	/**
	 * The int cast truncates toward zero, so 7 at scale 0.5 gives 3.
	 */
	public int scaleUp(int value) {
		return (int) (value * scale);
	}

	public int scaleDown(double value) {
		return (int) (value / scale);
	}

	public int scaleDown(int value) {
		return (int) (value / scale);
	}

	public PageSize getLayout() {
		return layout;
	}

	/**
	 * Copies into the existing layout object rather than replacing it, so the object returned by
	 * getLayout stays current. A zero width or height chooses how the body sizes itself; width 0
	 * with height 297 gives "autowidth". When neither is zero, the body's previous sizeMode is
	 * left as it was.
	 */
	public void applyLayout(PageSize ps) {
		layout.copyFrom(ps);
		if (ps.width == 0 && ps.height == 0) {
			bodyLayer.sizeMode = "autosize";
		} else if (ps.width == 0) {
			bodyLayer.sizeMode = "autowidth";
		} else if (ps.height == 0) {
			bodyLayer.sizeMode = "autoheight";
		}
	}

	/**
	 * Gives defaultVal both when no item has that name and when the item's property is null.
	 */
	public Object getOrDefault(String itemName, String name, String defaultVal) {
		Item item = findLayer(itemName);
		Object value = null;
		if (item != null) {
			value = item.getProperty(name);
		}
		if (value == null) {
			return defaultVal;
		}
		return value;
	}

	/**
	 * A non-empty itemName picks the item through findLayer, and an empty one picks the top of
	 * scopeStack. If neither gives a value, the last provider Group is asked. When all of them
	 * give null, nameType itself is returned.
	 */
	public Object lookup(DbConnection dbs, String itemName, String name, String nameType) {
		Item item = null;
		if (itemName.length() > 0) {
			item = findLayer(itemName);
		} else if (scopeStack.size() > 0) {
			item = (Item) scopeStack.get(scopeStack.size() - 1);
		}
		Object value = null;
		if (item != null) {
			value = item.getProperty(dbs, name);
		}
		if (value == null && providers.size() > 0) {
			Group parentGroup = (Group) providers.get(providers.size() - 1);
			value = parentGroup.lookup(dbs, itemName, name, nameType);
		}
		if (value == null) {
			return nameType;
		}
		return value;
	}

	/**
	 * Reloading before the put matters: once the first value is stored the map is no longer empty,
	 * so the defaults would never be loaded.
	 */
	public void setValue(String name, String value) {
		if (values.size() == 0 && paramDefaults.size() > 0) {
			reloadValues();
		}
		values.put(MapUtil.resolveKey(values, name), value);
	}

	public String getValue(String name, String defaultValue) {
		if (values.size() == 0 && paramDefaults.size() > 0) {
			reloadValues();
		}
		Object value = values.get(MapUtil.resolveKey(values, name));
		return value != null ? value.toString() : defaultValue;
	}

	/**
	 * A null name is treated as "". The names back, front and body are matched without regard to
	 * case before any search.
	 */
	public Item findLayer(String name) {
		if (name == null) {
			name = "";
		}
		if (name.equalsIgnoreCase("back")) {
			return backLayer;
		} else if (name.equalsIgnoreCase("front")) {
			return frontLayer;
		} else if (name.equalsIgnoreCase("body")) {
			return bodyLayer;
		}
		// The current scope item is checked ahead of the layer lists, so it wins over a same-named
		// item in a layer.
		if (scopeStack.size() > 0
				&& ((Item) scopeStack.get(scopeStack.size() - 1)).name
						.equalsIgnoreCase(name)) {
			return (Item) scopeStack.get(scopeStack.size() - 1);
		}
		Item result = null;
		for (int i = 0; i < primaryLayers.size(); i++) {
			result = ((Item) primaryLayers.get(i)).findItem(name);
			if (result != null) {
				break;
			}
		}
		if (result == null) {
			for (int i = 0; i < secondaryLayers.size(); i++) {
				result = ((Item) secondaryLayers.get(i)).findItem(name);
				if (result != null) {
					break;
				}
			}
		}
		if (result == null) {
			result = backLayer.findItem(name);
		}
		if (result == null) {
			result = frontLayer.findItem(name);
		}
		return result;
	}

	/**
	 * Dispatches on the found item's type; any other type, or no item at all, gives null.
	 */
	public RowSet queryRows(DbConnection dbs, String name, boolean evaluate)
			throws HgException {
		Item item = findLayer(name);
		if (item instanceof QueryItem) {
			return ((QueryItem) item).queryRows(dbs, evaluate);
		} else if (item instanceof SourceItem) {
			return ((SourceItem) item).queryRows(dbs, evaluate);
		} else if (item instanceof SqlItem) {
			return ((SqlItem) item).queryRowSet(dbs);
		} else if (item instanceof Group) {
			return ((Group) item).queryRowSet(dbs);
		}
		return null;
	}

	/**
	 * Null or empty SQL gives an empty RowSet, not null. One expression ("${name}" or
	 * "{%expr%}") whose value is a RowSet gives those rows; after expansion, "SQL:" text is run on
	 * the connection, an XPath ("/..." or "./...") gives one $XPATH row a node, and other text is
	 * read as a table.
	 */
	public RowSet queryRowSet(DbConnection dbs, String sql)
			throws HgException {
		if (sql != null && sql.length() > 0) {
			String t = sql.trim();
			Object value = null;
			// The first '}' must be the last character, so "${a}${b}" is not read as a single
			// expression, while "${orders}" evaluates the name "orders".
			if (t.startsWith("${") && t.indexOf('}') == t.length() - 1) {
				value = new QueryContext(dbs, this).getValue(t.substring(2, t.length() - 1).trim());
			} else if (t.startsWith("{%") && t.indexOf("%}") == t.length() - 2) {
				value = new SqlExpression(new QueryContext(dbs, this), t.substring(2, t.length() - 2)).evaluate(null);
			}
			// A result that is not a RowSet, or no expression at all, falls through to expanding
			// the original, untrimmed sql.
			if (value instanceof RowSet) {
				return (RowSet) value;
			}
			String s = SqlUtil.expandSql(dbs, sql).trim();
			// The prefix is matched in any case, and its four characters are cut before the query
			// runs.
			if (s.toUpperCase().startsWith("SQL:")) {
				return dbs.executeQuery(s.substring(4));
			} else if (s.startsWith("/") || s.startsWith("./")) {
				return selectXPaths(s);
			}
			return RowSetConverter.parseRowSet(s);
		} else {
			return new RowSet();
		}
	}

	/**
	 * With xml set, "price" becomes "xml(price)" so that resolveText applies the xml function.
	 * sepChar is passed on as resolveText's default value.
	 */
	public String evalText(String expr, String sepChar, boolean xml) {
		if (xml) {
			expr = new StringBuffer().append("xml(").append(expr).append(")").toString();
		}
		return resolveText(expr, sepChar);
	}

	/**
	 * The fields of the rows that an XPath selects: the names of the child elements of the first
	 * node it selects.
	 */
	public ArrayList getXPathFields(String xpath) {
		ArrayList fields = new ArrayList();
		ArrayList names = new ArrayList();
		List nodes = selectNodes(xpath);
		if (nodes != null && nodes.size() > 0 && nodes.get(0) instanceof Element) {
			for (Iterator it = ((Element) nodes.get(0)).elementIterator(); it.hasNext();) {
				String name = ((Element) it.next()).getName();
				if (!names.contains(name)) {
					names.add(name);
					fields.add(new Field(name));
				}
			}
		}
		return fields;
	}

	public RowSet selectXPaths(String expr) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("$XPATH"));
		RowSet rs = new RowSet(fields);
		List nodes = selectNodes(expr);
		if (nodes != null) {
			for (int i = 0; i < nodes.size(); i++) {
				Row row = rs.add();
				// Each row stores the node's unique path in the single $XPATH column, not its
				// text.
				row.set(0, ((Node) nodes.get(i)).getUniquePath());
			}
			return rs;
		} else {
			return rs;
		}
	}

	/**
	 * The result never contains anything but dom4j nodes, and it is an empty list when there is no
	 * document or root element.
	 */
	private List selectNodes(String expr) {
		List result;
		if (document == null || document.getRootElement() == null) {
			return new ArrayList();
		}
		if (nodeStack.size() == 0) {
			nodeStack.add(document.getRootElement());
		}
		if (expr.length() > 0) {
			if (nodeStack.size() > 0) {
				Node cn = (Node) nodeStack.get(nodeStack.size() - 1);
				// "text()" yields one new text node built from the context node's getText(), not
				// the node's own text children.
				if (expr.equals("text()")) {
					result = new ArrayList();
					result.add(DocumentHelper.createText(cn.getText()));
				} else {
					result = cn.selectNodes(expr);
				}
			} else {
				result = document.selectNodes(expr);
			}
		} else {
			result = new ArrayList();
			if (nodeStack.size() > 0) {
				result.add(nodeStack.get(nodeStack.size() - 1));
			}
		}
		// XPath functions such as count() can return strings or numbers, which are wrapped as text
		// nodes so that callers can cast every entry to Node.
		for (int i = 0; i < result.size(); i++) {
			if (!(((result.get(i)) instanceof Node))) {
				result.set(i, DocumentHelper.createText(
						result.get(i).toString()));
			}
		}
		return result;
	}

	public void run() throws Exception {
		// The connection comes from this context's settings. A failure in close is swallowed so
		// that it cannot hide an exception thrown by load.
		DbConnection dbs = SqlUtil.openConnection(this);
		try {
			load(dbs);
		} finally {
			try {
				dbs.close();
			} catch (Exception e) {
				
			}
		}
	}

	public void load(DbConnection dbs) throws Exception {
		if (sourceSql.length() > 0) {
			// Clearing drops the context node of the previous document; selectNodes will push the
			// new root on its next call.
			nodeStack.clear();
			String text = SqlUtil.expandSql(dbs, sourceSql);
			String charset = getValue("_charset", "");
			document = parseDocument(dbs, text, charset);
		}
	}

	private static Document parseDocument(DbConnection dbs, String text,
			String charset) throws HgException {
		Document document;
		String upperText = text.trim().toUpperCase();
		if (upperText.startsWith("SQL:")) {
			// Cutting at the first colon of the untrimmed text also drops any leading blanks, so "
			// SQL:select 1" gives "select 1".
			String query = text.substring(text.indexOf(':') + 1);
			if (query.length() > 0) {
				try {
					RowSet rowSet = dbs.executeQuery(query);
					document = RowSetConverter.toXmlDocument(rowSet);
				} catch (Exception e) {
					document = XmlUtil.toDoc(e);
				}
			} else {
				document = XmlUtil.toDoc(new Exception(""));
			}
		} else if (upperText.startsWith("<") || upperText.startsWith("XML:")) {
			if (upperText.startsWith("XML:")) {
				text = text.substring(text.indexOf(':') + 1);
			}
			// Text starting with an HTML doctype or html tag goes to the HTML parser; other markup
			// goes to the XML parser.
			if (upperText.startsWith("<!DOCTYPE HTML")
					|| upperText.startsWith("<HTML")) {
				try {
					document = HtmlUtil.parse(text);
					document.accept(new XmlNormalizer());
				} catch (Exception e) {
					document = XmlUtil.toDoc(e);
				}
			} else {
				try {
					document = XmlUtil.parseText(text);
					document.accept(new XmlNormalizer());
				} catch (DocumentException e) {
					document = XmlUtil.toDoc(e);
				}
			}
		} else if (upperText.startsWith("{") || upperText.startsWith("[")
				|| upperText.startsWith("JSON:")) {
			if (upperText.startsWith("JSON:")) {
				text = text.substring(text.indexOf(':') + 1);
			}
			// Inline JSON is parsed directly. Any other text after "JSON:" is opened as a DataUri,
			// and a non-empty _charset overrides the charset the loader reports.
			if (text.startsWith("{") || text.startsWith("[")) {
				document = JsonUtil.toDocument(text);
			} else {
				try {
					DataUri loader = new DataUri(text);
					InputStream inputStream = loader.openStream();
					String s = loader.getCharset();
					if (charset.length() > 0) {
						s = charset;
					}
					Reader reader;
					if (s != null && s.length() != 0) {
						reader = new InputStreamReader(inputStream, s);
					} else {
						reader = StreamUtil.openReader(inputStream);
					}
					text = StreamUtil.readAll(reader);
					document = JsonUtil.toDocument(text);
				} catch (Exception e) {
					document = XmlUtil.toDoc(e);
				}
			}
		} else {
			// Text with a line break after its first character is read as table rows. A single
			// line goes to XmlUtil.read with the charset.
			if (upperText.indexOf('\n') > 0) {
				document = RowSetConverter.toXmlDocument(RowSetConverter.parseRowSet(text));
			} else {
				document = XmlUtil.read(text, charset);
				document.accept(new XmlNormalizer());
			}
		}
		return document;
	}

	public String getAttr(String name, String defaultValue) {
		return MapUtil.getString(attributes, MapUtil.resolveKey(attributes,
				name), defaultValue);
	}

	public String getAttr(String name) {
		return getAttr(name, "");
	}

	public StyleHelper getStyles() {
		return helper;
	}

	public void reloadValues() {
		loadValues((Map) null);
	}

	/**
	 * Defaults go in first, then boundValues override them by key, so default a=1 with bound a=2
	 * gives 2. A null map leaves only the defaults.
	 */
	public void loadValues(Map boundValues) {
		values.clear();
		for (int i = 0; i < paramDefaults.size(); i++) {
			TreeItem def = (TreeItem) paramDefaults.get(i);
			values.put(def.name, def.value);
		}
		if (boundValues != null) {
			values.putAll(boundValues);
		}
	}

	/**
	 * Returns the live map, so changes made by callers change this context's values.
	 */
	public HashMap getValues() {
		if (values.size() == 0 && paramDefaults.size() > 0) {
			reloadValues();
		}
		return values;
	}

	/**
	 * Gives the first node's name, the text of a non-node result, or "" when nothing is selected
	 * or the name is null.
	 */
	public String getNodeName(String path) {
		List nodes = selectNodes(path);
		String result = null;
		if (nodes != null && nodes.size() > 0) {
			Object obj = nodes.get(0);
			if (obj instanceof Node) {
				result = ((Node) nodes.get(0)).getName();
			} else {
				result = NumberUtil.toText(obj);
			}
		}
		return result == null ? "" : result;
	}

	/**
	 * A "page" attribute overrides the pageNumber field.
	 */
	public int getPageNumber() {
		return MapUtil.getInt(attributes, "page",
				pageNumber);
	}

	public int getPageCount() {
		return MapUtil.getInt(attributes, "pages",
				pageCount);
	}

	public String getHeading() {
		return MapUtil.getString(attributes, "heading",
				heading);
	}

	public BufferedImage getThumbnail() {
		return thumbnail(false);
	}

	/**
	 * With orDefault set, a missing thumbnail is replaced by DocDefaults' default image.
	 */
	public BufferedImage thumbnail(boolean orDefault) {
		BufferedImage thumb = GraphicsUtil.loadThumbnail(this, getAttr("thumb"));
		if (orDefault && thumb == null) {
			thumb = DocDefaults.defaultThumbnail(this);
		}
		return thumb;
	}

	/**
	 * Only the exact text "false" turns back printing off; an absent attribute counts as true.
	 */
	public boolean isPrintBack() {
		return !getAttr("printBack").equals("false");
	}

	public String getTitle() {
		String title = DocDefaults.resolveTitle(this, getAttr("title"));
		return title;
	}

	public String selectValue(String path, String attrName) {
		List nodes = selectNodes(path);
		if (nodes.size() > 0 && (nodes.get(0) instanceof Node)) {
			Node node = (Node) nodes.get(0);
			if (node instanceof Element) {
				if (attrName.length() > 0) {
					Element element = (Element) node;
					if (attrName.startsWith("@")) {
						String name = attrName.substring(1);
						Iterator iter = element.attributeIterator();
						while (iter.hasNext()) {
							Attribute attr = (Attribute) iter.next();
							if (attr.getName().equalsIgnoreCase(name)) {
								return attr.getValue();
							}
						}
					} else {
						Iterator iter = element.elementIterator();
						while (iter.hasNext()) {
							Element child = (Element) iter.next();
							if (child.getName().equalsIgnoreCase(attrName)) {
								return XmlUtil.getFullText(child);
							}
						}
						iter = element.attributeIterator();
						while (iter.hasNext()) {
							Attribute attr = (Attribute) iter.next();
							if (attr.getName().equalsIgnoreCase(attrName)) {
								return attr.getValue();
							}
						}
						// For example path "/order" with attrName "id" selects "/order/id".
						nodes = selectNodes(
								new StringBuffer().append(path).append("/")
										.append(attrName).toString());
					}
					if (nodes.size() > 0) {
						node = (Node) nodes.get(0);
						if (node != null) {
							return XmlUtil.getFullText(node);
						}
					}
					return null;
				} else {
					return XmlUtil.getFullText(node);
				}
			} else {
				return XmlUtil.getFullText(node);
			}
		}
		return null;
	}

	public void resetId() {
		attributes.put("id", TextUtils.generateCompactUuid());
	}

	/*
	 * "$a.item.property" reads a property of a named item and "$m.name" reads
	 * a document attribute; anything else is a row field or an XPath expression.
	 */
	public String resolveText(String propName, String defaultValue) {
		if (propName.startsWith("$a.")) {
			// "$a.total.value" reads property "value" of item "total"; fewer than two parts give
			// "".
			String[] parts = propName.substring(3).split("\\.");
			if (parts.length >= 2) {
				return NumberUtil.toText(getOrDefault(parts[0], parts[1], ""));
			} else {
				return "";
			}
		} else if (propName.startsWith("$m.")) {
			return getAttr(propName.substring(3));
		}
		String result = null;
		Object obj = null;
		String func = FunctionUtil.extractFunctionName(propName);
		// When a function name f is found, the text between "f(" and the last character is kept,
		// so "sum(amount)" leaves "amount".
		if (func != null) {
			propName = propName.substring(func.length() + 1,
					propName.length() - 1);
		}
		if (currentRow != null) {
			if (propName.equalsIgnoreCase("i")) {
				result = String.valueOf(currentRow.rowno);
			} else if (currentRow.fieldIndex(propName) >= 0) {
				result = currentRow.getString(propName);
			}
		}
		List nodes;
		try {
			nodes = selectNodes(propName);
		} catch (Exception e) {
			// Invalid XPath expression
			return new StringBuffer().append(propName).append("/*").append(
					e.getMessage()).append("*/").toString();
		}
		if (nodes != null && nodes.size() > 0) {
			if (func != null) {
				// Evaluate this XPath as a function
				result = FunctionUtil.applyFunction(func, nodes);
			} else if (nodes.size() == 1) {
				if (nodes.get(0) instanceof Element) {
					Element e = (Element) nodes.get(0);
					// A table element in an xdoc or html document becomes CSV through tableToText.
					// Other elements with attributes or children become a CSV table, and bare
					// elements give their text.
					if (e.getName().equals("table")
							&& (document.getRootElement()
									.getName().equals("xdoc") || document
									.getRootElement()
									.getName().equals("html"))) {
						result = tableToText(e, document.getRootElement()
								.getName());
					} else if (e.attributeCount() > 0
							|| e.elements().size() > 0) {
						result = nodesToTable(nodes);
					} else {
						result = e.getText();
					}
				} else {
					result = ((Node) nodes.get(0)).getText();
				}
			} else {
				result = nodesToTable(nodes);
			}
		}
		if (result == null) {
			return getValue(propName, defaultValue);
		} else {
			return result;
		}
	}

	/**
	 * Builds a grid keyed by 1-based row and column and returns it as CSV; cells never filled stay
	 * null. xdoc cells carry row and col attributes that default to 1. HTML rows and cells are
	 * counted in order.
	 */
	private String tableToText(Element e, String type) {
		Map cells = new HashMap();
		int row, col, maxrow = 0, maxcol = 0;
		Iterator iter;
		Point index;
		if (type.equals("xdoc")) {
			for (iter = e.elementIterator(); iter.hasNext();) {
				Element cell = (Element) iter.next();
				row = NumberUtil.parseInt((Object) cell.attributeValue("row"), 1);
				col = NumberUtil.parseInt((Object) cell.attributeValue("col"), 1);
				if (row > maxrow) {
					maxrow = row;
				}
				if (col > maxcol) {
					maxcol = col;
				}
				index = new Point(row, col);
				cells.put(index, XmlUtil.getFullText(cell));
			}
		} else if (type.equals("html")) {
			row = 0;
			for (iter = e.elementIterator(); iter.hasNext();) {
				row++;
				col = 0;
				for (Iterator iter2 = (((Element) iter.next())).elementIterator(); iter2
						.hasNext();) {
					col++;
					Element cell = (Element) iter2.next();
					// A colspan above 1 moves the column by the whole span, so a first cell with
					// colspan 2 lands in column 3 and the next cell in column 4.
					if (NumberUtil.parseInt((Object) cell.attributeValue("colspan"),
							1) > 1) {
						col += NumberUtil.parseInt(cell.attribute("colspan"),
								1);
					}
					if (row > maxrow) {
						maxrow = row;
					}
					if (col > maxcol) {
						maxcol = col;
					}
					index = new Point(row, col);
					cells.put(index, XmlUtil.getFullText(cell));
				}
			}
		}
		if (cells.size() > 0) {
			String[][] table = new String[maxrow][maxcol];
			iter = cells.keySet().iterator();
			// A row or col below 1 throws inside the loop. The catch ends the filling there,
			// leaving the remaining cells empty.
			try {
				while (iter.hasNext()) {
					Point p = (Point) iter.next();
					table[p.x - 1][p.y - 1] = (String) cells
							.get(p);
				}
			} catch (Exception e2) {
			}
			return RowSetConverter.arrayToCsv(table);
		} else {
			return "";
		}
	}

	/**
	 * The header row comes from the first element's attribute names plus its child names, or its
	 * own name when it holds only text. Every element then fills a row by those names. Given <item
	 * id="1"><name>A</name></item>, the result is "id,name" followed by "1,A".
	 */
	private String nodesToTable(List nodes) {
		int row, col;
		if (nodes.get(0) instanceof Element) {
			Element e0 = (Element) nodes.get(0);
			List attrs = e0.attributes();
			List children = e0.elements();
			boolean textOnly = false;
			if (children.size() == 0 && e0.hasContent()) {
				textOnly = true;
			}
			String[][] table = new String[nodes.size() + 1][attrs.size()
					+ (textOnly ? 1 : children.size())];
			for (col = 0; col < attrs.size(); col++) {
				Attribute a = (Attribute) attrs.get(col);
				table[0][col] = a.getName();
			}
			if (!textOnly) {
				for (col = 0; col < children.size(); col++) {
					e0 = (Element) children.get(col);
					table[0][attrs.size() + col] = e0.getName();
				}
			} else {
				table[0][attrs.size()] = e0.getName();
			}
			for (row = 0; row < nodes.size(); row++) {
				Object obj = nodes.get(row);
				if (obj instanceof Element) {
					Element e = (Element) obj;
					for (col = 0; col < attrs.size(); col++) {
						Attribute a = (Attribute) attrs.get(col);
						table[1 + row][col] = e.attributeValue(a
								.getName(), "");
					}
					if (textOnly) {
						table[1 + row][attrs.size()] = XmlUtil
								.getFullText(e);
					} else {
						for (col = 0; col < children.size(); col++) {
							Element e2 = (Element) children
									.get(col);
							table[1 + row][attrs.size() + col] = XmlUtil
									.getFullText(e.element(e2.getName()));
						}
					}
				}
			}
			return RowSetConverter.arrayToCsv(table);
		} else if ((nodes.get(0) instanceof Node)
				&& ((Node) nodes.get(0)).getName() != null) {
			Node n0 = (Node) nodes.get(0);
			String[][] table = new String[nodes.size() + 1][1];
			table[0][0] = n0.getName();
			for (int i = 0; i < nodes.size(); i++) {
				table[i + 1][0] = XmlUtil
						.getFullText((Node) nodes.get(i));
			}
			return RowSetConverter.arrayToCsv(table);
		} else {
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < nodes.size(); i++) {
				result.append(XmlUtil.getFullText((Node) nodes.get(i)));
			}
			return result.toString();
		}
	}

	/**
	 * Gives an empty text node instead of null when nothing matches.
	 */
	public Node selectNode(String propName) {
		List nodes = selectNodes(propName);
		return nodes.size() > 0 ? (Node) nodes.get(0)
				: DocumentHelper.createText("");
	}

	/**
	 * Gives false only when there are no layers or the single primary paragraph has no children or
	 * one Block with empty text. Any other content gives true.
	 */
	public boolean isSingleBlock() {
		if (secondaryLayers.size() > 0 || primaryLayers.size() > 1) {
			return true;
		} else if (primaryLayers.size() == 0) {
			return false;
		}
		DocParagraph para = (DocParagraph) primaryLayers.get(0);
		if (para.children.size() > 1) {
			return true;
		}
		if (para.children.size() == 0) {
			return false;
		}
		if (para.children.get(0) instanceof Block) {
			if (((Block) para.children.get(0)).text.length() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Flattens the heading tree depth-first into heading, level and index rows, with top headings
	 * at level 1.
	 */
	public RowSet getOutline() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("heading"));
		fields.add(new Field("level"));
		fields.add(new Field("index"));
		RowSet rs = new RowSet(fields);
		fillOutline(rs, headings, 1);
		return rs;
	}

	private void fillOutline(RowSet rs, ArrayList list, int level) {
		for (int i = 0; i < list.size(); i++) {
			TreeNode obj = (TreeNode) list.get(i);
			Row row = rs.add();
			row.set("heading", obj.node.toString());
			row.set("level", String.valueOf(level));
			row.set("index", obj.node.index);
			if (obj.children != null) {
				fillOutline(rs, obj.children, level + 1);
			}
		}
	}

	/**
	 * Takes a dotted 1-based path: "2.1" is the first child of the second top-level heading, and
	 * non-numeric parts count as 1. When a heading has no children, the search stops at that
	 * heading even if the path goes deeper.
	 */
	public TreeNode findHeading(String index) {
		if (index != null) {
			return findHeadingAt(headings, index.split("\\."), 0);
		}
		return null;
	}

	private TreeNode findHeadingAt(ArrayList list, String[] indices,
			int i) {
		if (i < indices.length) {
			int j = NumberUtil.parseInt((Object) indices[i], 1) - 1;
			if (j < list.size()) {
				TreeNode result = (TreeNode) list.get(j);
				if (i != indices.length - 1 && result.children != null) {
					return findHeadingAt(result.children, indices, i + 1);
				} else {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing when no heading matches the index.
	 */
	public void setHeadingStyle(String index, int style, int size, int color) {
		TreeNode entry = findHeading(index);
		if (entry != null) {
			entry.style = style;
			entry.size = size;
			entry.color = color;
		}
	}

	public Font createFont(String typeface, int style, int size, String align) {
		return XFont.createFont(typeface, style, size, align);
	}

	/**
	 * Notes where a heading paragraph was painted: its page (0-based) and position, for the
	 * outlines of exports.
	 */
	public void recordHeading(DocParagraph para, int page, int x, int y) {
		TreeNode node = findHeadingOf(headings, para);
		if (node != null) {
			node.pageIndex = page;
			node.x = x;
			node.y = y;
		}
	}

	/**
	 * Depth-first search that matches the paragraph by identity, not by equals.
	 */
	private static TreeNode findHeadingOf(ArrayList list, DocParagraph para) {
		for (int i = 0; i < list.size(); i++) {
			TreeNode node = (TreeNode) list.get(i);
			TreeNode found = node.node == para ? node : findHeadingOf(node.children, para);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
