package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.RowSetConverter;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table: its children are Cell2s placed by row and col (1-based), sized by the comma lists
 * rowHeights and colWidths.
 */
public class Group extends DocElement implements SqlItem {
	public String rowHeights, colWidths;
	/** a form table: its cells are input fields */
	public boolean form;
	/** rows added as the data grows */
	public boolean expanded;
	/** rows at the top that repeat on each page */
	public int headerRows;
	/** rows of totals under the data rows */
	public int statRows;
	/** the component type code the group was made as (ComponentMenu's codes), 0 for a plain table */
	public int kind;
	/** whether the group is a form parameter, gathered with the inputs */
	public boolean asParam;
	/** the size of all the rows and columns, and a drawing kept of the table */
	public int totalHeight, totalWidth;
	public transient Object cache;
	/** a list's title, and the row its data starts at */
	public String label = "";
	public int offset;
	/** the cells show their text rather than their elements */
	public boolean textMode;
	/** flags such as "header": the header rows repeat */
	public String options;

	public Group(DocumentContext context) {
		super(context);
	}

	public Group(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "table";
		rowHeights = "";
		colWidths = "";
		border = "1111";
		options = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		rowHeights = MapUtil.getString(map, "rows", rowHeights);
		colWidths = MapUtil.getString(map, "cols", colWidths);
		form = MapUtil.getBoolean(map, "form", form);
		expanded = MapUtil.getBoolean(map, "expand", expanded);
		headerRows = MapUtil.getInt(map, "headRows", headerRows);
		statRows = MapUtil.getInt(map, "statRows", statRows);
		kind = MapUtil.getInt(map, "kind", kind);
		asParam = MapUtil.getBoolean(map, "asParam", asParam);
		options = MapUtil.getString(map, "options", options);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("rows", rowHeights);
		map.put("cols", colWidths);
		map.put("form", String.valueOf(form));
		map.put("expand", String.valueOf(expanded));
		map.put("headRows", String.valueOf(headerRows));
		if (statRows > 0)
			map.put("statRows", String.valueOf(statRows));
		if (kind > 0)
			map.put("kind", String.valueOf(kind));
		if (asParam)
			map.put("asParam", "true");
		map.put("options", options);
		map.putAll(extraParams);
		return map;
	}

	/**
	 * Gives every row and column a size (24 and 96 where none is set), places the cells on that
	 * grid and sizes the table to it.
	 */
	public void prepare() {
		int rows = 0, cols = 0;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				DocElement c = (DocElement) children.get(i);
				rows = Math.max(rows, c.row + Math.max(c.rowSpan, 1));
				cols = Math.max(cols, c.col + Math.max(c.colSpan, 1));
			}
		}
		int[] h = sizes(rowHeights, rows, 24), w = sizes(colWidths, cols, 96);
		rowHeights = join(h);
		colWidths = join(w);
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				DocElement c = (DocElement) children.get(i);
				int r = c.row, k = c.col;
				c.setBounds(sum(w, 0, k), sum(h, 0, r), sum(w, k, k + Math.max(c.colSpan, 1)), sum(h, r, r + Math.max(c.rowSpan, 1)));
			}
		}
		width = sum(w, 0, w.length);
		height = sum(h, 0, h.length);
	}

	/**
	 * Where the cell at (row, col) of the grid lies, given the row and column sizes; a merged
	 * cell spans its rowSpan and colSpan.
	 */
	public Rectangle cellBounds(int[] rowHeights, int[] colWidths, Cell2[][] cells, int row, int col) {
		Cell2 cell = cells[row][col];
		int rows = cell == null ? 1 : Math.max(cell.rowSpan, 1), cols = cell == null ? 1 : Math.max(cell.colSpan, 1);
		return new Rectangle(sum(colWidths, 0, col), sum(rowHeights, 0, row), sum(colWidths, col, col + cols), sum(rowHeights, row, row + rows));
	}

	private static int[] sizes(String list, int count, int def) {
		String[] parts = list.length() > 0 ? list.split(",") : new String[0];
		int[] sizes = new int[Math.max(count, parts.length)];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = i < parts.length ? NumberUtil.parseInt(parts[i].trim(), def) : def;
		}
		return sizes;
	}

	private static String join(int[] sizes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sizes.length; i++) {
			sb.append(i > 0 ? "," : "").append(sizes[i]);
		}
		return sb.toString();
	}

	private static int sum(int[] sizes, int from, int to) {
		int total = 0;
		for (int i = from; i < to && i < sizes.length; i++) {
			total += sizes[i];
		}
		return total;
	}

	/**
	 * The cell at that row and column, or null.
	 */
	public Cell2 getCell(int row, int col) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Cell2) {
				Cell2 c = (Cell2) children.get(i);
				if (c.row == row && c.col == col) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Takes the images out of the cells' paragraphs.
	 */
	public void clearDrawings() {
		for (int i = 0; i < children.size(); i++) {
			ArrayList paragraphs = ((Item) children.get(i)).children;
			for (int j = 0; j < paragraphs.size(); j++) {
				if (paragraphs.get(j) instanceof DocParagraph) {
					ArrayList items = ((DocParagraph) paragraphs.get(j)).children;
					for (int k = items.size() - 1; k >= 0; k--) {
						if (items.get(k) instanceof ImageElement) {
							items.remove(k);
						}
					}
				}
			}
		}
	}

	/**
	 * The cells' text as a grid, one array a row.
	 */
	public String[][] toTable() {
		int rows = 0, cols = 0;
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				DocElement c = (DocElement) children.get(i);
				rows = Math.max(rows, c.row + 1);
				cols = Math.max(cols, c.col + 1);
			}
		}
		String[][] table = new String[rows][cols];
		for (int i = 0; i < rows; i++) {
			java.util.Arrays.fill(table[i], "");
		}
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof DocElement) {
				DocElement c = (DocElement) children.get(i);
				table[c.row][c.col] = c.toString();
			}
		}
		return table;
	}

	/**
	 * The text of a named cell, or null when no cell has that name.
	 */
	public Object lookup(DbConnection conn, String itemName, String name, String nameType) {
		Item cell = findItem(name);
		return cell == null || cell == this ? null : cell.toString();
	}

	/**
	 * The table as rows: the first row holds the field names.
	 */
	public RowSet queryRowSet(DbConnection conn) throws HgException {
		return RowSetConverter.parseRowSet(toString());
	}

	/**
	 * The table as CSV text.
	 */
	public String toString() {
		return RowSetConverter.arrayToCsv(toTable());
	}

	/**
	 * Makes the table rows by cols plain cells.
	 */
	public void setSpan(int rows, int cols) {
		children.clear();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				Cell2 cell = new Cell2(context);
				cell.row = r;
				cell.col = c;
				children.add(cell);
			}
		}
		rowHeights = "";
		colWidths = "";
		prepare();
	}
}
