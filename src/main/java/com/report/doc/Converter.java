/*
 * Converts a document to and from the .xdoc XML form. create maps a tag to a node class by
 * reflection and falls back to a plain DocElement; toItem uses it while walking XML elements.
 * toElement walks the node tree the other way, and writeAttributes drops values that match a blank
 * node of the same class. fromXml and toXml fill or read the meta, paper, param, source and the
 * back, body and front layers in a fixed order. parse checks the first bytes to choose between
 * plain XML and the zip package.
 */
package com.report.doc;

import com.hg.util.XmlUtil;
import com.hg.xdoc.ExtEle;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The .xdoc format: a document as XML, and back. Each node is an element named by its type tag
 * whose attributes are the node's attribute map, less the values equal to its defaults; a text
 * run's text is the element's text. The zip form holds the XML as the entry xdoc.xml.
 */
public class Converter {
	public static final String VERSION = "12.8.2";
	public static final String ZIP_ENTRY = "xdoc.xml";

	/** type tag to class; a tag not listed reads as a plain DocElement that keeps the tag */
	private static final Map TYPES = new HashMap();
	/**
	 * Cache of default attribute maps, keyed by class name plus "/" plus type tag and filled on
	 * first use by defaultMap; it is a plain HashMap with no locking.
	 */
	private static final Map DEFAULTS = new HashMap();

	static {
		// Classes named by a string are looked up only when create runs, so a name that does not
		// load leaves that tag to be read as a plain DocElement.
		register("para", DocParagraph.class.getName());
		register("text", Block.class.getName());
		register("rect", DocElement.class.getName());
		register("table", Group.class.getName());
		register("cell", Cell2.class.getName());
		register("input", ColumnFormat.class.getName());
		register("img", ImageElement.class.getName());
		register("arc", EllipseElement.class.getName());
		register("line", HorizontalRule.class.getName());
		register("path", PathShape.class.getName());
		register("chart", ChartElement.class.getName());
		register("barcode", BarcodeData.class.getName());
		register("group", LogoData.class.getName());
		register("stext", ChartComponent.class.getName());
		register("ext", FooterElement.class.getName());
		register("polygon", "com.report.doc.PolygonEle");
		register("space", "com.report.doc.Spacer");
		register("char", "com.report.doc.ShapeTextElement");
		register("list", "com.report.doc.RowListDoc");
		register("pageset", "com.report.doc.PageSetBlock");
		register("cross", "com.report.doc.CrossTab");
		register("while", "com.report.doc.WhileBlock");
		register("for", "com.report.doc.LoopBlock");
		register("if", "com.report.doc.TarElement");
		register("switch", "com.report.doc.ItemDb");
		register("dict", "com.report.doc.DictElement");
		register("groupset", "com.report.doc.GroupSetElement");
		register("cdoc", "com.report.doc.CdocView");
		register("cdocrect", "com.report.doc.ThumbnailElement");
		register("http", "com.report.doc.WebContentElement");
		register("toc", "com.report.doc.QueryResultView");
	}

	/**
	 * Names the class of a type tag; it needs a (DocumentContext, HashMap) constructor.
	 */
	public static void register(String tag, String className) {
		TYPES.put(tag, className);
	}

	/**
	 * A new node of the tag's class read from the map.
	 */
	public static Item create(DocumentContext context, String tag, HashMap map) {
		String className = (String) TYPES.get(tag);
		// An "ext" element that names a class is built from that class. Any failure here (class
		// not found, not an ExtEle, no public no-argument constructor) sets className to null, so
		// the element falls through to a plain DocElement tagged "ext".
		if (tag.equals("ext") && map.containsKey("class")) {
			try {
				// The class is checked to be an ExtEle before it is initialized or made.
				ExtEle ext = Class.forName((String) map.get("class"), false, Converter.class.getClassLoader())
						.asSubclass(ExtEle.class).newInstance();
				ext.context = context;
				ext.loadFrom(map);
				((DocItem) ext).keepExtras(map);
				return ext;
			} catch (Exception e) {
				className = null;
			}
		}
		if (className != null) {
			try {
				// The class must have a public (DocumentContext, HashMap) constructor. Any
				// exception, including one thrown by that constructor, is swallowed and leads to
				// the plain element below.
				return (Item) Class.forName(className).getConstructor(new Class[] { DocumentContext.class, HashMap.class })
						.newInstance(new Object[] { context, map });
			} catch (Exception e) {
				// the class is not in this build: read as a plain element below
			}
		}
		DocElement element = new DocElement(context, map);
		// The tag is set after construction so an unregistered tag such as "foo" is written back
		// as <foo> and not as the element's own default type.
		element.type = tag;
		return element;
	}

