package com.report.doc;

import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SheetGrid manages the geometry of a spreadsheet, the selection and editing
 * of spreadsheet cells, as well as the editing of spreadsheet columns and rows.
 * 
 */
public class SheetGrid {

	/**
	 * The column widths of the underlying spreadsheet.
	 */
	public int[] columnWidths = new int[0];

	/**
	 * The row heights of the underlying spreadsheet.
	 */
	public int[] rowHeights = new int[0];

	/**
	 * The spreadsheet's cells. Maps {@link CellIndex cell indices} to
	 * {@link DocElement cell contents}.
	 */
	public Map cells = new HashMap();

	private Group table;

	private Application host;

	/**
	 * The mode for selecting cell ranges.
	 */
	public int mode = MODE_RANGE;

	/**
	 * The cell selection mode of type "range". If this is referenced by
	 * {@link #mode},{@link #selection} stores the selected cell range.
	 */
	public static final int MODE_RANGE = 0;

	/**
	 * The cell selection mode of type "row". If this is referenced by
	 * {@link #mode},{@link #rowRange} stores the selected row(-s).
	 */
	public static final int MODE_ROW = 1;

	/**
	 * The cell selection mode of type "column". If this is referenced by
	 * {@link #mode},{@link #columnRange} stores the selected column(-s).
	 */
	public static final int MODE_COLUMN = 2;

	/**
	 * The cell selection mode of type "all". If this is referenced by
	 * {@link #mode}, all cells are considered selected.
	 */
	public static final int MODE_ALL = 3;

	private CellRange selection = new CellRange(0, 0, 1, 1);

	private Point rowRange = new Point(0, 0);

	private Point columnRange = new Point(0, 0);

	/**
	 * The default column width for new spreadsheet columns.
	 */
	public static int defaultColumnWidth = 96;

	/**
	 * The default row height for new spreadsheet rows.
	 */
	public static int defaultRowHeight = 24;

	/**
	 * The spreadsheet cell merge ranges, keyed by the index of the upper left
	 * cell of each range.
	 */
	protected Map mergedSpans = new HashMap();

	private SheetPanel editor;

	/**
	 * Creates a new <code>SheetGrid</code> for the specified {@link Group
	 * spreadsheet table group}.
	 * 
	 * @param host
	 *            the application instance
	 * @param table
	 *            the spreadsheet table
	 */
	public SheetGrid(Application host, Group table) {
		this.host = host;
		this.table = table;

		// load the row heights and column widths from the table
		String[] strValues = table.rowHeights.split(",");
		String[] widthValues = table.colWidths.split(",");
		rowHeights = new int[strValues.length];
		columnWidths = new int[widthValues.length];
		int i;
		// Entries that do not parse fall back to the defaults. An empty string still splits into
		// one entry, giving one row or column of default size.
		for (i = 0; i < rowHeights.length; i++)
			rowHeights[i] = NumberUtil.parseInt((Object) strValues[i],
					defaultRowHeight);
		for (i = 0; i < columnWidths.length; i++)
			columnWidths[i] = NumberUtil.parseInt((Object) widthValues[i],
					defaultColumnWidth);

		// load the cell contents and merged spans from the table
		for (i = 0; i < table.children.size(); i++) {
			// For each child, the cell's content, not the cell itself, is stored under its
			// position.
			if (!(table.children.get(i) instanceof DocElement))
				continue;
			Cell2 cell = (Cell2) table.children.get(i);
			// the content takes the cell's place, which inserts and the editor read from it
			DocElement content = cell.unwrap();
			content.row = cell.row;
			content.col = cell.col;
			cells.put(new CellIndex(cell.row, cell.col), content);
			if (cell.rowSpan > 1 || cell.colSpan > 1) // memorize merged span
				mergedSpans.put(new CellIndex(cell.row, cell.col), new CellRange(
						cell.row, cell.col, cell.rowSpan, cell.colSpan));
		}
		// This runs only after all children are read, so a covered cell is removed whatever order
		// the children came in. For a spanned area only the anchor stays in cells.
		Iterator it = mergedSpans.keySet().iterator();
		while (it.hasNext()) {
			// remove hidden cells of the table that are covered by spans
			CellRange span = (CellRange) mergedSpans.get(it.next());
			for (int row = 0; row < span.rowSpan; row++)
				for (int col = 0; col < span.colSpan; col++)
					if (!(row == 0 && col == 0))
						cells.remove(new CellIndex(span.row + row, span.col
								+ col));

		}
		// clear the group
		table.children.clear();
		// store the default cell heights / widths to the table
		table.rowHeights = String.valueOf(defaultRowHeight);
		// From here the group holds no cell data; commitToTable rebuilds its children, heights and
		// widths from this grid.
		table.colWidths = String.valueOf(defaultColumnWidth);

		editor = new SheetPanel(host, table);
	}

	/**
	 * Returns the height of <code>row</code> in pixels.
	 * 
	 * @param row
	 *            the spreadsheet row index
	 * @return the row's height
	 */
	public int rowPixelHeight(int row) {
		return host.toPixels((double) rowHeight(row));
	}

	/**
	 * Returns the width of <code>column</code> in pixels.
	 * 
	 * @param column
	 *            the spreadsheet column index
	 * @return the column's width
	 */
	public int columnPixelWidth(int column) {
		return host.toPixels((double) columnWidth(column));
	}

	/**
	 * Returns the height (in points) of <code>row</code>.
	 * 
	 * @param row
	 *            the spreadsheet row index
	 * @return the row's height
	 */
	public int rowHeight(int row) {
		// Rows past the stored heights read as the default. A negative index throws
		// ArrayIndexOutOfBoundsException.
		return row < rowHeights.length ? rowHeights[row] : defaultRowHeight;
	}

	/**
	 * Returns the width (in points) of <code>column</code>.
	 * 
	 * @param column
	 *            the spreadsheet column index
	 * @return the column's width
	 */
	public int columnWidth(int column) {
		return column < columnWidths.length ? columnWidths[column]
				: defaultColumnWidth;
	}

	/**
	 * Returns the {@link #table spreadsheet Group}.
	 * 
	 * @return the spreadsheet group (representing the spreadsheet)
	 */
	public Group getTable() {
		return table;
	}

