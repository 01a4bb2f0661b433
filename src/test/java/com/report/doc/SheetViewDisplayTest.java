package com.report.doc;

import static org.junit.Assert.assertEquals;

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
