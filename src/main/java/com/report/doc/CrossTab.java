/*
 * Builds a cross-tabulation report element. resolve fetches rows and pivots them through FuncCross
 * by the top, left and statistic expressions, then lays a new DocElement out from template cells
 * named lt, lgN, lsN, tgN, tsN and dN, reusing same-named children. The pivoted set's first
 * xItems.length rows hold top header values, and later rows hold left group values followed by
 * measure values; an empty value marks a total. Cell formulas read back through lookupValue, which
 * depends on the position fields resolve updates before each template is resolved.
 */
package com.report.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.func.FuncCross;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class CrossTab extends RowListDoc {
	public String leftGroupItems;
	public String topGroupItems;
	public String statItems;
	private String[] yItems;
	private String[] xItems;

	// position variables
	private String currentGroupValue = "";
	/**
	 * lookupValue(conn, field) reads currentRow, currentColumn and currentGroupValue while each header or
	 * measure cell is laid out, so they must be set before every cell's layoutRows call.
	 */
	private int currentRow = 0;
	private int currentColumn = 0;

    public CrossTab(DocumentContext owner, HashMap props) {
    	super(owner, props);
    }

    public CrossTab(DocumentContext owner) {
    	super(owner);
    }

	protected void setDefaults() {
		super.setDefaults();
		type = "cross";
		leftGroupItems = "";
		topGroupItems = "";
		statItems = "";
	}

	// maps child elements by name so existing cells can be reused
	private HashMap mapCellsByName() {
		HashMap result = new HashMap();
		for (int i = 0; i < children.size(); i++) {
			DocItem child = (DocItem) children.get(i);
			if (child instanceof DocElement) {
				result.put(child.name, child);
			}
		}
		return result;
	}

	/**
	 * Returns a same-named existing child unchanged; otherwise builds a centered 40x20 cell whose
	 * text is dataFormula, or the {%v(...)%} expression with this cross tab's name when
	 * dataFormula is null. New cells are not added to children.
	 */
	public static DocElement makeHeaderCell(HashMap cellMap, String name,
			CrossTab parentItem, String dataFormula) {
		DocElement result = (DocElement) cellMap.get(name);
		if (result == null) {
			result = new DocElement(parentItem.context);
			result.setAttribute("width", String.valueOf(40));
			result.setAttribute("height", String.valueOf(20));
			if (dataFormula != null) {
				DocElement.setText(result, dataFormula);
			} else {
				DocElement.setText(result, "{%v('" + parentItem.name
						+ "')%}");
			}
			result.align = "center";
			((DocParagraph) result.children.get(0)).align = "center";
		}
		return result;
	}
	
	public
	DocItem resolve(DbConnection con) throws HgException {
		final FuncCross func = new FuncCross();
		final HashMap p = new HashMap();
		fetchRows(con);
		p.put("pRowSet", rows);
		p.put("xExpStr", topGroupItems);
		p.put("yExpStr", leftGroupItems);
		// With no statistic expression the pivot falls back to count().
		p.put("valExpStr", (statItems.length() == 0) ? "count()" : statItems);
		rows = (RowSet) func.calculate(p);
		yItems = func.yItems;
		xItems = func.xItems;

		HashMap cellMap = mapCellsByName();
		
		DocElement ltCell = makeHeaderCell(cellMap, "lt", this, null);
		DocElement[] groupYCells = new DocElement[func.yItems.length];
		DocElement[] sumYCells = new DocElement[func.yItems.length];
		for (int i = 0; i < groupYCells.length; i++) {
			groupYCells[i] = makeHeaderCell(cellMap, "lg" + (i + 1), this, null);
			sumYCells[i] = makeHeaderCell(cellMap, "ls" + (i + 1), this,
					(i == 0) ? "合计" : "小计");
		}		
		DocElement[] groupXCells = new DocElement[func.xItems.length];
		DocElement[] sumXCells = new DocElement[func.xItems.length];
		for (int i = 0; i < groupXCells.length; i++) {
			groupXCells[i] = makeHeaderCell(cellMap, "tg" + (i + 1), this, null);
			sumXCells[i] = makeHeaderCell(cellMap, "ts" + (i + 1), this,
					(i == 0) ? "合计" : "小计");
		}
		DocElement[] valCells = new DocElement[func.valItems.length];
		for (int i = 0; i < valCells.length; i++) {
			valCells[i] = makeHeaderCell(cellMap, "d" + (i + 1), this, null);
		}

		// new cell
		DocElement result = new DocElement(Session.openSession(con), toMap());
		prepare(con, result);
		
		// copy and resize base cells
		DocElement baseCell = (DocElement) ltCell.resolve(con);
		// The corner cell is kept only when both axes have groups, but its size is still computed
		// because header and measure positions start from it.
		if (yItems.length > 0 && xItems.length > 0) {
			result.children.add(baseCell);
		}
		
		// resize base cell according to its children
		baseCell.x = 0;
		baseCell.y = 0;
		baseCell.width = 0;
		// Corner width sums the left group template widths and its height sums the top group
		// template heights, so two 40-wide levels start the top headers at x=80.
		for (int i = 0; i < groupYCells.length; i++) {
			baseCell.width += groupYCells[i].width;
		}
		baseCell.height = 0;
		for (int i = 0; i < groupXCells.length; i++) {
			baseCell.height += groupXCells[i].height;
		}

		// coordinate variables
		int cellY = 0;
		
		// previous and collect variables
		String xLastValue = "";
		String yLastValue = "";
		int measureW = 0; // measure width
		int groupCount = 0;
		int[] groupCountY = new int[func.yItems.length];
		String[] lastValY = new String[func.yItems.length];
		// measureW is the width of one block of measure columns; two default 40-wide cells give
		// 80.
		for (int i = 0; i < valCells.length; i++) {
			measureW += valCells[i].width;
		}
		for (int i = 0; i < groupCountY.length; i++) {
			groupCountY[i] = 0;
			lastValY[i] = "";
		}
		for (index = 0; index < rows.size(); index++) {
			currentRow = index;
			Row row = rows.get(index);
			if (index < func.xItems.length) {
				// generate top group cells for columns
				int cellX = baseCell.width;
				xLastValue = "";
				groupCount = 0;
				for (int j = func.yItems.length; j < row.fieldSize(); j++) {
					currentColumn = j;
					String value = row.getString("F" + (j + 1));

					// generate group cells
					if (xLastValue.length() > 0) {
						if (!value.equals(xLastValue)) {
							currentGroupValue = xLastValue;
							// The group being closed belongs to the previous field, so
							// currentColumn steps back while the template resolves and lookupValue
							// reads that group's column.
							currentColumn--;
							DocElement groupCell = (DocElement)groupXCells[index].resolve(con);
							currentColumn++;
							// groupCount counts repeats after a value's first field: with two
							// statistics and measureW 80, a value spanning four fields gives
							// 3/2+1=2 blocks, width 160.
							groupCell.width = measureW * (groupCount / func.valItems.length + 1);
							groupCell.x = cellX;
							groupCell.y = cellY;
							cellX += groupCell.width;
							result.children.add(groupCell);
							groupCount = 0;
						} else {
							// group not changed
							groupCount++;
						}
					}

					if (value.length() == 0) {
						// generate sum cells
						if (xLastValue.length() > 0) {
							currentGroupValue = "";
							DocElement sumXCell = (DocElement) sumXCells[index].resolve(con);
							// A total cell reaches from this header row to the bottom of the
							// header area and is one measure block wide, and j skips the rest of
							// that block.
							sumXCell.height = baseCell.height - cellY;
							sumXCell.width = measureW;
							sumXCell.x = cellX;
							sumXCell.y = cellY;
							result.children.add(sumXCell);
							groupCount = 0;
							j += (valCells.length - 1);
						}
						cellX += sumXCells[index].width;
					}
					// After a total the empty last value stops the next field from closing a group
					// or counting a repeat.
					xLastValue = value;
				} // foreach field
				cellY += groupXCells[index].height;
			} else if (index > func.xItems.length) { // the row at index xItems.length is skipped
				// generate left group cells for rows
				int cellX = 0;
				for (int j = 0; j < func.yItems.length; j++) {
					currentColumn = j;
					String value = row.getString("F" + (j + 1));

					// generate group cells
					if (lastValY[j].length() > 0) {
						if (!value.equals(lastValY[j])) {
							currentGroupValue = lastValY[j];
							// As with top groups, currentRow steps back so the closing group's
							// value is read from the previous row.
							currentRow--;
							DocElement groupCell = (DocElement) groupYCells[j].resolve(con);
							currentRow++;
							// A left group spans groupCountY[j]+1 rows and ends at the current
							// row's top: 20-high rows and a count of 2 give height 60 at
							// y=cellY-60.
							groupCell.height = valCells[0].height * (groupCountY[j] + 1);
							groupCell.x = cellX;
							groupCell.y = cellY - groupCell.height;
							result.children.add(groupCell);
							groupCountY[j] = 0;
						} else {
							// group not changed
							groupCountY[j]++;
						}
					}

					if (value.length() == 0) {
						// generate sum cells
						if (lastValY[j].length() > 0) {
							currentGroupValue = "";
							DocElement sumYCell = (DocElement) sumYCells[j].resolve(con);
							sumYCell.height = valCells[0].height;
							sumYCell.x = cellX;
							sumYCell.y = cellY;
							// A row total stretches from its level to the right edge of the left
							// header area.
							sumYCell.width = baseCell.width - cellX;
							result.children.add(sumYCell);
							groupCountY[j] = 0;
						}
					}

					lastValY[j] = value;
					cellX += groupYCells[j].width;
				}

				// generate measure cells
				int cellX2 = baseCell.width;
				for (int j = func.yItems.length; j < row.fieldSize(); j++) {
					currentColumn = j;
					currentGroupValue = row.getString("F" + (j + 1));
					// Statistic templates repeat cyclically: with two statistics, field offsets
					// 0,1,2,3 use d1,d2,d1,d2, and an empty-field formula shows the field's own
					// value.
					DocElement measureCell = (DocElement) valCells[(j - func.yItems.length) % func.valItems.length]
							.resolve(con);
					measureCell.x = cellX2;
					cellX2 += measureCell.width;
					measureCell.y = cellY;
					measureCell.height = valCells[0].height;
					result.children.add(measureCell);
				}
				cellY += valCells[0].height;
			}
		} // foreach row
		// With rows cleared, a later "n" lookup returns "0".
		rows = null;
		// layout text positions
		result.sizeMode = "autosize";
		result.reloadValues();
		result.sizeMode = "normal";
		return result;
	}
	
	public void loadFrom(HashMap props) {
		super.loadFrom(props);
		leftGroupItems = MapUtil.getString(props, "leftGroupItems", leftGroupItems);
		topGroupItems = MapUtil.getString(props, "topGroupItems", topGroupItems);
		statItems = MapUtil.getString(props, "statItems", statItems);
	}
	
	public HashMap toMap() {
		HashMap result = super.toMap();
		result.put("leftGroupItems", leftGroupItems);
		result.put("topGroupItems", topGroupItems);
		result.put("statItems", statItems);
		// Extra entries are merged last and override same-named keys.
		result.putAll(extraParams);
		return result;
	}

	// an empty field yields the current group value, a group item name yields its cell value
	public Object lookupValue(DbConnection con, String field) {
		// Left items are read from column i of the current row, top items from header row i at the
		// current column; unmatched names and any exception give an empty string.
		String result = "";
		if (field.length() != 0) {
			try {
				for (int i = 0; i < yItems.length; i++) {
					if (field.equals(yItems[i])) {
						return rows.getCellValue(currentRow, i);
					}
				}
				for (int i = 0; i < xItems.length; i++) {
					if (field.equals(xItems[i])) {
						return rows.getCellValue(i, currentColumn);
					}
				}
				return result;
			} catch (Exception e) {
				return result;
			}
		}
		result = currentGroupValue;
		return result;
	}

	// "n" is the row count, "i" the 1-based current row number
	protected Object lookupValue(String name) {
		if (name.equals("n")) {
			if (rows != null) {
				return String.valueOf(rows.size());
			}
			return "0";
		}
		if (name.equals("i")) {
			return new Long(index + 1);
		}
		return super.lookupValue(name);
	}
	
	/**
	 * The copy is built from toMap, so extra entries are merged into its properties.
	 */
	public Object clone() {
		return new CrossTab(context, toMap());
	}
	
}
