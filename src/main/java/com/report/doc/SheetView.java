package com.report.doc;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The sheet view of a document: its table as a grid (ContainerNode over SheetGrid) under a
 * column header (TimelineStrip).
 */
public class SheetView extends JPanel {
	public final Application app;
	public final DocumentView documentView;
	public final SheetGrid table;
	public final ContainerNode grid;

	public SheetView(Application app, DocumentView documentView, Group group) {
		super(new BorderLayout());
		this.app = app;
		this.documentView = documentView;
		table = new SheetGrid(app, group);
		grid = new ContainerNode(this);
		grid.setComponentPopupMenu(new DocContextMenu(app));
		JScrollPane scroll = new JScrollPane(grid);
		scroll.setColumnHeaderView(new TimelineStrip(this));
		add(scroll, BorderLayout.CENTER);
	}

	public DocumentContext getContext() {
		return table.getContext();
	}

	public void refresh() {
		grid.revalidate();
		repaint();
	}
}
