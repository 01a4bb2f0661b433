package com.report.doc;

import com.hg.swing.LinkArea;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays a document out in pages and paints them. The body's paragraphs are broken into lines
 * (LineLayout) that fill the print area of each page; the shapes of the body are placed on the
 * page their top falls on, and the back and front layers are painted on every page. Layout is
 * in document units; pages are painted at the document's scale.
 */
public class PageRenderer implements Printable {
	public DocumentContext context;
	/** The page boxes: each holds its lines and the floating elements placed on it. */
	public ArrayList pages = new ArrayList();
	/** Links met while painting the last page: body, front layer and back layer. */
	public List<LinkArea> links = new ArrayList<LinkArea>();
	public List<LinkArea> topLinks = new ArrayList<LinkArea>();
	public List<LinkArea> bottomLinks = new ArrayList<LinkArea>();
	private List<LinkArea> currentLinks = links;

	public PageRenderer(DocumentContext context) {
		this(context, false);
	}

	/**
	 * The renderer becomes the document's owner, which painted links and fields are reported to.
	 *
	 * @param singleStream the output takes one page only (a single image or drawing)
	 */
	public PageRenderer(DocumentContext context, boolean singleStream) {
		this.context = context;
		context.owner = this;
		paginate();
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Breaks the body into pages and sets the document's page count.
	 */
	protected void paginate() {
		pages.clear();
		DocumentContext ctx = context;
		ctx.headings = TreeNode.buildTree(ctx);
		Rectangle area = ctx.getLayout().getPrintArea();
		int width = area.width;
		int height = area.height;
		DocElement page = newPage();
		int y = 0;
		for (int i = 0; i < ctx.primaryLayers.size(); i++) {
			DocParagraph para = (DocParagraph) ctx.primaryLayers.get(i);
			if (para.pageBreak && page.lines.size() > 0) {
				page = newPage();
				y = 0;
			}
			ArrayList lines = layoutParagraph(para, width);
			for (int j = 0; j < lines.size(); j++) {
				LineLayout line = (LineLayout) lines.get(j);
				if (line.lineHeight > height && line.items.size() == 1 && line.items.get(0) instanceof Group) {
					lines.addAll(j + 1, splitTable(line, (Group) line.items.get(0), height - y, height));
					continue;
				}
				if (y + line.lineHeight > height && page.lines.size() > 0) {
					page = newPage();
					y = 0;
				}
				line.position = y;
				page.lines.add(line);
				y += line.lineHeight;
			}
			y += para.spacing;
		}
		// shapes of the body go to the page that their top falls on
		for (int i = 0; i < ctx.secondaryLayers.size(); i++) {
			Object o = ctx.secondaryLayers.get(i);
			if (o instanceof DocElement) {
				DocElement el = (DocElement) o;
				int n = area.height > 0 ? Math.max(el.y, 0) / area.height : 0;
				while (pages.size() <= n) {
					newPage();
				}
				((DocElement) pages.get(n)).children.add(el);
			}
		}
		ctx.pageCount = pages.size();
	}

	/**
	 * A table higher than a page goes on in slices of whole rows, the first one filling the room
	 * left on the page; each later slice starts with the table's header rows.
	 */
	private static ArrayList splitTable(LineLayout line, final Group table, int room, int height) {
		String[] list = table.rowHeights.split(",");
		int[] rows = new int[list.length];
		int header = 0;
		for (int i = 0; i < rows.length; i++) {
			rows[i] = Integer.parseInt(list[i].trim());
			header += i < table.headerRows ? rows[i] : 0;
		}
		ArrayList slices = new ArrayList();
		int start = 0, top = 0;
		while (start < rows.length) {
			final int head = start > 0 ? header : 0;
			int end = start, size = head;
			while (end < rows.length && (size + rows[end] <= room || end == start && room == height)) {
				size += rows[end++];
			}
			if (end > start) {
				final int from = top, body = size - head;
				DocElement slice = new DocElement(table.context) {
					public void paint(Graphics2D g) {
						paintRows(g, table, 0, head, 0);
						paintRows(g, table, from, body, head);
					}
				};
				slice.width = table.width;
				slice.height = size;
				ArrayList items = new ArrayList();
				items.add(slice);
				LineLayout part = new LineLayout(line.owner, items, size, table.width);
				part.indent = line.indent;
				part.offset = line.offset;
				slices.add(part);
				top += body;
				start = end;
			}
			room = height;
		}
		return slices;
	}

	/**
	 * Paints the table's rows from top, size high, at y: its frame and the cells in that band.
	 */
	private static void paintRows(Graphics2D g, Group table, int top, int size, int y) {
		Graphics2D g2 = (Graphics2D) g.create(0, y, table.width + 1, size + 1);
		g2.translate(0, -top);
		table.paintShape(g2);
		for (int i = 0; i < table.children.size(); i++) {
			if (table.children.get(i) instanceof DocElement) {
				DocElement cell = (DocElement) table.children.get(i);
				if (cell.y < top + size && cell.y + cell.height > top) {
					Graphics2D g3 = (Graphics2D) g2.create();
					g3.translate(cell.x, cell.y);
					cell.paint(g3);
					g3.dispose();
				}
			}
		}
		g2.dispose();
	}

	private DocElement newPage() {
		DocElement page = new DocElement(context);
		page.parent = null;
		page.lines = new ArrayList();
		pages.add(page);
		return page;
	}

	/**
	 * Breaks a paragraph into lines no wider than width: at spaces, before and after wide
	 * characters, at line feeds, and inside a word only when it alone is wider than the line.
	 */
	public static ArrayList layoutParagraph(DocParagraph para, int width) {
		para.width = width;
		para.leftOffset = para.indent;
		int indent = para.indent;
		if (para.prefix.length() > 0) {
			// the list label stands before the first line, in the font of the first run
			para.labelFont = firstRun(para).getFont();
			indent += (int) Math.ceil(para.labelFont.getStringBounds(para.prefix + " ", TextMetrics.FRC).getWidth());
		}
		ArrayList lines = new ArrayList();
		ArrayList items = new ArrayList();
		double lineWidth = 0;
		int avail = width - indent;
		for (int i = 0; i < para.children.size(); i++) {
			Object o = para.children.get(i);
			if (o instanceof Block) {
				Block block = (Block) o;
				Font font = block.getFont();
				String text = block.getText();
				int start = 0;
				StringBuffer piece = new StringBuffer();
				while (start < text.length()) {
					int end = nextBreak(text, start);
					String word = text.substring(start, end);
					start = end;
					if (word.equals("\n")) {
						flushPiece(items, block, piece);
						lines.add(newLine(para, items, width, indent, lines.size() == 0, true));
						items = new ArrayList();
						lineWidth = 0;
						avail = width;
						continue;
					}
					double w = measure(font, block, word);
					// trailing spaces may hang over the edge
					double wTrim = measure(font, block, word.replaceAll(" +$", ""));
					if (lineWidth + wTrim > avail && (items.size() > 0 || piece.length() > 0)) {
						flushPiece(items, block, piece);
						lines.add(newLine(para, items, width, indent, lines.size() == 0, false));
						items = new ArrayList();
						lineWidth = 0;
						avail = width;
					}
					if (w > avail && word.length() > 1 && lineWidth == 0) {
						// a word wider than the line is cut at characters
						for (int k = 0; k < word.length(); k++) {
							String c = word.substring(k, k + 1);
							double cw = measure(font, block, c);
							if (lineWidth + cw > avail && piece.length() > 0) {
								flushPiece(items, block, piece);
								lines.add(newLine(para, items, width, indent, lines.size() == 0, false));
								items = new ArrayList();
								lineWidth = 0;
								avail = width;
							}
							piece.append(c);
							lineWidth += cw;
						}
						continue;
					}
					piece.append(word);
					lineWidth += w;
				}
				flushPiece(items, block, piece);
			} else if (o instanceof DocElement) {
				DocElement el = (DocElement) o;
				if (el instanceof Group) {
					// a table takes its size from its rows and columns
					((Group) el).prepare();
				}
				Point size = el.getSize();
				if (lineWidth + size.x > avail && items.size() > 0) {
					lines.add(newLine(para, items, width, indent, lines.size() == 0, false));
					items = new ArrayList();
					lineWidth = 0;
					avail = width;
				}
				items.add(el);
				lineWidth += size.x;
			}
		}
		lines.add(newLine(para, items, width, indent, lines.size() == 0, true));
		if (para.prefix.length() > 0 && lines.size() > 1) {
			// the list label stands on the first line only: the others belong to the paragraph
			// without it
			DocParagraph rest = new DocParagraph(para.context);
			rest.children = para.children;
			rest.headingLevel = para.headingLevel;
			rest.lineSpacing = para.lineSpacing;
			rest.width = width;
			for (int i = 1; i < lines.size(); i++) {
				((LineLayout) lines.get(i)).owner = rest;
			}
		}
		return lines;
	}

	/** The paragraph's first run, else a run in the default style. */
	private static Block firstRun(DocParagraph para) {
		return para.children.size() > 0 && para.children.get(0) instanceof Block ? (Block) para.children.get(0) : new Block(para.context);
	}

	/** The width of text in the run's font, as Block.getBounds measures it. */
	private static double measure(Font font, Block block, String text) {
		return text.length() == 0 ? 0 : font.getStringBounds(text, TextMetrics.FRC).getWidth() + block.charSpacing * text.length();
	}

	private static void flushPiece(ArrayList items, Block block, StringBuffer piece) {
		if (piece.length() > 0) {
			items.add(new Block(block, piece.toString()));
			piece.setLength(0);
		}
	}

	/**
	 * The end of the word at start: a run of letters with its trailing spaces, one wide
	 * character, or one line feed.
	 */
	private static int nextBreak(String text, int start) {
		char c = text.charAt(start);
		if (c == '\n' || Block.isWideChar(c)) {
			return start + 1;
		}
		int i = start;
		while (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '\n' && !Block.isWideChar(text.charAt(i))) {
			i++;
		}
		while (i < text.length() && text.charAt(i) == ' ') {
			i++;
		}
		return i;
	}

	private static LineLayout newLine(DocParagraph para, ArrayList items, int width, int indent, boolean first, boolean last) {
		int height = 0;
		for (int i = 0; i < items.size(); i++) {
			Object o = items.get(i);
			if (o instanceof Block) {
				height = Math.max(height, (int) Math.ceil(((Block) o).getBounds().getHeight()));
			} else {
				height = Math.max(height, ((DocElement) o).getSize().y);
			}
		}
		if (height == 0) {
			// an empty line is as high as the paragraph's first run, else as the default font
			height = (int) Math.ceil(firstRun(para).getBounds().getHeight());
		}
		LineLayout line = new LineLayout(para, items, height + para.lineSpacing, 0);
		line.measure();
		line.indent = first ? indent : 0;
		int free = width - line.indent - line.naturalWidth;
		String align = para.align == null ? "" : para.align;
		if (align.equals("center")) {
			line.offset = free / 2;
		} else if (align.equals("right")) {
			line.offset = free;
		} else if (align.equals("justify") && !last) {
			line.fit(width - line.indent, 0, align);
		}
		return line;
	}

	/**
	 * Paints a page: the back layer, the lines and floating elements of the body in the print
	 * area, then the front layer. The links met are collected in bottomLinks, links and topLinks.
	 */
	public void render(Graphics graphics, int pageIndex) {
		DocumentContext ctx = context;
		links.clear();
		topLinks.clear();
		bottomLinks.clear();
		startRender();
		ctx.pageNumber = ctx.getLayout().startPage + pageIndex;
		Graphics2D g = (Graphics2D) graphics.create();
		g.scale(ctx.scale, ctx.scale);
		PageSize layout = ctx.getLayout();
		currentLinks = bottomLinks;
		paintLayer(g, ctx.backLayer, layout);
		currentLinks = links;
		Rectangle area = layout.getPrintArea();
		Graphics2D body = (Graphics2D) g.create();
		body.translate(area.x, area.y);
		if (pageIndex < pages.size()) {
			DocElement page = (DocElement) pages.get(pageIndex);
			for (int i = 0; i < page.lines.size(); i++) {
				((LineLayout) page.lines.get(i)).paint(body, 0);
			}
			for (int i = 0; i < page.children.size(); i++) {
				DocElement el = (DocElement) page.children.get(i);
				int top = area.height > 0 ? el.y % area.height : el.y;
				Graphics2D eg = (Graphics2D) body.create(el.x, top, el.width + 1, el.height + 1);
				el.paint(eg);
				eg.dispose();
			}
		}
		body.dispose();
		currentLinks = topLinks;
		paintLayer(g, ctx.frontLayer, layout);
		currentLinks = links;
		g.dispose();
	}

	/** Called before a page is painted; exporters empty their per-page lists here. */
	protected void startRender() {
	}

	private void paintLayer(Graphics2D g, DocElement layer, PageSize layout) {
		if (layer != null && layer.children.size() > 0) {
			layer.x = 0;
			layer.y = 0;
			layer.width = layout.width;
			layer.height = layout.height;
			layer.paint(g);
		}
	}

	/**
	 * Paints a page for a printer job at the top left of its imageable area; without a page
	 * format, as render does.
	 */
	public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
		if (pageIndex >= pages.size()) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		if (format != null) {
			// a printer's page is in points, 72 an inch, where the document has 96 pixels
			g2.translate(format.getImageableX(), format.getImageableY());
			g2.scale(0.75 / context.scale, 0.75 / context.scale);
		}
		render(g2, pageIndex);
		g2.dispose();
		return PAGE_EXISTS;
	}