	public static Document toXml(DocumentContext doc) {
		Document xml = DocumentHelper.createDocument();
		Element root = xml.addElement("xdoc");
		root.addAttribute("version", VERSION);
		Element meta = root.addElement("meta");
		writeAttributes(meta, doc.attributes, null);
		writeAttributes(root.addElement("paper"), doc.getLayout().toMap(), null);
		for (int i = 0; i < doc.paramDefaults.size(); i++) {
			TreeItem p = (TreeItem) doc.paramDefaults.get(i);
			String[][] fields = { { "name", p.name }, { "value", p.value }, { "type", p.type }, { "options", p.options }, { "format", p.format },
					{ "label", p.label }, { "description", p.description }, { "tip", p.tip } };
			Element e = root.addElement("param");
			for (int j = 0; j < fields.length; j++) {
				// Name and value (j 0 and 1) are always written, even when empty; the other fields
				// are written only when non-empty, and fromXml reads missing ones back as "".
				if (j < 2 || fields[j][1].length() > 0) {
					e.addAttribute(fields[j][0], fields[j][1]);
				}
			}
		}
		if (doc.sourceSql.length() > 0) {
			root.addElement("source").setText(doc.sourceSql);
		}
		writeLayer(root, "back", doc.backLayer, doc.backLayer.children);
		// Primary and secondary layers are written as one body list; readLayer splits them again,
		// with paragraphs going to primaryLayers and all other nodes to secondaryLayers, so their
		// relative order is not kept.
		ArrayList body = new ArrayList(doc.primaryLayers);
		body.addAll(doc.secondaryLayers);
		writeLayer(root, "body", doc.bodyLayer, body);
		writeLayer(root, "front", doc.frontLayer, doc.frontLayer.children);
		return xml;
	}

	private static void writeLayer(Element root, String tag, DocElement layer, List children) {
		Element e = root.addElement(tag);
		writeAttributes(e, layer.toMap(), defaultMap(layer));
		for (int i = 0; i < children.size(); i++) {
			e.add(toElement((Item) children.get(i)));
		}
	}

	/**
	 * The node and its children as an XML element.
	 */
	public static Element toElement(DocItem item) {
		// A cell that wraps another element is written as a "cell" element with 1-based row and
		// col plus wrap="true" and one child. For example, row 0 and col 2 become row="1" col="3",
		// and toItem subtracts 1 again.
		if (item instanceof Cell2 && ((Cell2) item).unwrap() != item) {
			Cell2 cell = (Cell2) item;
			Element e = DocumentHelper.createElement("cell");
			e.addAttribute("row", String.valueOf(cell.row + 1));
			e.addAttribute("col", String.valueOf(cell.col + 1));
			e.addAttribute("rowSpan", String.valueOf(cell.rowSpan));
			e.addAttribute("colSpan", String.valueOf(cell.colSpan));
			e.addAttribute("wrap", "true");
			e.add(toElement(cell.unwrap()));
			return e;
		}
		// a table is read back by its tag whatever type its reader gave it (CsvReader's "CSV")
		Element e = DocumentHelper.createElement(item instanceof Group ? "table" : item.type.length() > 0 ? item.type : "rect");
		HashMap map = item.toMap();
		// The class name lets create rebuild the same ExtEle on reading.
		if (item instanceof ExtEle) {
			map.put("class", item.getClass().getName());
		}
		// A run's text becomes the element's text and not an attribute; toItem puts it back under
		// "text" for elements tagged "text".
		if (item instanceof Block) {
			e.setText(((Block) item).getText());
			map.remove("text");
		}
		writeAttributes(e, map, defaultMap(item));
		for (int i = 0; i < item.children.size(); i++) {
			e.add(toElement((DocItem) item.children.get(i)));
		}
		return e;
	}

