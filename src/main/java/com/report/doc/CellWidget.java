package com.report.doc;

/**
 * The widget of one cell of a grid, opened by the cell's name.
 */
public class CellWidget extends Widget {
	public final Cell2 cell;

	public CellWidget(Application app, Cell2 cell) {
		super(app, cell.unwrap());
		this.cell = cell;
	}
}
