package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The sheet view (ContainerNode over SheetGrid) of a table document.
 */
public class SheetViewDisplayTest {
	private Exception failure;

	@Test
	public void sheetViewShowsAndEditsTheTable() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Application app = new Application();
					DocumentContext doc = new CsvReader().parse(new java.io.StringReader("a,b\nc,d\n"));
					app.setDocument(doc);
					// a table document is shown in the sheet view
					SheetView sheet = (SheetView) app.getActiveView();
					assertEquals("d", sheet.table.getCell(1, 1).toString());
					sheet.setSize(400, 300);
					sheet.doLayout();
					sheet.grid.setSize(400, 300);
					BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
					sheet.grid.paint(img.getGraphics());
					sheet.grid.pasteText("A07,x\nA08,y");
					assertEquals("A08", sheet.table.getCell(1, 0).toString());

					// merge a range, then split it
					sheet.table.setSelection(0, new CellRange(0, 0, 1, 2));
					sheet.table.mergeSelectedCells();
					assertTrue(sheet.table.isCoveredBySpan(0, 1));
					sheet.table.unmergeSelectedCells();
					assertFalse(sheet.table.isCoveredBySpan(0, 1));

					// a column width, then rows inserted before the selection
					sheet.table.setColumnWidth(1, 120);
					assertEquals(120, sheet.table.columnPixelWidth(1));
					sheet.table.setSelection(0, new CellRange(1, 0, 1, 1));
					sheet.table.insertRows();
					assertEquals("A08", sheet.table.getCell(2, 0).toString());

					// delete clears the selected cells
					sheet.table.setSelection(0, new CellRange(2, 0, 1, 1));
					sheet.table.deleteSelection();
					DocElement cleared = sheet.table.getCell(2, 0);
					assertTrue(cleared == null || cleared.toString().length() == 0);

					// the grid goes back into the document's table
					Group back = sheet.table.commitToTable();
					assertTrue(back.toString(), back.toString().contains("A07"));
				} catch (Exception e) {
					failure = e;
				}
			}
		});
		if (failure != null) {
			throw failure;
		}
	}
}
