package com.report.doc;

/**
 * A grid writer that hands each page on as a table: its size, the sizes of its rows and columns,
 * its merged ranges and its cells; write is called once a page's table is complete.
 */
public abstract class TableWriter extends GridLayoutExporter {
	public TableWriter(DocumentContext context) throws Exception {
		super(context);
	}

	protected abstract void write(int page);

	protected abstract void setSize(int rows, int cols);

	protected abstract void setRowValue(int index, int value);

	protected abstract void setColValue(int index, int value);

	protected abstract void clearRange(int row1, int col1, int row2, int col2);

	protected abstract void setCell(DocElement elem, int row, int col);

	protected void startGrid(int rowCount, int colCount) {
		setSize(rowCount, colCount);
	}

	protected void defineRow(int row, int height) {
		setRowValue(row, height);
	}

	protected void defineColumn(int col, int width) {
		setColValue(col, width);
	}

	/** The element last written: a merged range shows it in its first cell. */
	private DocElement lastCell;

	protected void mergeCells(int row, int col, int lastRow, int lastCol) {
		clearRange(row, col, lastRow, lastCol);
		setCell(lastCell, row, col);
	}

	protected void writeCell(DocElement element, int row, int col) {
		lastCell = element;
		setCell(element, row, col);
	}

	protected void endPage(int page) {
		write(page);
	}
}