	/**
	 * Records a link over the given area of the page being painted; area is in the coordinates
	 * of g, and is kept in page coordinates.
	 */
	public void addLink(Graphics2D g, String target, Shape area) {
		currentLinks.add(new LinkArea(target, g.getTransform().createTransformedShape(area)));
	}

	/** Records the tooltip of an element or run; only exporters keep them. */
	public void addTip(Graphics2D g, String tip, Rectangle2D area) {
	}

	/** Records a form field painted on the page; only exporters keep them. */
	public void addWidget(Graphics2D g, ColumnFormat field, Rectangle2D area) {
	}

	// The designer's view: page metrics in pixels at the designer's zoom, and the paper.

	/** The page size that a designer view shows; its renderer paginates nothing. */
	public PageSize pageSize;
	private PageScale app;

	public PageRenderer(PageScale app, PageSize pageSize) {
		this.app = app;
		this.pageSize = pageSize;
	}

	public int getPageWidth() {
		return app.toPixels(pageSize.width);
	}

	public int getPageHeight() {
		return app.toPixels(pageSize.height);
	}

	/** The width of the print area, the page less its margins. */
	public int getFullWidth() {
		return app.toPixels(pageSize.width - pageSize.left - pageSize.right);
	}

	public int getFullHeight() {
		return app.toPixels(pageSize.height - pageSize.top - pageSize.bottom);
	}