	/**
	 * "Commits" this object's data to {@link #table}.<br>
	 * <br>
	 * This method returns the {@link Group}-Object that was also sent to the
	 * constructor of this object. To fit changes of this {@link SheetGrid} in
	 * table, it sets its {@link Group#children}-data.
	 * 
	 * @return the spreadsheet group which, in the background, represents the
	 *         spreadsheet
	 */
	public Group commitToTable() {
		table.children.clear();
		int maxRow = 0;
		int maxCol = 0;
		Iterator it = cells.keySet().iterator();
		while (it.hasNext()) {
			// The map key, not the cell's stored row and column, decides where the cell is
			// written.
			CellIndex pos = (CellIndex) it.next();
			DocElement cellElement = (DocElement) cells.get(pos);
			Cell2 cell;
			if (cellElement instanceof Cell2) {
				cell = (Cell2) cellElement;
			} else {
				cell = new Cell2(table.context);
				cell.setInnerElement(cellElement);
			}
			cell.row = pos.row;
			cell.col = pos.col;
			if (cell.row > maxRow)
				maxRow = cell.row;
			if (cell.col > maxCol)
				maxCol = cell.col;
			// A span pushes the extent to its far edge. Example: a cell at (2,1) spanning 2 rows
			// makes maxRow 3, so four heights are written.
			if (mergedSpans.containsKey(pos)) {
				CellRange range = (CellRange) mergedSpans.get(pos);
				if (range != null) {
					cell.rowSpan = range.rowSpan;
					cell.colSpan = range.colSpan;
					if (cell.row + cell.rowSpan - 1 > maxRow)
						maxRow = cell.row + cell.rowSpan - 1;
					if (cell.col + cell.colSpan - 1 > maxCol)
						maxCol = cell.col + cell.colSpan - 1;
				}
			}
			cell.setInnerElement(cell.unwrap());
			table.children.add(cell);
		}
		StringBuffer sb = new StringBuffer();
		table.totalHeight = 0;
		// Heights and widths are written for every row and column up to the extent, and unstored
		// ones use the defaults. An empty grid still writes one row and one column.
		for (int i = 0; i <= maxRow; i++) {
			if (i > 0)
				sb.append(",");
			table.totalHeight += rowHeight(i);
			sb.append(rowHeight(i));
		}
		table.rowHeights = sb.toString();
		sb.setLength(0);
		table.totalWidth = 0;
		for (int i = 0; i <= maxCol; i++) {
			if (i > 0)
				sb.append(",");
			table.totalWidth += columnWidth(i);
			sb.append(columnWidth(i));
		}
		table.cache = null;
		table.colWidths = sb.toString();
		return table;
	}

	/**
	 * Sets (expands) the grid's selection according to <code>mode</code> and
	 * the indices specified with <code>selection</code>.<br>
	 * <br>
	 * Expanding the selection works in the following way: When a selection is
	 * made, the selection is expanded, so that no covering cells are
	 * deselected. After a selection has been made, the active view is
	 * refreshed.
	 * 
	 * @param mode
	 *            the selection mode - one of <code>MODE_RANGE, MODE_ROW, MODE_COLUMN, MODE_ALL</code>
	 * @param selection
	 *            specifies the indices of the selection
	 */
	public void setSelection(int mode, Object selection) {
		this.mode = mode;
		if (mode == MODE_RANGE) {
			// automatically select all merged cells
			this.selection = (CellRange) selection;
			// The range widens to the right by the widest span anchored in its last column. Then,
			// using the widened width, it grows down by the tallest span anchored in its bottom
			// row. Example: selecting (0,0) alone, with a span of 2 rows by 3 columns anchored
			// there, gives colSpan 3 and then rowSpan 2. Only spans anchored on that edge are
			// looked at.
			int rightRowSpan = 1;
			for (int row = 0; row < this.selection.rowSpan; row++) {
				CellIndex pos = new CellIndex(this.selection.row + row,
						this.selection.col + this.selection.colSpan - 1);
				if (mergedSpans.containsKey(pos)) {
					CellRange range = (CellRange) mergedSpans.get(pos);
					if (range.colSpan > rightRowSpan)
						rightRowSpan = range.colSpan;
				}
			}
			this.selection.colSpan += rightRowSpan - 1;
			int downColSpan = 1;
			for (int col = 0; col < this.selection.colSpan; col++) {
				CellIndex pos = new CellIndex(this.selection.row
						+ this.selection.rowSpan - 1, this.selection.col + col);
				if (mergedSpans.containsKey(pos)) {
					CellRange range = (CellRange) mergedSpans.get(pos);
					if (range.rowSpan > downColSpan)
						downColSpan = range.rowSpan;
				}
			}
			this.selection.rowSpan += downColSpan - 1;
			DocElement oldCell = getCell(this.selection.row, this.selection.col);
			if (oldCell != null) {
				host.setModified();
			}
		} else if (mode == MODE_ROW) {
			this.rowRange = (Point) selection;
		} else if (mode == MODE_COLUMN) {
			this.columnRange = (Point) selection;
		}
		((SheetView) host.getActiveView()).refresh();
	}

	/**
	 * Determines the cell at the <code>location</code> specified (regarding to
	 * the upper left corner of the view's viewport, not the complete view)
	 * 
	 * @param location
	 *            the source location for which to determine the cell
	 * @return the cell index at the location
	 */
	public CellIndex cellAt(Point location) {
		// Columns past the stored widths count with the default width, so the walk can go beyond
		// the array. A negative coordinate resolves to index 0.
		CellIndex r = new CellIndex();
		int width = 0, col = 0;
		for (; true; col++) {
			width += columnPixelWidth(col);
			if (width > location.x) {
				r.col = col;
				break;
			}
		}
		int height = 0, row = 0;
		for (; true; row++) {
			height += rowPixelHeight(row);
			if (height > location.y) {
				r.row = row;
				break;
			}
		}
		// now check for spans
		Iterator it = mergedSpans.keySet().iterator();
		while (it.hasNext()) {
			CellRange range = (CellRange) mergedSpans.get(it.next());
			if (range.contains(r.row, r.col)) {
				r.row = range.row;
				r.col = range.col;
			}
		}
		return r;
	}

	/**
	 * Determines if <code>row</code> in this object's selection
	 * 
	 * @param row
	 *            the row index to test
	 * @return <code>true</code>, if <code>row</code> is selected,
	 *         <code>false</code> otherwise
	 */
	public boolean isRowSelected(int row) {
		// rowRange holds the first and last selected row, both inclusive.
		if (mode == MODE_ALL || (mode == MODE_ROW && row >= rowRange.x && row <= rowRange.y))
			return true;
		return false;
	}

