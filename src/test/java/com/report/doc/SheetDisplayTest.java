package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The table widget on a page (SheetPanel), as the designer makes it for a table.
 */
public class SheetDisplayTest {
	private Exception failure;

	private SheetPanel sheet;

	private void onEventThread(final Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (RuntimeException e) {
					failure = e;
				}
			}
		});
		if (failure != null) {
			throw failure;
		}
	}

	@Test
	public void tableWidgetPastesMergesInsertsAndSyncs() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				Application app = new Application();
				DocumentContext doc = ImageLoader.newTextDoc("");
				app.setDocument(doc);
				Group table = new Group(doc);
				table.setSpan(1, 1);
				sheet = (SheetPanel) Widget.create(app, table);
				sheet.setSize(400, 200);
				// painting needs the widget's drag frame, made when the widget is set up
				BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
				sheet.paint(img.getGraphics());

				sheet.pasteText("Region,Sales\nNorth,12\nSouth,7");
				assertEquals("Sales", sheet.getCellText(0, 1));
				assertEquals("7", sheet.getCellText(2, 1));

				sheet.mergeRange(0, 0, 0, 1);
				assertEquals(2, sheet.getCurrentCell().colSpan);
				assertSame(sheet.getCurrentCell(), sheet.cells[0][1].merged);
				sheet.splitCell();
				assertEquals(1, sheet.getCurrentCell().colSpan);
				assertEquals(null, sheet.cells[0][1].merged);

				sheet.selStart.y = 1;
				sheet.insertRow();
				assertEquals("", sheet.getCellText(1, 0));
				assertEquals("North", sheet.getCellText(2, 0));

				Group g = (Group) sheet.syncToModel();
				assertEquals(4, g.rowHeights.split(",").length);
				assertEquals(2, g.colWidths.split(",").length);
				assertNotNull(g.toString());
				assertTrue(g.toString(), g.toString().contains("South"));
			}
		});
	}
}