	public int getMarginLeft() {
		return app.toPixels(pageSize.left);
	}

	public int getMarginTop() {
		return app.toPixels(pageSize.top);
	}

	/** A white sheet with a shadow, its top left corner at (x, y). */
	public void drawPaper(Graphics2D g, int x, int y) {
		g.setColor(java.awt.Color.GRAY);
		g.fillRect(x + 3, y + 3, getPageWidth(), getPageHeight());
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(x, y, getPageWidth(), getPageHeight());
	}

	/** Marks at the four corners of the print area of the page at (x, y). */
	public void paintFrame(Graphics2D g, int x, int y) {
		int l = x + getMarginLeft(), t = y + getMarginTop();
		int r = l + getFullWidth(), b = t + getFullHeight();
		int m = Math.min(Math.min(getMarginLeft(), getMarginTop()), 16);
		g.setColor(java.awt.Color.LIGHT_GRAY);
		g.drawLine(l - m, t, l, t);
		g.drawLine(l, t - m, l, t);
		g.drawLine(r, t, r + m, t);
		g.drawLine(r, t - m, r, t);
		g.drawLine(l - m, b, l, b);
		g.drawLine(l, b, l, b + m);
		g.drawLine(r, b, r + m, b);
		g.drawLine(r, b, r, b + m);
	}

	/** Dots on the designer's snap grid over the page at (x, y). */
	public void paintGrid(Graphics2D g, int x, int y) {
		int step = app.getGridSize();
		if (step <= 0) {
			return;
		}
		g.setColor(java.awt.Color.LIGHT_GRAY);
		for (int i = 0; i <= getPageWidth(); i += step) {
			for (int j = 0; j <= getPageHeight(); j += step) {
				g.drawLine(x + i, y + j, x + i, y + j);
			}
		}
	}
}