	/**
	 * String values in key order; a value equal to the node's default is left out.
	 */
	private static void writeAttributes(Element e, Map map, Map defaults) {
		ArrayList keys = new ArrayList(map.keySet());
		// Sorting the keys makes the attribute order the same from run to run, whatever order the
		// HashMap gives.
		java.util.Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i).toString();
			Object value = map.get(key);
			// Only String, Number and Boolean values are written. A value is dropped when its
			// string equals the default's; a key missing from the defaults compares against
			// "null". For example, a chart whose legend is "right" has no legend attribute, while
			// "bottom" is written.
			if ((value instanceof String || value instanceof Number || value instanceof Boolean)
					&& (defaults == null || !value.toString().equals(String.valueOf(defaults.get(key))))) {
				e.addAttribute(key, value.toString());
			}
		}
	}

	private static Map defaultMap(DocItem item) {
		String key = item.getClass().getName() + "/" + item.type;
		Map map = (Map) DEFAULTS.get(key);
		if (map == null) {
			// The defaults come from a blank node made from an empty map. An ExtEle, or a tag
			// whose blank node is of another class, gets an empty default map, so all of its
			// values are written.
			Item blank = item instanceof ExtEle ? null : create(new DocumentContext(), item.type, new HashMap());
			map = blank != null && blank.getClass() == item.getClass() ? blank.toMap() : new HashMap();
			DEFAULTS.put(key, map);
		}
		return map;
	}

	public static DocumentContext fromXml(Element root) {
		// The XML is brought up to the current form before any part of it is read.
		DocUpgrader.upgrade(root);
		DocumentContext doc = new DocumentContext();
		Element meta = root.element("meta");
		if (meta != null) {
			doc.attributes.putAll(readAttributes(meta));
		}
		Element paper = root.element("paper");
		if (paper != null) {
			doc.getLayout().loadFrom(readAttributes(paper));
		}
		for (Iterator it = root.elementIterator("param"); it.hasNext();) {
			Element p = (Element) it.next();
			TreeItem item = new TreeItem(p.attributeValue("name", ""), p.attributeValue("value", ""));
			item.type = p.attributeValue("type", "");
			item.options = p.attributeValue("options", "");
			item.format = p.attributeValue("format", "");
			item.label = p.attributeValue("label", "");
			item.description = p.attributeValue("description", "");
			item.tip = p.attributeValue("tip", "");
			item.updateText();
			doc.paramDefaults.add(item);
		}
		// elementText gives null when there is no source element, and that is stored as "".
		doc.sourceSql = root.elementText("source") == null ? "" : root.elementText("source");
		readLayer(doc, root.element("back"), doc.backLayer, doc.backLayer.children, null);
		readLayer(doc, root.element("body"), doc.bodyLayer, doc.primaryLayers, doc.secondaryLayers);
		readLayer(doc, root.element("front"), doc.frontLayer, doc.frontLayer.children, null);
		// The heading tree is built only after all three layers are loaded, since it is made from
		// the whole document.
		doc.headings = TreeNode.buildTree(doc);
		return doc;
	}

	private static void readLayer(DocumentContext doc, Element e, DocElement layer, List paragraphs, List shapes) {
		if (e == null) {
			return;
		}
		layer.loadFrom(readAttributes(e));
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			Item item = toItem(doc, (Element) it.next());
			// shapes is non-null only for the body layer, which is the only layer split into two
			// lists.
			if (shapes != null && !(item instanceof DocParagraph)) {
				shapes.add(item);
			} else {
				paragraphs.add(item);
			}
		}
	}

	private static HashMap readAttributes(Element e) {
		HashMap map = new HashMap();
		for (Iterator it = e.attributeIterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			map.put(a.getName(), a.getValue());
		}
		return map;
	}

	/**
	 * The XML element as a node of the document, with its children.
	 */
	public static Item toItem(DocumentContext doc, Element e) {
		HashMap map = readAttributes(e);
		if (e.getName().equals("text")) {
			map.put("text", e.getText());
		}
		// The cell form needs wrap="true" and exactly one child element. A missing or non-numeric
		// row, col, rowSpan or colSpan throws NumberFormatException.
		if (e.getName().equals("cell") && "true".equals(map.get("wrap")) && e.elements().size() == 1) {
			Cell2 cell = new Cell2(doc);
			cell.setInnerElement((DocElement) toItem(doc, (Element) e.elements().get(0)));
			cell.row = Integer.parseInt((String) map.get("row")) - 1;
			cell.col = Integer.parseInt((String) map.get("col")) - 1;
			cell.rowSpan = Integer.parseInt((String) map.get("rowSpan"));
			cell.colSpan = Integer.parseInt((String) map.get("colSpan"));
			return cell;
		}
		// Children are added after the node is constructed, so a constructor sees only the
		// attribute map and never the child elements.
		Item item = create(doc, e.getName(), map);
		for (Iterator it = e.elementIterator(); it.hasNext();) {
			item.children.add(toItem(doc, (Element) it.next()));
		}
		return item;
	}

	/**
	 * The node as XML text.
	 */
	public static String toText(DocItem item) {
		return toElement(item).asXML();
	}

	/**
	 * The document as XML text.
	 */
	public static String toText(DocumentContext doc) {
		return toXml(doc).getRootElement().asXML();
	}

	public static DocumentContext parseFile(String path) throws IOException, DocumentException {
		InputStream in = new java.io.FileInputStream(path);
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a document in XML or in the zip form.
	 */
	public static DocumentContext parse(InputStream in) throws IOException, DocumentException {
		BufferedInputStream bis = new BufferedInputStream(in);
		// Two bytes are peeked and the stream is reset. A zip file begins with "PK", and anything
		// else is parsed as XML from the start.
		bis.mark(4);
		int b0 = bis.read(), b1 = bis.read();
		bis.reset();
		if (b0 == 'P' && b1 == 'K') {
			return readXdoc(new ZipInputStream(bis));
		}
		return fromXml(XmlUtil.createSAXReader().read(bis).getRootElement());
	}

	/**
	 * Reads the document from the zip entry xdoc.xml, or from the first entry ending in .xdoc.
	 */
	public static DocumentContext readXdoc(ZipInputStream zis) throws IOException, DocumentException {
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String name = entry.getName();
			// The entries are scanned in order, and the first one named xdoc.xml (also inside a
			// folder) or ending in .xdoc is read; every later entry is ignored.
			if (name.equals(ZIP_ENTRY) || name.endsWith("/" + ZIP_ENTRY) || name.endsWith(".xdoc")) {
				SAXReader reader = XmlUtil.createSAXReader();
				// close is made to do nothing, so a parser that closes its input leaves the zip
				// stream open for the caller.
				return fromXml(reader.read(new java.io.FilterInputStream(zis) {
					public void close() {
					}
				}).getRootElement());
			}
		}
		throw new IOException("No " + ZIP_ENTRY + " in the package");
	}

	/**
	 * The document as the content of the zip entry that the caller has opened (xdoc.xml).
	 */
	public static void writeXdoc(DocumentContext doc, ZipOutputStream zos) throws IOException {
		// Writes into the entry the caller opened; the entry is neither closed nor is a new one
		// started.
		write(toXml(doc), zos);
	}

	public static void write(Document xml, OutputStream out) throws IOException {
		// The output is tab-indented with new lines and UTF-8 encoded. Only flush is called, so
		// the stream stays open for the caller.
		XMLWriter writer = new XMLWriter(out, new OutputFormat("\t", true, "UTF-8"));
		writer.write(xml);
		writer.flush();
	}

	/**
	 * Saves the document as an XML file.
	 */
	public static void save(DocumentContext doc, String path) throws IOException {
		// The plain XML form is written, not the zip form; the file is closed even when writing
		// fails.
		FileOutputStream out = new FileOutputStream(path);
		try {
			write(toXml(doc), out);
		} finally {
			out.close();
		}
	}
}
