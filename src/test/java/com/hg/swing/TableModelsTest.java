package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
		RowTableModel model = new RowTableModel(new String[] {"val", "attVal"}, new String[] {"Value", "Attribute"}, null, rows);
		model.setValueAt("1", 0, 0);
		model.setValueAt("red", 0, 1);
		assertEquals("red", ((Map) rows.get(0)).get("attVal"));
		assertEquals("1", model.getValueAt(0, 0));
		assertEquals("Attribute", model.getColumnName(1));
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
		model.columnTitles = titles;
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
}
