package com.report.doc;

import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A positioned box: geometry, frame and fill, holding paragraphs and other elements.
 */
public class DocElement extends Item {
	public int x, y, width, height;
	/** shift of the content inside the box */
	public int offsetX, offsetY;
	/** cell position (from 0) and span inside a table; its attributes count from 1 */
	public int row, col, rowSpan, colSpan;
	public double margin;
	/** "", "autosize", "autowidth" or "autoheight" */
	public String sizeMode;
	public String layoutMode;
	/** flow layout of the children, see LayoutSpec; empty for free positions */
	public String layoutSpec;
	public int spacingBefore, spacingAfter;
	/** one flag a side: left, top, right, bottom, e.g. "1111" */
	public String border;
	public Color borderColor;
	public double borderWidth;
	/** dash pattern of the frame, "0" for solid */
	public String borderStyle;
	/** corner radius */
	public int radius;
	public Color background;
	/** second fill color of a gradient */
	public Color gradientColor;
	public String align, verticalAlign;
	public String format;
	public int padding;
	public String formula;
	public int rotation;
	/** false hides the element */
	public boolean visible;
	public String link, target;
	public StyleSet style;
	/** the document this element was taken from */
	public DocumentContext parent;
	/** the element's own text, such as a barcode's value or a line's label */
	public String text;
	/** fill pattern or gradient number; "" or "0" is a plain fill */
	public String fillStyle;
	/** picture behind the content */
	public String imagePath;
	/** freehand drawing over the box, as path data */
	public String drawData;
	/** HTML shown in place of the content */
	public String externalHtml;
	/** "v" for vertical text */
	public String textDirection;
	/** the page the element is placed on, from 0 */
	public int page;
	/** the designer's editor of the element while it is open */
	public transient Object editWidget;
	/** space between the frame and the content */
	public double inset;
	/** not to be edited in the designer */
	public boolean locked;

	public DocElement(DocumentContext context) {
		super(context);
	}

	public DocElement(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		type = "rect";
		sizeMode = "";
		layoutMode = "";
		layoutSpec = "";
		border = "";
		borderStyle = "0";
		align = "left";
		verticalAlign = "top";
		format = "";
		formula = "";
		link = "";
		target = "";
		width = 100;
		height = 100;
		borderWidth = 1;
		rowSpan = 1;
		colSpan = 1;
		visible = true;
		parent = context;
		text = "";
		fillStyle = "";
		imagePath = "";
		drawData = "";
		externalHtml = "";
		textDirection = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		x = MapUtil.getInt(map, "left", x);
		y = MapUtil.getInt(map, "top", y);
		width = MapUtil.getInt(map, "width", width);
		height = MapUtil.getInt(map, "height", height);
		row = MapUtil.getInt(map, "row", row + 1) - 1;
		col = MapUtil.getInt(map, "col", col + 1) - 1;
		rowSpan = MapUtil.getInt(map, "rowSpan", rowSpan);
		colSpan = MapUtil.getInt(map, "colSpan", colSpan);
		sizeMode = MapUtil.getString(map, "sizeType", sizeMode);
		layoutMode = MapUtil.getString(map, "layoutMode", layoutMode);
		layoutSpec = MapUtil.getString(map, "layoutFlow", layoutSpec);
		spacingBefore = MapUtil.getInt(map, "spacingBefore", spacingBefore);
		spacingAfter = MapUtil.getInt(map, "spacingAfter", spacingAfter);
		border = MapUtil.getString(map, "line", border);
		borderColor = readColor(map, "color", borderColor);
		borderWidth = com.hg.util.NumberUtil.parseDouble(map.get("strokeWidth"), borderWidth);
		borderStyle = MapUtil.getString(map, "strokeStyle", borderStyle);
		radius = MapUtil.getInt(map, "arc", radius);
		background = readColor(map, "fillColor", background);
		gradientColor = readColor(map, "fillColor2", gradientColor);
		align = MapUtil.getString(map, "align", align);
		verticalAlign = MapUtil.getString(map, "valign", verticalAlign);
		format = MapUtil.getString(map, "format", format);
		padding = MapUtil.getInt(map, "padding", padding);
		formula = MapUtil.getString(map, "formula", formula);
		rotation = MapUtil.getInt(map, "rotate", rotation);
		visible = MapUtil.getBoolean(map, "visible", visible);
		link = MapUtil.getString(map, "href", link);
		target = MapUtil.getString(map, "target", target);
		text = MapUtil.getString(map, "text", text);
		fillStyle = MapUtil.getString(map, "fillStyle", fillStyle);
		imagePath = MapUtil.getString(map, "fillImg", imagePath);
		drawData = MapUtil.getString(map, "drawData", drawData);
		externalHtml = MapUtil.getString(map, "html", externalHtml);
		textDirection = MapUtil.getString(map, "textDirection", textDirection);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("left", String.valueOf(x));
		map.put("top", String.valueOf(y));
		map.put("width", String.valueOf(width));
		map.put("height", String.valueOf(height));
		if (row > 0 || col > 0 || rowSpan > 1 || colSpan > 1) {
			map.put("row", String.valueOf(row + 1));
			map.put("col", String.valueOf(col + 1));
			map.put("rowSpan", String.valueOf(rowSpan));
			map.put("colSpan", String.valueOf(colSpan));
		}
		map.put("sizeType", sizeMode);
		map.put("layoutMode", layoutMode);
		map.put("layoutFlow", layoutSpec);
		map.put("spacingBefore", String.valueOf(spacingBefore));
		map.put("spacingAfter", String.valueOf(spacingAfter));
		map.put("line", border);
		map.put("color", writeColor(borderColor));
		map.put("strokeWidth", borderWidth == (int) borderWidth ? String.valueOf((int) borderWidth) : String.valueOf(borderWidth));
		map.put("strokeStyle", borderStyle);
		map.put("arc", String.valueOf(radius));
		map.put("fillColor", writeColor(background));
		map.put("fillColor2", writeColor(gradientColor));
		map.put("align", align);
		map.put("valign", verticalAlign);
		map.put("format", format);
		map.put("padding", String.valueOf(padding));
		map.put("formula", formula == null ? "" : formula);
		map.put("rotate", String.valueOf(rotation));
		map.put("visible", String.valueOf(visible));
		map.put("href", link);
		map.put("target", target);
		map.put("text", text);
		map.put("fillStyle", fillStyle);
		map.put("fillImg", imagePath);
		map.put("drawData", drawData);
		map.put("html", externalHtml);
		map.put("textDirection", textDirection);
		map.putAll(extraParams);
		return map;
	}