	/**
	 * Determines if <code>column</code> in this object's selection
	 * 
	 * @param column
	 *            the column index to test
	 * @return <code>true</code>, if <code>column</code> is selected,
	 *         <code>false</code> otherwise
	 */
	public boolean isColumnSelected(int column) {
		if (mode == MODE_ALL || (mode == MODE_COLUMN && column >= columnRange.x && column <= columnRange.y))
			return true;
		return false;
	}

	/**
	 * Determines if the cell at <code>row,col</code> is in this object's
	 * selection
	 * 
	 * @param row
	 *            the row index where the cell is
	 * @param col
	 *            the column index where the cell is
	 * @return <code>true</code>, if the cell at <code>row,col</code> is selected, <code>false</code> otherwise
	 */
	public boolean isCellSelected(int row, int col) {
		if (mode == MODE_ALL
				|| (mode == MODE_ROW && row >= rowRange.x && row <= rowRange.y)
				|| (mode == MODE_COLUMN && col >= columnRange.x && col <= columnRange.y)
				|| (mode == MODE_RANGE && selection.contains(row, col)))
			return true;
		return false;
	}

	/**
	 * Returns the spreadsheet cell at <code>row,col</code>.
	 * {@link #getOrCreateCell(int, int, boolean)} can optionally create a new
	 * cell automatically if there is none there yet. If the cell does not exist
	 * in {@link #cells} there is nothing to return.
	 * 
	 * @param row
	 *            the row index of the cell
	 * @param col
	 *            the column index of the cell
	 * @return the cell's contents, or <code>null</code> if there is no cell at
	 *         that position
	 */
	public DocElement getCell(int row, int col) {
		return getOrCreateCell(row, col, false);
	}

	/**
	 * Returns the spreadsheet cell at <code>row,col</code>. If the cell does not
	 * exist in {@link #cells}, <code>create</code> tells whether a new cell
	 * should be created in this case.
	 * 
	 * @param row
	 *            the row index of the cell
	 * @param col
	 *            the column index of the cell
	 * @param create
	 *            whether a new cell should be created if there is none at
	 *            <code>row,col</code> yet, <code>false</code> to return
	 *            <code>null</code> if there is no cell
	 * @return the cell's contents, or <code>null</code> if there is no cell at that position
	 */
	public DocElement getOrCreateCell(int row, int col, boolean create) {
		CellIndex key = new CellIndex(row, col);
		DocElement elem = (DocElement) cells.get(key);
		if (create && elem == null) {
			elem = new Cell2(table.context);
			elem.row = row;
			elem.col = col;
			cells.put(key, elem);
		}
		return elem;
	}

	/**
	 * Sets the contents of the cell at <code>row,col</code> to
	 * <code>elem</code>.<br>
	 * <br>
	 * This method sets <code>elem</code> as the new contents for the cell at
	 * <code>row,col</code> and repaints the host.
	 * 
	 * @param row
	 *            the cell's row index
	 * @param col
	 *            the cell's column index
	 * @param elem
	 *            the new contents of the specified cell
	 */
	public void setCell(int row, int col, DocElement elem) {
		if (elem == null)
			cells.remove(new CellIndex(row, col));
		else {
			elem.row = row;
			elem.col = col;
			cells.put(new CellIndex(row, col), elem);
		}
		host.repaint();
	}

	/**
	 * Returns the bounds <code>row,col</code>s in pixels (regarding to the
	 * upper left corner of the view's viewport, not the full view).
	 * 
	 * @param row
	 *            the row index of a spreadsheet cell
	 * @param col
	 *            the column index of a spreadsheet cell
	 * @return the cell's bounds in pixel
	 */
	public Rectangle getCellBounds(int row, int col) {
		Point origin = new Point();
		Point size = new Point();
		int i;
		int offset = 0;
		// After this loop i equals col, so the size is taken from that column itself. Example:
		// column 2 starts after the widths of columns 0 and 1.
		for (i = 0; i < col; i++) {
			offset += columnPixelWidth(i);
		}
		origin.x = offset;
		size.x = columnPixelWidth(i);
		offset = 0;
		for (i = 0; i < row; i++) {
			offset += rowPixelHeight(i);
		}
		origin.y = offset;
		size.y = rowPixelHeight(i);
		// For a span anchor the size covers all spanned rows and columns. Every other cell,
		// including covered ones, gets a single cell's size.
		if (mergedSpans.containsKey(new CellIndex(row, col))) {
			CellRange span = (CellRange) mergedSpans
					.get(new CellIndex(row, col));
			size = new Point(0, 0);
			for (i = 0; i < span.rowSpan; i++)
				size.y += rowPixelHeight(i + row);
			for (i = 0; i < span.colSpan; i++)
				size.x += columnPixelWidth(i + col);
		}
		return new Rectangle(origin.x, origin.y, size.x, size.y);
	}

	/**
	 * Tests if <code>row,col</code> is covered by a spreadsheet cell span
	 * 
	 * @param row
	 *            the row
	 * @param col
	 *            the column
	 * @return <code>true</code>, if <code>row,col</code> is covered by at least
	 *         one merged span, <code>false</code> otherwise
	 */
	public boolean isCoveredBySpan(int row, int col) {
		Iterator it = mergedSpans.keySet().iterator();
		while (it.hasNext()) {
			CellRange range = (CellRange) mergedSpans.get(it.next());
			if (range.contains(row, col))
				return true;
		}
		return false;
	}

	/**
	 * Row mode anchors at column 0 of the first selected row, and column mode at row 0 of the
	 * first selected column. Range mode anchors at the range's upper left, and all mode at (0,0).
	 */
	public CellIndex getAnchorPosition() {
		CellIndex anchorPos = new CellIndex();
		if (mode == MODE_ROW)
			anchorPos.row = rowRange.x;
		else if (mode == MODE_COLUMN)
			anchorPos.col = columnRange.x;
		else if (mode == MODE_RANGE) {
			anchorPos.row = selection.row;
			anchorPos.col = selection.col;
		}
		return anchorPos;
	}

	/**
	 * Returns a selected cell to apply styles to in case of <i>set font
	 * properties... etc</i>.
	 * 
	 * @return a selected cell
	 */
	public DocElement getAnchorCell() {
		CellIndex anchorPos = getAnchorPosition();
		return getOrCreateCell(anchorPos.row, anchorPos.col, false);
	}

