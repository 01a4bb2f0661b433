package com.hg.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.report.doc.ListChoiceDialog;

/**
 * Choosing from a list: the dialog shows the items as table rows and gives back the selected
 * ones once confirmed.
 */
public class ListChoiceDialogDisplayTest {

	@Test
	public void theSelectedRowsComeBackAsItems() {
		ListChoiceDialog dlg = new ListChoiceDialog(new String[] {"sum", "avg", "count"}, "Statistic");
		assertEquals("Statistic", dlg.table.getColumnName(0));
		dlg.table.setRowSelectionInterval(1, 2);
		dlg.onOk();
		assertTrue(dlg.confirmed);
		assertEquals("avg", dlg.getSelectedItem());
		assertArrayEquals(new String[] {"avg", "count"}, dlg.getSelectedItems());
		dlg.dispose();
	}
}