	/**
	 * An empty value is no color.
	 */
	static Color readColor(HashMap map, String key, Color defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		String s = MapUtil.getString(map, key, "");
		return s.length() == 0 ? null : ColorUtil.parseColor(s, null);
	}

	static String writeColor(Color c) {
		return c == null ? "" : ColorUtil.toHex(c);
	}

	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * The outline of the box at the origin.
	 */
	public Shape getShape() {
		return new Rectangle(0, 0, width, height);
	}

	/**
	 * Sizes the box to its element children and the lines of its text where sizeMode asks for it;
	 * a box whose width follows its content lays the text out unwrapped.
	 */
	public void measure() {
		if (sizeMode == null || !sizeMode.startsWith("auto")) {
			return;
		}
		int w = 0, h = 0;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				DocElement e = (DocElement) children.get(i);
				w = Math.max(w, e.x + e.width);
				h = Math.max(h, e.y + e.height);
			}
		}
		if (hasBlocks(this)) {
			if (!sizeMode.equals("autoheight")) {
				width = Short.MAX_VALUE;
			}
			lines = null;
			ArrayList l = getLines();
			for (int i = 0; i < l.size(); i++) {
				LineLayout line = (LineLayout) l.get(i);
				w = Math.max(w, line.indent + line.naturalWidth);
				h = Math.max(h, line.position + line.lineHeight);
			}
			lines = null;
		}
		if (!sizeMode.equals("autoheight")) {
			width = w + padding * 2;
		}
		if (!sizeMode.equals("autowidth")) {
			height = h + padding * 2;
		}
	}

	/**
	 * Lays out the element children first, places them by layoutSpec if one is set, then sizes
	 * the box.
	 */
	public void layout() {
		lines = null;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				((DocElement) children.get(i)).layout();
			}
		}
		if (layoutSpec != null && layoutSpec.length() > 0) {
			java.util.ArrayList elements = new java.util.ArrayList();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i) instanceof DocElement) {
					elements.add(children.get(i));
				}
			}
			new LayoutSpec(layoutSpec).layout(elements, width, height);
		}
		measure();
	}

	public void invalidate() {
		lines = null;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				((DocElement) children.get(i)).invalidate();
			}
		}
		measure();
	}

	/**
	 * The shape (fill and frame) with the content between: lines, then element children.
	 */
	public void paint(Graphics2D g) {
		if (background != null) {
			g.setColor(background);
			g.fill(getShape());
		}
		paintContent(g);
		paintFrame(g);
		if (link != null && link.length() > 0 && context.owner != null) {
			context.owner.addLink(g, link, getShape());
		}
	}

	/** The fill and the frame sides set in border, without the content. */
	public void paintShape(Graphics2D g) {
		if (background != null) {
			g.setColor(background);
			g.fill(getShape());
		}
		paintFrame(g);
	}

	/** The lines of the paragraphs inside the padding, then the element children at their positions. */
	public void paintContent(Graphics2D g) {
		paintLines(g);
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				DocElement e = (DocElement) children.get(i);
				Graphics2D g2 = (Graphics2D) g.create();
				g2.translate(e.x + offsetX, e.y + offsetY);
				e.paint(g2);
				g2.dispose();
			}
		}
	}

	private void paintFrame(Graphics2D g) {
		if (border != null && border.indexOf('1') >= 0) {
			g.setColor(borderColor == null ? Color.black : borderColor);
			int r = width - 1, b = height - 1;
			int[][] sides = { { 0, 0, 0, b }, { 0, 0, r, 0 }, { r, 0, r, b }, { 0, b, r, b } };
			for (int i = 0; i < sides.length && i < border.length(); i++) {
				if (border.charAt(i) == '1') {
					g.drawLine(sides[i][0], sides[i][1], sides[i][2], sides[i][3]);
				}
			}
		}
	}

	protected void setSrc(String value) {
		setAttribute("src", value);
	}

	/**
	 * Gives an element that carries an id a new one.
	 */
	public void resetId() {
		if (extraParams.containsKey("id")) {
			extraParams.put("id", com.hg.util.TextUtils.generateCompactUuid());
		}
	}

	/**
	 * Reads the element's own attributes again, so values derived from them are recomputed.
	 */
	public void reloadValues() {
		loadFrom(toMap());
	}

	/**
	 * A plain box with the attributes and children of a bound element, no longer bound to data.
	 */
	public DocElement unbind(DocElement element) {
		HashMap map = element.toMap();
		DocElement box = new DocElement(element.context, map);
		box.children.addAll(element.children);
		return box;
	}

	/**
	 * The paragraphs that flow in the box.
	 */
	public java.util.ArrayList getBlocks() {
		java.util.ArrayList list = new java.util.ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocParagraph) {
				list.add(children.get(i));
			}
		}
		return list;
	}

	/**
	 * The elements placed freely in the box.
	 */
	public java.util.ArrayList getFloats() {
		java.util.ArrayList list = new java.util.ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				list.add(children.get(i));
			}
		}
		return list;
	}

	public void addFloat(DocElement element) {
		children.add(element);
	}

	/**
	 * No text and no element inside (a missing element too).
	 */
	public static boolean isEmptyItem(DocElement element) {
		if (element == null) {
			return true;
		}
		for (int i = 0; i < element.children.size(); i++) {
			Object child = element.children.get(i);
			if (!(child instanceof DocParagraph) || child.toString().trim().length() > 0) {
				return false;
			}
		}
		return element.text.length() == 0;
	}

	/**
	 * Drawn as a picture rather than written as a box of text: pictures, shapes, charts, codes.
	 */
	public static boolean rendersAsImage(DocElement element) {
		return element.getClass() != DocElement.class && !(element instanceof Group) && !(element instanceof Cell2)
				&& !(element instanceof ColumnFormat);
	}

	/** Has a visible frame on some side. */
	public static boolean isFramed(DocElement element) {
		return element.borderColor != null && element.borderWidth > 0 && element.border.indexOf('1') >= 0;
	}

	/**
	 * Clips painting to the box's shape; gives the clip before, for endPaint.
	 */
	public Shape applyClip(Graphics2D g) {
		Shape old = g.getClip();
		g.clip(getShape());
		return old;
	}

	public void endPaint(Graphics2D g, Shape clip) {
		g.setClip(clip);
	}

	/** Clears the content: the text and the elements inside. */
	public void apply() {
		children.clear();
		text = "";
		invalidate();
	}

	/** The text ends in a number, so that a series can continue it (A07, A08, ...). */
	public static boolean isNumbered(DocElement element) {
		String s = element == null ? "" : element.toString().trim();
		return s.length() > 0 && Character.isDigit(s.charAt(s.length() - 1));
	}

	public static boolean hasBlocks(DocElement element) {
		return element.getBlocks().size() > 0;
	}

	/**
	 * Tidies what a reader built: in every paragraph below, neighbouring runs that look the same
	 * become one run.
	 */
	public static void finish(Item item) {
		java.util.ArrayList items = item.children;
		for (int i = items.size() - 1; i > 0; i--) {
			if (item instanceof DocParagraph && items.get(i) instanceof Block && items.get(i - 1) instanceof Block
					&& ((Block) items.get(i - 1)).canJoin((Block) items.get(i))) {
				((Block) items.get(i - 1)).text += ((Block) items.remove(i)).text;
			}
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof Item) {
				finish((Item) items.get(i));
			}
		}
	}

	/**
	 * Replaces the content with one paragraph holding the text, in the style of the first text
	 * run if there was one.
	 */
	public static void setText(DocElement element, String text) {
		Block style = null;
		for (int i = 0; i < element.children.size() && style == null; i++) {
			if (element.children.get(i) instanceof DocParagraph) {
				DocParagraph p = (DocParagraph) element.children.get(i);
				for (int j = 0; j < p.children.size() && style == null; j++) {
					if (p.children.get(j) instanceof Block) {
						style = (Block) p.children.get(j);
					}
				}
			}
		}
		DocParagraph para = new DocParagraph(element.context);
		Block run = style != null ? new Block(style, text) : new Block(element.context);
		run.text = text;
		para.children.add(run);
		element.children.clear();
		element.children.add(para);
		element.invalidate();
	}

	/** The laid-out lines of the paragraphs; null until getLines lays them out. */
	public ArrayList lines;

	/**
	 * The lines of the paragraphs inside the box, laid out in its width less the padding; a page
	 * holds the lines given to it.
	 */
	public ArrayList getLines() {
		if (lines == null) {
			lines = new ArrayList();
			int y = 0;
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i) instanceof DocParagraph) {
					ArrayList l = PageRenderer.layoutParagraph((DocParagraph) children.get(i), width - padding * 2);
					for (int j = 0; j < l.size(); j++) {
						LineLayout line = (LineLayout) l.get(j);
						line.position = y;
						y += line.lineHeight;
						lines.add(line);
					}
					y += ((DocParagraph) children.get(i)).spacing;
				}
			}
		}
		return lines;
	}

	/**
	 * Paints the lines inside the padding, placed by verticalAlign.
	 */
	protected void paintLines(Graphics2D g) {
		ArrayList l = getLines();
		if (l.size() == 0) {
			return;
		}
		LineLayout last = (LineLayout) l.get(l.size() - 1);
		int free = height - padding * 2 - last.position - last.lineHeight;
		int top = padding + ("center".equals(verticalAlign) ? free / 2 : "bottom".equals(verticalAlign) ? free : 0);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(padding, top);
		for (int i = 0; i < l.size(); i++) {
			((LineLayout) l.get(i)).paint(g2, 0);
		}
		g2.dispose();
	}

	/** The children that are elements rather than paragraphs. */
	public ArrayList getFloatingElements() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				list.add(children.get(i));
			}
		}
		return list;
	}

	/** The size the element takes in a line. */
	public Point getSize() {
		return new Point(width, height);
	}

	/**
	 * The element painted on a transparent image of its size at the document's scale.
	 */
	public static BufferedImage renderImage(DocElement element) {
		return renderImage(element, element.context.scaleUp(element.width), element.context.scaleUp(element.height));
	}

	/**
	 * The element painted on a transparent image of the given size, scaled to fill it.
	 */
	public static BufferedImage renderImage(DocElement element, int width, int height) {
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		GraphicsUtil.setHighQualityRenderingHints(g);
		g.scale((double) width / Math.max(element.width, 1), (double) height / Math.max(element.height, 1));
		element.paint(g);
		g.dispose();
		return img;
	}
}