	/**
	 * Returns a selected cell to apply styles to in case of <i>set font
	 * properties... etc</i>. If no cell is selected at the anchor and
	 * <code>create</code>, a new cell will be created at that point.
	 * 
	 * @param create
	 *            whether to create a new cell, if there is none at the grid
	 *            main selection position so far
	 * 
	 * @return a selected cell
	 */
	public DocElement getOrCreateAnchorCell(boolean create) {
		CellIndex anchorPos = getAnchorPosition();
		return getOrCreateCell(anchorPos.row, anchorPos.col, create);
	}

	/**
	 * Sets the height of the selected rows
	 * 
	 * @param h
	 *            the new row height
	 */
	public void setSelectedRowHeight(int h) {
		int row;
		for (row = rowRange.x; row <= rowRange.y; row++) {
			setRowHeight(row, h);
		}
	}

	/**
	 * Sets the width of the selected columns
	 * 
	 * @param w
	 *            the new column width
	 */
	public void setSelectedColumnWidth(int w) {
		int col;
		for (col = columnRange.x; col <= columnRange.y; col++) {
			setColumnWidth(col, w);
		}
	}

	/**
	 * Sets the height of <code>row</code> to <code>h</code>.<br>
	 * <br>
	 * {@link DocElement#invalidate cell views are invalidated} to force that
	 * they are rerendered since they might have other heights now.
	 * Automatically repaints the host.
	 * 
	 * @param row
	 *            the row index of which to set the height
	 * @param h
	 *            the new row height, in pixels
	 */
	public void setRowHeight(int row, int h) {
		// Negative heights are clamped to 0. Growing the array fills any gap rows with the
		// default. Example: 3 stored heights and row 5 gives 6 entries, with rows 3 and 4 at the
		// default.
		if (h < 0)
			h = 0;
		h = host.toUnits(h);
		if (row >= rowHeights.length) {
			int[] oldHeights = rowHeights;
			rowHeights = new int[row + 1];
			System.arraycopy(oldHeights, 0, rowHeights, 0, oldHeights.length);
			int i;
			for (i = oldHeights.length; i < row; i++)
				rowHeights[i] = defaultRowHeight;
		}
		rowHeights[row] = h;
		// Only cells keyed in this row are invalidated.
		Iterator it = cells.keySet().iterator();
		while (it.hasNext()) {
			CellIndex index = (CellIndex) it.next();
			if (index.row == row)
				((DocElement) cells.get(index)).invalidate();
		}
		host.repaint();
	}

	/**
	 * Sets the <code>column</code>s width to <code>w</code>.<br>
	 * <br>
	 * {@link DocElement#invalidate cell views are invalidated} to force that
	 * they are rerendered since they might have other widths now.
	 * Automatically repaints the host.
	 * 
	 * @param column
	 *            the column index of which to set the width
	 * @param w
	 *            the new column width, in pixels
	 */
	public void setColumnWidth(int column, int w) {
		// Same rules as setRowHeight, applied to columns.
		if (w < 0)
			w = 0;
		w = host.toUnits(w);
		if (column >= columnWidths.length) {
			int[] oldWidths = columnWidths;
			columnWidths = new int[column + 1];
			System.arraycopy(oldWidths, 0, columnWidths, 0, oldWidths.length);
			int i;
			for (i = oldWidths.length; i < column; i++)
				columnWidths[i] = defaultColumnWidth;
		}
		columnWidths[column] = w;
		Iterator it = cells.keySet().iterator();
		while (it.hasNext()) {
			CellIndex index = (CellIndex) it.next();
			if (index.col == column)
				((DocElement) cells.get(index)).invalidate();
		}
		host.repaint();
	}

	/**
	 * Returns the selected cells of this grid. Returns <code>rowRange</code>
	 * cells if {@link #mode} == {@link #MODE_ROW} etc. In range mode, missing
	 * cells that are not covered by a span are created.
	 * 
	 * @return an unordered list of the selected cells
	 */
	public List getSelectedCells() {
		ArrayList elems = new ArrayList();
		// In range mode, empty positions not under a span get a new cell put into cells, so this
		// call alters the grid. Other modes return only existing cells.
		if (mode == MODE_RANGE) {
			for (int row = 0; row < selection.rowSpan; row++)
				for (int col = 0; col < selection.colSpan; col++) {
					DocElement cell = getCell(selection.row + row,
							selection.col + col);
					if (cell != null)
						elems.add(cell);
					else if (!isCoveredBySpan(selection.row + row,
							selection.col + col)) {
						cell = new Cell2(table.context);
						cell.row = selection.row + row;
						cell.col = selection.col + col;
						// create it, if it does not exist yet.
						cells.put(new CellIndex(selection.row + row,
								selection.col + col), cell);
						elems.add(cell);
					}
				}
		} else {
			// HashMap iteration order, so the list has no defined order.
			Iterator it = cells.keySet().iterator();
			while (it.hasNext()) {
				CellIndex cur = (CellIndex) it.next();
				if (isCellSelected(cur.row, cur.col))
					elems.add(cells.get(cur));
			}
		}
		return elems;
	}

	/**
	 * Sets a new value for a property for all selected cells.
	 * 
	 * @param property
	 *            the property name
	 * @param value
	 *            the new value of the property
	 */
	public void setCellProperty(String property, Object value) {
		List cells = getSelectedCells();
		// "lineWeight" is stored as "weight", and a leading ':' is dropped. A null value is
		// written as an empty string, and a Color is written as hex.
		if (property.equals("lineWeight"))
			property = "weight";
		else if (property.startsWith(":"))
			property = property.substring(1);
		String v;
		if (value == null)
			v = "";
		else if (value instanceof Color) {
			v = ColorUtil.toHex((Color) value);
		} else
			v = value.toString();
		for (int i = 0; i < cells.size(); i++) {
			DocElement elem = (DocElement) cells.get(i);
			elem.setAttribute(property, v);
			// Alignment can change layout, so only this property invalidates the cell.
			if (property.equals("align"))
				elem.invalidate(); // this may modify layout
		}
		host.repaint();
	}

