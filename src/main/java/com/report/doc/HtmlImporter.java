/*
 * Converts an HTML stream into a new DocumentContext whose primary layers hold paragraphs. parse
 * cleans the markup and builds a DOM from it, then readChildren and readElement walk the body
 * depth first, passing down a Block that derive builds up with inline styling. The field current
 * is the open paragraph: paragraph creates it on first need, and br, table and every block tag set
 * it to null so the next content starts a fresh one. pre marks text inside a pre element so
 * addText keeps its spacing, and readTable saves and restores current around each cell so cell
 * text lands in the cell's own paragraphs.
 */
package com.report.doc;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;

/**
 * Reads HTML into a DocumentContext: block tags become paragraphs, inline tags styled blocks,
 * tables groups of cells and img tags image elements. The markup is cleaned by htmlcleaner and
 * walked as a DOM built by TagNodeDomSerializer.
 */
public class HtmlImporter {
	/**
	 * Tags that close the open paragraph before and after their content.
	 */
	private static final Set BLOCK_TAGS = new HashSet(java.util.Arrays.asList(new String[] { "p", "div", "h1", "h2",
			"h3", "h4", "h5", "h6", "li", "pre", "blockquote", "ul", "ol", "dl", "dt", "dd", "center", "section",
			"article", "header", "footer", "address", "hr" }));
	/**
	 * Elements dropped together with everything inside them.
	 */
	private static final Set SKIP_TAGS = new HashSet(java.util.Arrays.asList(new String[] { "head", "script",
			"style", "title", "meta", "link", "noscript" }));

	private final DocumentContext context;
	private DocParagraph current;
	private boolean pre;

	private HtmlImporter(DocumentContext context) {
		this.context = context;
	}

	public static DocumentContext parse(Reader reader) throws Exception {
		CleanerProperties props = new CleanerProperties();
		TagNode root = new HtmlCleaner(props).clean(reader);
		Document dom = new TagNodeDomSerializer(props).createDOM(root);
		DocumentContext context = new DocumentContext();
		NodeList titles = dom.getElementsByTagName("title");
		// The first title element, trimmed, becomes the document's title attribute; a blank title
		// is not stored.
		if (titles.getLength() > 0 && titles.item(0).getTextContent().trim().length() > 0)
			context.attributes.put("title", titles.item(0).getTextContent().trim());
		NodeList bodies = dom.getElementsByTagName("body");
		// When no body element is found, the whole document element is read instead.
		Node body = bodies.getLength() > 0 ? bodies.item(0) : dom.getDocumentElement();
		new HtmlImporter(context).readChildren(body, context.primaryLayers, new Block(context));
		return context;
	}

