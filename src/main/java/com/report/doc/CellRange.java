package com.report.doc;

/**
 * A block of cells of a grid: its top left cell and its size in rows and columns.
 */
public class CellRange implements Cloneable {
	public int row, col;
	/** rows (rowSpan) and columns (colSpan) covered; height and width are the same counts */
	public int rowSpan, colSpan;
	public int width, height;

	public CellRange(int row, int col, int rowSpan, int colSpan) {
		this.row = row;
		this.col = col;
		this.rowSpan = this.height = rowSpan;
		this.colSpan = this.width = colSpan;
	}

	public boolean contains(int r, int c) {
		return r >= row && r < row + rowSpan && c >= col && c < col + colSpan;
	}

	public boolean contains(CellIndex index) {
		return contains(index.row, index.col);
	}

	public CellIndex getTopLeft() {
		return new CellIndex(row, col);
	}

	public Object clone() {
		return new CellRange(row, col, rowSpan, colSpan);
	}
}