	/**
	 * Applies a style to all selected cells
	 * 
	 * @param property
	 *            the property name
	 * @param value
	 *            the new value of the property
	 */
	public void applyToSelectedCells(String property, Object value) {
		List cells = getSelectedCells();
		for (int i = 0; i < cells.size(); i++) {
			DocElement elem = (DocElement) cells.get(i);
			// Row and column are read before the replacement, so the new element goes back under
			// the same key. setCell repaints once per cell as well as at the end.
			int r = elem.row, c = elem.col;
			Widget newElem = Widget.create(host, elem);
			if(newElem instanceof TextWidget) {
				newElem.setAttribute(property, value);
			} else
				newElem.setAttribute(property, value);
			DocElement get = (DocElement) newElem.toElement();
			get.editWidget = null;
			setCell(r, c, get);
		}
		host.repaint();
	}
	
	public void applyStyleToSelectedCells(String indices, Object value) {
		List cells = getSelectedCells();
		for (int i = 0; i < cells.size(); i++) {
			DocElement elem = (DocElement) cells.get(i);
			int r = elem.row, c = elem.col;
			Widget newElem = Widget.create(host, elem);
			if(newElem instanceof TextWidget) {
				newElem.setAttribute(indices, value);
			} else
				newElem.setAttribute(indices, value);
			DocElement get = (DocElement) newElem.toElement();
			get.editWidget = null;
			setCell(r, c, get);
		}
		host.repaint();
	}
	
	/**
	 * Deletes all selected cells.
	 */
	/**
	 * Empties the selected cells, keeping the cells, their sizes and spans.
	 */
	public void clearCells() {
		List selected = getSelectedCells();
		for (int i = 0; i < selected.size(); i++) {
			((DocElement) selected.get(i)).apply();
		}
	}

	public void deleteSelection() {
		// Range mode removes cells and span anchors but keeps the rows and columns themselves.
		if (mode == MODE_RANGE) {
			for (int row = 0; row < selection.rowSpan; row++)
				for (int col = 0; col < selection.colSpan; col++) {
					CellIndex index = new CellIndex(selection.row + row,
							selection.col + col);
					cells.remove(index);
					mergedSpans.remove(index);
				}
		} else if (mode == MODE_ROW) {
			// When the deleted rows lie inside the stored heights, their entries are cut out.
			// Example: 6 heights with rows 2..3 deleted leaves 4 heights, the old indices 0, 1, 4
			// and 5.
			if (rowHeights.length > rowRange.y) {
				int[] _rowHeights = new int[rowHeights.length
						- (rowRange.y - rowRange.x + 1)];
				if (rowRange.x > 0)
					System.arraycopy(rowHeights, 0, _rowHeights, 0, rowRange.x);
				if ((rowHeights.length - rowRange.y - 1) > 0)
					System.arraycopy(rowHeights, rowRange.y + 1, _rowHeights,
							rowRange.x, rowHeights.length - rowRange.y - 1);
				rowHeights = _rowHeights;
			} else if (rowHeights.length > rowRange.x) {
				if (rowRange.x > 0) {
					int[] _rowHeights = new int[rowRange.x];
					System.arraycopy(rowHeights, 0, _rowHeights, 0,
							rowRange.x);
					rowHeights = _rowHeights;
				} else {
					rowHeights = new int[0];
				}
			}
			// Cells below the deleted rows move up by the number of deleted rows, and cells inside
			// them are dropped. Example: deleting rows 2..3 moves a cell from row 5 to row 3. The
			// element's own row moves with its key.
			Iterator it = cells.keySet().iterator();
			HashMap newCells = new HashMap();
			while (it.hasNext()) {
				CellIndex pos = (CellIndex) it.next();
				if (pos.row < rowRange.x)
					newCells.put(pos, cells.get(pos));
				else
					if (pos.row > rowRange.y) {
						DocElement elem = (DocElement) cells.get(pos);
						elem.row = pos.row - (rowRange.y - rowRange.x + 1);
						newCells.put(new CellIndex(elem.row, pos.col), elem);
					}
			}
			cells = newCells;

			it = mergedSpans.keySet().iterator();
			HashMap newMergedSpans = new HashMap();
			while (it.hasNext()) {
				CellIndex pos = (CellIndex) it.next();
				if (pos.row < rowRange.x)
					newMergedSpans.put(pos, mergedSpans.get(pos));
				else if (pos.row > rowRange.y) {
					CellIndex newPos = new CellIndex(pos.row
							- (rowRange.y - rowRange.x + 1), pos.col);
					// The span's own row and column move with its key, so value and key keep
					// naming the same anchor.
					CellRange span = (CellRange) mergedSpans.get(pos);
					span.row = newPos.row;
					span.col = newPos.col;
					newMergedSpans.put(newPos, span);
					newMergedSpans.put(new CellIndex(pos.row
							- (rowRange.y - rowRange.x + 1), pos.col),
							mergedSpans.get(pos));
				}
			}
			mergedSpans = newMergedSpans;
		} else if (mode == MODE_COLUMN) {
			if (columnWidths.length > columnRange.y) {
				int[] _columnWidths = new int[columnWidths.length
						- (columnRange.y - columnRange.x + 1)];
				if (columnRange.x > 0)
					System.arraycopy(columnWidths, 0, _columnWidths, 0,
							columnRange.x);
				if ((columnWidths.length - columnRange.y - 1) > 0)
					System.arraycopy(columnWidths, columnRange.y + 1,
							_columnWidths, columnRange.x, columnWidths.length
									- columnRange.y - 1);
				columnWidths = _columnWidths;
			} else if (columnWidths.length > columnRange.x) {
				if (columnRange.x > 0) {
					int[] _columnWidths = new int[columnRange.x];
					System.arraycopy(columnWidths, 0, _columnWidths, 0,
							columnRange.x);
					columnWidths = _columnWidths;
				} else {
					columnWidths = new int[0];
				}
			}
			Iterator it = cells.keySet().iterator();
			HashMap newCells = new HashMap();
			while (it.hasNext()) {
				CellIndex pos = (CellIndex) it.next();
				if (pos.col < columnRange.x)
					newCells.put(pos, cells.get(pos));
				else if (pos.col > columnRange.y) {
					DocElement elem = (DocElement) cells.get(pos);
					elem.col = pos.col - (columnRange.y - columnRange.x + 1);
					newCells.put(new CellIndex(pos.row, elem.col), elem);
				}
			}
			cells = newCells;

			it = mergedSpans.keySet().iterator();
			HashMap newMergedSpans = new HashMap();
			while (it.hasNext()) {
				CellIndex pos = (CellIndex) it.next();
				if (pos.col < columnRange.x)
					newMergedSpans.put(pos, mergedSpans.get(pos));
				else if (pos.col > columnRange.y) {
					CellIndex newPos = new CellIndex(pos.row, pos.col
							- (columnRange.y - columnRange.x + 1));
					CellRange span = (CellRange) mergedSpans.get(pos);
					span.row = newPos.row;
					span.col = newPos.col;
					newMergedSpans.put(newPos, span);
				}
			}

			mergedSpans = newMergedSpans;
		} else if (mode == MODE_ALL) {
			cells.clear();
			mergedSpans.clear();
			columnWidths = new int[0];
			rowHeights = new int[0];
		}
		// After rows, columns or a range are removed, each span is cut back so it ends before the
		// first occupied cell below or to the right of its anchor, so covered positions stay
		// empty. Example: a 3-row span at (1,0) with a cell now at (3,0) becomes 2 rows tall.
		Iterator span = mergedSpans.keySet().iterator();
		while(span.hasNext()) {
			CellIndex pos = (CellIndex)span.next();
			CellRange rng = (CellRange)mergedSpans.get(pos);
			// shrink if necessary
			for(int i = 1; i < rng.rowSpan; i++)
				if(cells.containsKey(new CellIndex(pos.row+i, pos.col))) {
					rng.rowSpan = i; // max rowSpan if there is something
					break;
				}
			for(int i = 1; i < rng.colSpan; i++)
				if(cells.containsKey(new CellIndex(pos.row, pos.col + i))) {
					rng.colSpan = i;
					break;
				}
		}
		// Spans that shrank to a single cell are collected first and removed afterwards, because
		// removing keys while iterating the key set would throw a ConcurrentModificationException.
		List removeUs = new ArrayList();
			
		for(span = mergedSpans.keySet().iterator(); span.hasNext();) {
			CellIndex pos = (CellIndex)span.next();
			CellRange rng = (CellRange)mergedSpans.get(pos);
			if(rng.rowSpan == 1 && rng.colSpan == 1) {
				removeUs.add(pos);
			}
		}
		for(int i = 0; i < removeUs.size(); i++)
			mergedSpans.remove(removeUs.get(i));
		host.repaint();
	}

