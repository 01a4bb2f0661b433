package com.report.doc;

import com.hg.swing.LinkArea;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The page renderer that writers use: besides the links it keeps, for the page painted last, the
 * tooltips, the signature areas (bookmarks) and the form fields (widgets), all in page
 * coordinates. Links of every layer go to links.
 */
public class DocExporter extends PageRenderer {
	public ArrayList tips = new ArrayList();
	public ArrayList bookmarks = new ArrayList();
	public ArrayList widgets = new ArrayList();

	public DocExporter(DocumentContext context) {
		this(context, false);
	}

	public DocExporter(DocumentContext context, boolean singleStream) {
		super(context, singleStream);
		topLinks = links;
		bottomLinks = links;
	}

	/**
	 * Lays the document out once, so that its page count and headings are known.
	 */
	public static void prepare(DocumentContext context) {
		new DocExporter(context);
	}

	public Dimension pageSize(int pageIndex) {
		PageSize layout = context.getLayout();
		return new Dimension(layout.getWidth(), layout.getHeight());
	}

	protected void startRender() {
		tips.clear();
		bookmarks.clear();
		widgets.clear();
	}

	public void addTip(Graphics2D g, String tip, Rectangle2D area) {
		tips.add(new LinkArea(tip, g.getTransform().createTransformedShape(area)));
	}

	public void addWidget(Graphics2D g, ColumnFormat field, Rectangle2D area) {
		widgets.add(new ColumnTable(field, g.getTransform().createTransformedShape(area).getBounds()));
	}
}