	private void readChildren(Node parent, List target, Block style) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text and CDATA become styled runs; comments and other node kinds are ignored.
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				addText(n.getNodeValue(), target, style);
			else if (n.getNodeType() == Node.ELEMENT_NODE)
				readElement((Element) n, target, style);
		}
	}

	private void readElement(Element e, List target, Block style) {
		String tag = e.getTagName().toLowerCase();
		if (SKIP_TAGS.contains(tag))
			return;
		if (tag.equals("br")) {
			// A paragraph is made to exist before it is closed, so two br in a row leave an empty
			// paragraph between them.
			paragraph(target);
			current = null;
		} else if (tag.equals("img")) {
			ImageElement img = new ImageElement(context);
			img.src = e.getAttribute("src");
			img.width = NumberUtil.parseInt(e.getAttribute("width"));
			img.height = NumberUtil.parseInt(e.getAttribute("height"));
			paragraph(target).children.add(img);
		} else if (tag.equals("table")) {
			// Closing the paragraph before and after puts the table alone in its own paragraph,
			// and text after it starts another.
			current = null;
			paragraph(target).children.add(readTable(e, style));
			current = null;
		} else if (BLOCK_TAGS.contains(tag)) {
			current = null;
			boolean oldPre = pre;
			// Once set, pre stays on for all nested content and is restored afterwards, so only
			// text inside a pre element keeps its spacing.
			pre = pre || tag.equals("pre");
			Block inner = derive(style, e, tag);
			// Matches h1 to h6: for "h3", charAt(1) - '0' gives heading level 3. The paragraph is
			// created here, so even an empty heading leaves one.
			if (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1))) {
				paragraph(target).headingLevel = tag.charAt(1) - '0';
				inner.bold = true;
			} else if (tag.equals("li")) {
				paragraph(target).prefix = "\u25CF";
			}
			// DOM getAttribute returns an empty string for a missing attribute, so without align
			// the paragraph's alignment is left alone; a center tag overrides any align attribute.
			String align = e.getAttribute("align");
			if (tag.equals("center"))
				align = "center";
			if (align.length() > 0)
				paragraph(target).align = align.toLowerCase();
			readChildren(e, target, inner);
			pre = oldPre;
			// Closing again after the children makes text that follows the block start a new
			// paragraph.
			current = null;
		} else {
			// Any other tag, such as span, b, a or font, only styles its children, which stay in
			// the open paragraph.
			readChildren(e, target, derive(style, e, tag));
		}
	}

	/** The style of an inline tag's text, on top of its parent's. */
	private Block derive(Block parent, Element e, String tag) {
		Block b = new Block(context);
		// Bold, italic and strike accumulate from ancestors; underline becomes 1 under u or ins
		// and is otherwise inherited.
		b.bold = parent.bold || tag.equals("b") || tag.equals("strong") || tag.equals("th");
		b.italic = parent.italic || tag.equals("i") || tag.equals("em");
		b.underline = tag.equals("u") || tag.equals("ins") ? 1 : parent.underline;
		b.strike = parent.strike || tag.equals("s") || tag.equals("strike") || tag.equals("del");
		b.color = parent.color;
		b.fontName = parent.fontName;
		b.fontSize = parent.fontSize;
		b.link = parent.link;
		// e is read only for a and font tags, which is why addText can pass null with an empty
		// tag.
		if (tag.equals("a") && e.getAttribute("href").length() > 0)
			b.link = e.getAttribute("href");
		if (tag.equals("font")) {
			if (e.getAttribute("color").length() > 0)
				b.color = ColorUtil.parseColor(e.getAttribute("color"), parent.color);
			if (e.getAttribute("face").length() > 0)
				b.fontName = e.getAttribute("face");
		}
		return b;
	}

	private void addText(String text, List target, Block style) {
		if (!pre) {
			// Outside pre, runs of whitespace and no-break spaces collapse to one space, and at
			// the start of a paragraph the leading space is dropped: "\n  Hello   world" becomes
			// "Hello world". Whitespace between blocks, where no paragraph is open, thus ends
			// empty and adds nothing.
			text = text.replaceAll("[\\s\u00a0]+", " ");
			if (current == null)
				text = text.replaceAll("^ ", "");
		}
		if (text.length() == 0)
			return;
		// Each run gets its own copy of the style, with the text set on it.
		Block b = derive(style, null, "");
		b.text = text;
		paragraph(target).children.add(b);
	}

	private DocParagraph paragraph(List target) {
		if (current == null) {
			current = new DocParagraph(context);
			target.add(current);
		}
		return current;
	}

	private Group readTable(Element table, Block style) {
		Group g = new Group(context);
		List rows = new ArrayList();
		// Rows come from the table itself and from its thead, tbody and tfoot sections, not from
		// nested tables.
		collectRows(table, rows);
		// Grid positions, as "row,col" strings, already covered by an earlier cell's rowspan or
		// colspan.
		Set taken = new HashSet();
		int cols = 0;
		for (int r = 0; r < rows.size(); r++) {
			int c = 0;
			for (Node n = ((Node) rows.get(r)).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element td = (Element) n;
				String tag = td.getTagName().toLowerCase();
				if (!tag.equals("td") && !tag.equals("th"))
					continue;
				// Skips columns claimed from above: if row 0 has a rowspan=2 cell at column 0, row
				// 1's first cell lands at column 1.
				while (taken.contains(r + "," + c))
					c++;
				Cell2 cell = new Cell2(context);
				if (NumberUtil.parseInt(table.getAttribute("border")) > 0)
					cell.border = "1111";
				cell.row = r;
				cell.col = c;
				// Spans below 1 count as 1.
				cell.rowSpan = Math.max(1, NumberUtil.parseInt(td.getAttribute("rowspan")));
				cell.colSpan = Math.max(1, NumberUtil.parseInt(td.getAttribute("colspan")));
				for (int i = 0; i < cell.rowSpan; i++)
					for (int j = 0; j < cell.colSpan; j++)
						taken.add((r + i) + "," + (c + j));
				// The cell's content needs paragraphs of its own, so the outer open paragraph is
				// set aside and restored afterwards.
				DocParagraph outer = current;
				current = null;
				readChildren(td, cell.children, derive(style, td, tag));
				current = outer;
				g.children.add(cell);
				c += cell.colSpan;
				// cols ends as the widest row's column count, spans included.
				cols = Math.max(cols, c);
			}
		}
		// Every column is 96 wide and every row 24 high: 3 columns by 2 rows give "96,96,96",
		// "24,24", width 288 and height 48.
		g.colWidths = repeat(96, cols);
		g.rowHeights = repeat(24, rows.size());
		g.width = cols * 96;
		g.height = rows.size() * 24;
		return g;
	}

	private static void collectRows(Node parent, List rows) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			String tag = ((Element) n).getTagName().toLowerCase();
			if (tag.equals("tr"))
				rows.add(n);
			else if (tag.equals("thead") || tag.equals("tbody") || tag.equals("tfoot"))
				collectRows(n, rows);
		}
	}

	/**
	 * Joins count copies with commas; a count of 0 gives an empty string.
	 */
	private static String repeat(int value, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
			sb.append(i > 0 ? "," : "").append(value);
		return sb.toString();
	}
}