	/**
	 * Merges all selected cells.
	 */
	public void mergeSelectedCells() {
		// This works only in range mode with more than one cell selected; otherwise nothing
		// changes.
		if (mode == MODE_RANGE
				&& (selection.rowSpan > 1 || selection.colSpan > 1)) {
			// Spans anchored inside the selection are dropped first, so the new span replaces them
			// instead of overlapping them.
			for (int row = 0; row < selection.rowSpan; row++) {
				for (int col = 0; col < selection.colSpan; col++) {
					CellIndex index = new CellIndex(selection.row + row,
							selection.col + col);
					if (mergedSpans.containsKey(index)) {
						mergedSpans.remove(index);
						if (cells.containsKey(index))
							((DocElement) cells.get(index)).invalidate(); 			// cell is now a part
																					// of a bigger group,
																					// so invalidate
					}
				}
			}
			// A clone is stored, so later changes to the selection leave the span untouched.
			mergedSpans.put(new CellIndex(selection.row, selection.col),
					selection.clone());

			// The anchor cell is created if missing. The contents of all other covered cells are
			// discarded.
			for (int row = 0; row < selection.rowSpan; row++)
				for (int col = 0; col < selection.colSpan; col++)
					if (row == 0 && col == 0)
						getOrCreateCell(selection.row + row, selection.col + col, true)
								.invalidate();
					else
						// covered by a span
						cells.remove(new CellIndex(selection.row + row,
								selection.col + col));
			host.repaint();
		}
	}

	/**
	 * Toggles the merge state of the selected cells: merges the selection if
	 * it contains no merged span, otherwise unmerges the spans inside it.
	 */
	public void unmergeSelectedCells() {
		if (mode == MODE_RANGE) {
			if (selection.rowSpan > 1 || selection.colSpan > 1) {
				boolean selectionIsWholeCellArray = false;
				for (int row = 0; row < selection.rowSpan; row++) {
					for (int col = 0; col < selection.colSpan; col++) {
						CellIndex pos = new CellIndex(selection.row + row,
								selection.col + col);
						if (mergedSpans.containsKey(pos)) {
							// If any span anchor lies inside the selection, those spans are
							// removed and their cells reset to 1x1. Otherwise the whole selection
							// is merged.
							selectionIsWholeCellArray = true; // a span exists
																// inside selection
							break;
						}
					}
					if (selectionIsWholeCellArray)
						break;
				}
				if (!selectionIsWholeCellArray) {
					// merge.
					CellIndex index = new CellIndex(selection.row, selection.col);
					mergedSpans.put(index, selection.clone());

					for (int row = 0; row < selection.rowSpan; row++)
						for (int col = 0; col < selection.colSpan; col++)
							if (row == 0 && col == 0) {
								getOrCreateCell(selection.row + row, selection.col + col, true)
										.invalidate();
							} else
								cells.remove(new CellIndex(selection.row + row,
										selection.col + col));
				} else {
					for (int row = 0; row < selection.rowSpan; row++) {
						for (int col = 0; col < selection.colSpan; col++) {
							CellIndex pos = new CellIndex(selection.row + row,
									selection.col + col);
							if (mergedSpans.containsKey(pos)) {
								mergedSpans.remove(pos);
								if (cells.containsKey(pos)) {
									DocElement elem = ((DocElement) cells.get(pos));
									elem.rowSpan = elem.colSpan = 1;
									elem.invalidate();
								}
							}
						}
					}
				}
			} else if (mergedSpans.containsKey(new CellIndex(selection.row,
					selection.col))) {
				mergedSpans.remove(new CellIndex(selection.row, selection.col));
			}
			host.repaint();
		}
	}

	/**
	 * Returns the sum of all row heights
	 * 
	 * @return the sum of all row heights
	 */
	public int getTotalHeight() {
		// Only stored heights count; rows beyond the array, which rowHeight reads as the default,
		// are left out.
		int total = 0;
		for (int i = 0; i < rowHeights.length; i++)
			total += rowHeights[i];
		return total;
	}

	/**
	 * Returns the sum of all column widths
	 * 
	 * @return the sum of all column widths
	 */
	public int getTotalWidth() {
		int total = 0;
		for (int i = 0; i < columnWidths.length; i++)
			total += columnWidths[i];
		return total;
	}

