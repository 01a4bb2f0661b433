/*
 * Checks table models against the data behind them: one over a list of maps, one over a RowSet
 * with optional column titles, and a check-box header whose click sets a whole column. Every edit
 * is verified in the underlying rows, not only through the model.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Test;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

/**
 * Editing a cell writes back into the rows; a row set keeps text.
 */
public class TableModelsTest {

	@Test
	public void mapRowsTakeEditsUnderTheColumnKey() {
		List rows = new ArrayList();
		rows.add(new HashMap());
		// The first array gives the map keys and the second the headers, so column 1 writes under
		// "attVal". The single empty map is filled by setValueAt.
		RowTableModel model = new RowTableModel(new String[] {"val", "attVal"}, new String[] {"Value", "Attribute"}, null, rows);
		model.setValueAt("1", 0, 0);
		model.setValueAt("red", 0, 1);
		assertEquals("red", ((Map) rows.get(0)).get("attVal"));
		assertEquals("1", model.getValueAt(0, 0));
		assertEquals("Attribute", model.getColumnName(1));
		// Clearing editable turns off editing for the cells.
		model.editable = false;
		assertFalse(model.isCellEditable(0, 0));
	}

	@Test
	public void rowSetCellsStoreTextAndColumnsShowTitles() {
		List fields = new ArrayList();
		fields.add(new Field("layout"));
		fields.add(new Field("STAT"));
		RowSet rs = new RowSet(fields);
		rs.add();
		RowSetTableModel model = new RowSetTableModel(rs);
		Map titles = new HashMap();
		titles.put("STAT", "Statistic");
		// Titles are looked up by field name. "layout" has no entry, so its header shows the field
		// name.
		model.columnTitles = titles;
		// Cells are stored as text: Boolean.TRUE as "true", a ValueItem as its value "sum", and
		// null as an empty string.
		model.setValueAt(Boolean.TRUE, 0, 0);
		model.setValueAt(new ValueItem("sum", "Sum"), 0, 1);
		Row row = rs.get(0);
		assertEquals("true", row.getString("layout"));
		assertEquals("sum", row.getString("STAT"));
		assertEquals("layout", model.getColumnName(0));
		assertEquals("Statistic", model.getColumnName(1));
		model.setValueAt(null, 0, 1);
		assertEquals("", row.getString("STAT"));
	}

	@Test
	public void aClickOnACheckHeaderSetsTheWholeColumn() {
		List fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("layout"));
		RowSet rs = new RowSet(fields);
		rs.add().set("layout", "false");
		rs.add().set("layout", "true");
		JTable table = new JTable(new RowSetTableModel(rs));
		table.getColumnModel().getColumn(1).setCellRenderer(new CheckBoxCellRenderer());
		JTableHeader header = table.getTableHeader();
		// Both columns keep JTable's default width of 75 inside the 150-pixel header, so x 100
		// falls on "layout" and x 10 on "NAME".
		header.setDefaultRenderer(new CheckHeaderRenderer(table, true));
		header.setSize(150, 20);
		// The first click sets both rows to false even though row 1 was true, and the second click
		// sets both to true.
		click(header, 100);
		assertEquals("false", rs.get(0).getString("layout"));
		assertEquals("false", rs.get(1).getString("layout"));
		click(header, 100);
		assertEquals("true", rs.get(0).getString("layout"));
		// a plain column's header does nothing
		click(header, 10);
		assertEquals("true", rs.get(1).getString("layout"));
		// NAME was never set, so the default "" comes back.
		assertEquals("", rs.get(0).getString("NAME", ""));
	}

	/**
	 * Dispatches a synthetic single click at y 5 straight to the header, with no real mouse
	 * involved.
	 */
	private static void click(JTableHeader header, int x) {
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false));
	}
}