	/**
	 * Returns the preferred size for the {@link SheetPanel editor panel}
	 * 
	 * @return the width and height of all column and row heights
	 */
	public Dimension getPreferredSize() {
		// With no cells, the size is that of cell (0,0). A span adds to the size only when it is
		// anchored at the last occupied row and column.
		CellIndex maxIndex = new CellIndex();
		Iterator cidx = cells.keySet().iterator();
		while (cidx.hasNext()) {
			CellIndex index = (CellIndex) cidx.next();
			if (index.row > maxIndex.row)
				maxIndex.row = index.row;
			if (index.col > maxIndex.col)
				maxIndex.col = index.col;
		}
		Rectangle maxBounds = getCellBounds(maxIndex.row, maxIndex.col);
		return new Dimension(maxBounds.x + maxBounds.width, maxBounds.y
				+ maxBounds.height);
	}

	/**
	 * Inserts as many rows as the selection specifies
	 */
	public void insertRows() {
		// Row mode uses rowRange as it is. Column and all modes insert one row at the top, and
		// range mode inserts as many rows as are selected.
		if (mode == MODE_COLUMN || mode == MODE_ALL) {
			rowRange.x = 0;
			rowRange.y = 0;
		} else if (mode == MODE_RANGE) {
			rowRange.x = selection.row;
			rowRange.y = selection.row + selection.rowSpan - 1;
		}
		// When the insertion point lies past the stored heights, the array is left as it is, since
		// those rows already read as the default. Example: 5 heights with rows 2..3 inserted gives
		// 7 entries, with default heights at 2 and 3.
		if (rowHeights.length > rowRange.x) {
			int[] _rowHeights = new int[rowHeights.length + rowRange.y
					- rowRange.x + 1];
			if (rowRange.x > 0)
				System.arraycopy(rowHeights, 0, _rowHeights, 0, rowRange.x);
			for (int row = rowRange.x; row <= rowRange.y; row++)
				_rowHeights[row] = defaultRowHeight;
			System.arraycopy(rowHeights, rowRange.x, _rowHeights,
					rowRange.y + 1, rowHeights.length - rowRange.x);
			rowHeights = _rowHeights;
		}
		Iterator it = cells.keySet().iterator();
		HashMap newCells = new HashMap();
		while (it.hasNext()) {
			CellIndex pos = (CellIndex) it.next();
			// Cells at or below the insertion point move down by the inserted count. The element's
			// row is updated together with its key.
			if (pos.row >= rowRange.x) {
				DocElement elem = (DocElement) cells.get(pos);
				elem.row += rowRange.y - rowRange.x + 1;
				newCells.put(new CellIndex(elem.row, elem.col), elem);
			} else
				newCells.put(pos, cells.get(pos));
		}
		cells = newCells;

		Iterator mcidx = mergedSpans.keySet().iterator();
		HashMap newMergedSpans = new HashMap();
		while (mcidx.hasNext()) {
			CellIndex pos = (CellIndex) mcidx.next();
			CellRange span = (CellRange) mergedSpans.get(pos);
			if (pos.row >= rowRange.x) {
				span.row += rowRange.y - rowRange.x + 1;
				newMergedSpans.put(new CellIndex(span.row, span.col), span);
			} else {
				// A span anchored above the insertion point that reaches row rowRange.x is
				// lengthened, so it still spans across the inserted rows.
				if ((span.row + span.rowSpan) > rowRange.x)
					span.rowSpan += rowRange.y - rowRange.x + 1; // The new rows are inside
									// that span - so expand it.
				newMergedSpans.put(pos, mergedSpans.get(pos));
			}
		}
		mergedSpans = newMergedSpans;
		host.repaint();
	}

	/**
	 * Inserts as many columns as the selection specifies
	 */
	public void insertColumns() {
		// Same rules as insertRows, applied to columns.
		if (mode == MODE_ROW || mode == MODE_ALL) {
			columnRange.x = 0;
			columnRange.y = 0;
		} else if (mode == MODE_RANGE) {
			columnRange.x = selection.col;
			columnRange.y = selection.col + selection.colSpan - 1;
		}
		if (columnWidths.length > columnRange.x) {
			int[] _columnWidths = new int[columnWidths.length + columnRange.y
					- columnRange.x + 1];
			if (columnRange.x > 0)
				System.arraycopy(columnWidths, 0, _columnWidths, 0,
						columnRange.x);
			for (int i = columnRange.x; i <= columnRange.y; i++)
				_columnWidths[i] = defaultColumnWidth;

			System.arraycopy(columnWidths, columnRange.x, _columnWidths,
					columnRange.y + 1, columnWidths.length - columnRange.x);

			columnWidths = _columnWidths;
		}

		Iterator it = cells.keySet().iterator();
		HashMap newCells = new HashMap();
		while (it.hasNext()) {
			CellIndex pos = (CellIndex) it.next();
			if (pos.col >= columnRange.x) {
				DocElement elem = (DocElement) cells.get(pos);
				elem.col += columnRange.y - columnRange.x + 1;
				newCells.put(new CellIndex(elem.row, elem.col), elem);
			} else
				newCells.put(pos, cells.get(pos));
		}
		cells = newCells;

		Iterator mcidx = mergedSpans.keySet().iterator();
		HashMap newMergedSpans = new HashMap();
		while (mcidx.hasNext()) {
			CellIndex pos = (CellIndex) mcidx.next();
			CellRange span = (CellRange) mergedSpans.get(pos);
			if (pos.col >= columnRange.x) {
				span.col += columnRange.y - columnRange.x + 1;
				newMergedSpans.put(new CellIndex(span.row, span.col), span);
			} else {
				// A span anchored left of the insertion point that reaches column columnRange.x is
				// lengthened.
				if ((span.col + span.colSpan) > columnRange.x)
					span.colSpan += columnRange.y - columnRange.x + 1; // The new columns
									// are inside that span - so expand it.
				newMergedSpans.put(pos, mergedSpans.get(pos));
			}
		}
		mergedSpans = newMergedSpans;
		host.repaint();
	}

	/**
	 * Returns the {@link #table underlying spreadsheet's} {@link DocContext context}.
	 * 
	 * @return the underlying spreadsheet's context
	 */
	public DocumentContext getContext() {
		return table.context;
	}

	/**
	 * Performs a <i>copy</i> on this object's selection.
	 */
	public void copySelectionToClipboard() {
		ElementClipboard.copy(buildSelectionCopy());
	}

	/**
	 * Creates and returns a new {@link DocElement} that is an encapsulated and
	 * edited copy (from upper left cell to lower right cell) of this grid.
	 * 
	 * @return a new DocElement containing only the <code>paragraph->table</code>
	 *         part of a spreadsheet-only document
	 */
	public DocElement buildSelectionCopy() {
		// In all, column and row modes the selection field is overwritten, which also changes what
		// getSelection returns afterwards. Example: in all mode with the farthest cells at row 3
		// and column 1, the range is 4 rows by 2 columns from (0,0).
		if (mode == MODE_ALL) {
			Iterator cidx = cells.keySet().iterator();
			selection = new CellRange(0, 0, 1, 1);
			while (cidx.hasNext()) {
				CellIndex index = (CellIndex) cidx.next();
				if (index.row + 1 > selection.rowSpan)
					selection.rowSpan = index.row + 1;
				if (index.col + 1 > selection.colSpan)
					selection.colSpan = index.col + 1;
			}
		} else if (mode == MODE_COLUMN) {
			Iterator cidx = cells.keySet().iterator();
			selection = new CellRange(0, columnRange.x, 1, columnRange.y - columnRange.x + 1);
			while (cidx.hasNext()) {
				CellIndex index = (CellIndex) cidx.next();
				if (index.col >= columnRange.x && index.col <= columnRange.y)
					if (index.row + 1 > selection.rowSpan)
						selection.rowSpan = index.row + 1;
			}
		} else if (mode == MODE_ROW) {
			Iterator cidx = cells.keySet().iterator();
			selection = new CellRange(rowRange.x, 0, rowRange.y - rowRange.x + 1, 1);
			while (cidx.hasNext()) {
				CellIndex index = (CellIndex) cidx.next();
				if (index.row >= rowRange.x && index.row <= rowRange.y)
					if (index.col + 1 > selection.colSpan)
						selection.colSpan = index.col + 1;
			}
		}
		Group table = new Group(this.table.context);
		Iterator cidx = cells.keySet().iterator();
		while (cidx.hasNext()) {
			CellIndex index = (CellIndex) cidx.next();
			if (selection.contains(index))
				try {
					Cell2 cell;
					DocElement cpCell = (DocElement) DocItem.restore(
							this.table.context, (DocElement) cells.get(index));
					if (cpCell instanceof Cell2) {
						cell = (Cell2) cpCell;
					} else {
						cell = new Cell2(this.table.context);
						cell.setInnerElement(cpCell);
					}
					// Copied cells are placed relative to the selection's upper left cell.
					cell.row = index.row - selection.row;
					cell.col = index.col - selection.col;
					if (mergedSpans.containsKey(index)) {
						CellRange range = (CellRange) mergedSpans.get(index);
						cell.rowSpan = range.rowSpan;
						cell.colSpan = range.colSpan;
					}
					table.children.add(cell);
				} catch (HgException e) {
					// a cell that cannot be copied is skipped
				}
		}
		StringBuffer sb = new StringBuffer();
		table.totalHeight = 0;
		for (int i = 0; i < selection.rowSpan; i++) {
			if (i > 0)
				sb.append(",");
			table.totalHeight += rowHeight(i + selection.row);
			sb.append(rowHeight(i + selection.row));
		}
		table.rowHeights = sb.toString();
		sb.setLength(0);
		table.totalWidth = 0;
		for (int i = 0; i < selection.colSpan; i++) {
			if (i > 0)
				sb.append(",");
			table.totalWidth += columnWidth(i + selection.col);
			sb.append(columnWidth(i + selection.col));
		}
		table.cache = null;
		table.colWidths = sb.toString();
		// The copy is wrapped as element, then paragraph, then table, and sized to the copied
		// table's totals.
		DocElement elem = new DocElement(table.context);
		elem.width = table.totalWidth;
		elem.height = table.totalHeight;
		DocParagraph paragraph = new DocParagraph(table.context);
		paragraph.children.add(table);
		elem.children.add(paragraph);
		return elem;
	}

	/**
	 * Merges the cells at <code>row,col</code>, removing all "covered" cells.
	 * 
	 * @param row
	 *            the row
	 * @param col
	 *            the column
	 * @param rowSpan
	 *            the row span
	 * @param colSpan
	 *            the column span
	 */
	public void mergeCells(int row, int col, int rowSpan, int colSpan) {
		// Unlike mergeSelectedCells, this keeps spans already inside the area and creates no
		// anchor cell; only covered cells are removed.
		CellRange newRange = new CellRange(row, col, rowSpan, colSpan);
		mergedSpans.put(new CellIndex(row, col), new CellRange(row, col,
				rowSpan, colSpan));
		for (int i = 0; i < newRange.rowSpan; i++)
			for (int j = 0; j < newRange.colSpan; j++)
				if (!(i == 0 && j == 0))
					cells.remove(new CellIndex(newRange.row + i, newRange.col
							+ j));
		host.repaint();
	}

	/**
	 * Returns the selection as a cell range. This range references the selected
	 * rows etc. if {@link #mode} != {@link #MODE_RANGE}.
	 * 
	 * @return the selection as a cell range
	 */
	public CellRange getSelection() {
		return selection;
	}

	/**
	 * Returns the bounds of this object's selection (reference: viewport).
	 * @return the viewport-related bounds of this object's selection (reference: viewport).
	 */
	public Rectangle getSelectionBounds() {
		// The bounds run from the upper left of the first cell to the lower right of the last
		// cell.
		Rectangle first = getCellBounds(selection.row, selection.col);
		Rectangle last = getCellBounds(selection.row + selection.rowSpan - 1,
				selection.col + selection.colSpan - 1);
		return new Rectangle(first.x, first.y, last.x + last.width - first.x,
				last.y + last.height - first.y);
	}

	/**
	 * Returns the bounds of the cell located at <i>location</i>.
	 * 
	 * @param location
	 *            any point inside the cell for which to return the bounds
	 * @return the bounds of the cell
	 */
	public Rectangle getCellBoundsAt(Point location) {
		CellIndex index = cellAt(location);
		return getCellBounds(index.row, index.col);
	}
	
	public SheetPanel getEditor() {
		return editor;
	}
}
