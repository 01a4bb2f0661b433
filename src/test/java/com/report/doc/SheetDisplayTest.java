package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.hg.swing.FileChooser;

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
				} catch (AssertionError e) {
					failure = new Exception(e);
				}
			}
		});
		if (failure != null) {
			throw failure;
		}
	}

	/** The designer showing a document in a frame, as its window does. */
	private static Application show(DocumentContext doc) {
		Application app = new Application();
		app.setDocument(doc);
		javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.add(app);
		frame.setSize(800, 600);
		frame.addNotify();
		frame.validate();
		return app;
	}

	/** A one-cell table floating on a text document's page, as the designer shows it. */
	private static SheetPanel newSheet() {
		DocumentContext doc = ImageLoader.newTextDoc("");
		Group table = new Group(doc);
		table.setSpan(1, 1);
		doc.secondaryLayers.add(table);
		return (SheetPanel) ((SheetHost) show(doc).getActiveView()).widgets.get(0);
	}

	@Test
	public void tableAddedFromThePageEditorsAddMenuIsClickedTypedIntoAndGrown() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				DocumentContext doc = new DocumentContext();
				doc.setView(DocumentContext.TYPE_PAGE);
				Application app = show(doc);
				((Editor) app.getEditor()).handle(15, "", null);
				sheet = (SheetPanel) ((Editor) app.getEditor()).pageEditor.elementEditor;
				// selected by a click on its frame, outside any cell, the keys do nothing
				mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, 1, 1);
				assertFalse(sheet.hasSelection());
				for (int code : new int[] { java.awt.event.KeyEvent.VK_DELETE, java.awt.event.KeyEvent.VK_BACK_SPACE })
					sheet.handleKeyPressed(new java.awt.event.KeyEvent(sheet, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, code,
							java.awt.event.KeyEvent.CHAR_UNDEFINED));
				drag(0, 0, 0, 0);
				// the click opened the cell's editor, which has the focus and so the keys
				Widget editor = (Widget) sheet.children.get(0);
				editor.getKeyListeners()[0].keyTyped(new java.awt.event.KeyEvent(editor, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
						java.awt.event.KeyEvent.VK_UNDEFINED, 'x'));
				// a click on the editor commits it; a press selects the table for its menu
				editor.dispatchEvent(new java.awt.event.MouseEvent(editor, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false,
						java.awt.event.MouseEvent.BUTTON1));
				assertEquals(0, sheet.getComponentCount());
				mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, app.getPixelSize() + 10, app.getPixelSize() + 5);
				((javax.swing.Action) new DocContextMenu(app).getActions().get("insertCol")).actionPerformed(null);
				Group g = (Group) ((DocParagraph) app.getDocument().primaryLayers.get(1)).children.get(0);
				assertEquals("24,24,24,24", g.rowHeights);
				assertEquals(5, g.colWidths.split(",").length);
				assertTrue(g.toString(), g.toString().contains("x"));
				// Ctrl+Delete on a table that stands as a page clears the selected cells, as Delete does
				drag(0, 0, 0, 3);
				sheet.handleKeyPressed(new java.awt.event.KeyEvent(sheet, java.awt.event.KeyEvent.KEY_PRESSED, 0,
						java.awt.event.InputEvent.CTRL_DOWN_MASK, java.awt.event.KeyEvent.VK_DELETE, java.awt.event.KeyEvent.CHAR_UNDEFINED));
				sheet.syncToModel();
				assertFalse(g.toString(), g.toString().contains("x"));
			}
		});
	}

	@Test
	public void tableWidgetPastesMergesInsertsAndSyncs() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				sheet = newSheet();
				sheet.setSize(400, 200);
				// painting needs the widget's drag frame, made when the widget is set up
				BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
				sheet.paint(img.getGraphics());

				// lines ended as a spreadsheet program puts them on the clipboard
				sheet.pasteText("Region,Sales\r\nNorth,12\r\nSouth,7");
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

				// the document that a save writes holds the table as it is now
				DocumentContext saved = sheet.app.getDocument();
				Group g = (Group) saved.secondaryLayers.get(0);
				assertEquals(4, g.rowHeights.split(",").length);
				assertEquals(2, g.colWidths.split(",").length);
				assertTrue(g.toString(), g.toString().contains("South"));
			}
		});
	}
	@Test
	public void importsAnXlsChosenInTheFileChooser() throws Exception {
		java.io.File xls = java.io.File.createTempFile("sheet", ".xls");
		xls.deleteOnExit();
		org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
		org.apache.poi.hssf.usermodel.HSSFSheet s = book.createSheet("one");
		s.createRow(0).createCell(0).setCellValue("Pen");
		s.getRow(0).createCell(1).setCellValue(2);
		s.createRow(1).createCell(1).setCellValue("Ink");
		java.io.FileOutputStream out = new java.io.FileOutputStream(xls);
		book.write(out);
		out.close();
		onEventThread(new Runnable() {
			public void run() {
				sheet = newSheet();
			}
		});
		// the chooser opens in a modal dialog; the test picks the file in it and approves
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sheet.importExcel();
			}
		});
		FileChooser chooser = null;
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50);
			java.awt.Window[] windows = java.awt.Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if (windows[w].isShowing() && windows[w] instanceof javax.swing.JDialog
						&& ((javax.swing.JDialog) windows[w]).getContentPane().getComponent(0) instanceof FileChooser) {
					chooser = (FileChooser) ((javax.swing.JDialog) windows[w]).getContentPane().getComponent(0);
				}
			}
		}
		assertNotNull("file chooser", chooser);
		final FileChooser shown = chooser;
		final java.io.File file = xls;
		onEventThread(new Runnable() {
			public void run() {
				shown.setSelectedFile(file);
				shown.approveSelection();
			}
		});
		onEventThread(new Runnable() {
			public void run() {
				assertEquals("Pen", sheet.getCellText(0, 0));
				assertEquals("2", sheet.getCellText(0, 1));
				assertEquals("Ink", sheet.getCellText(1, 1));
			}
		});
	}

	/** A mouse event at x, y of the table widget, to the listeners it set up. */
	private void mouse(int id, int x, int y) {
		sheet.dispatchEvent(new java.awt.event.MouseEvent(sheet, id, 0, 0, x, y, 1, false, java.awt.event.MouseEvent.BUTTON1));
	}

	/** The pointer moved into a cell, pressed, dragged to another and released; a click when they are one. */
	private void drag(int row, int col, int toRow, int toCol) {
		int pix = sheet.app.getPixelSize();
		java.awt.Rectangle from = sheet.cellBounds(row, col), to = sheet.cellBounds(toRow, toCol);
		mouse(java.awt.event.MouseEvent.MOUSE_MOVED, pix + from.x + from.width / 2, pix + from.y + 5);
		mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, pix + from.x + from.width / 2, pix + from.y + 5);
		if (!from.equals(to))
			mouse(java.awt.event.MouseEvent.MOUSE_DRAGGED, pix + to.x + to.width / 2, pix + to.y + 5);
		mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, pix + to.x + to.width / 2, pix + to.y + 5);
		if (from.equals(to))
			mouse(java.awt.event.MouseEvent.MOUSE_CLICKED, pix + to.x + to.width / 2, pix + to.y + 5);
	}

	/** A table widget of two rows by two columns, its second row's first cell empty. */
	private void openTwoByTwo() {
		sheet = newSheet();
		sheet.pasteText("a,b\n,d");
	}

	@Test
	public void rowOrColumnInsertedInsideABlockGrowsItByOne() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				openTwoByTwo();
				sheet.mergeRange(0, 0, 1, 1);
				sheet.selStart = new java.awt.Point(0, 1);
				sheet.insertRow();
				assertEquals(3, sheet.cells[0][0].rowSpan);
				openTwoByTwo();
				sheet.mergeRange(0, 0, 1, 1);
				sheet.selStart = new java.awt.Point(1, 0);
				sheet.insertColumn();
				assertEquals(3, sheet.cells[0][0].colSpan);
			}
		});
	}

	@Test
	public void rangeDraggedThenTypedIntoItsFirstCell() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				openTwoByTwo();
				drag(1, 0, 1, 1);
				assertTrue(sheet.cells[1][1].selected);
				sheet.handleKeyTyped(new java.awt.event.KeyEvent(sheet, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, 'x'));
				// a press in the widget commits the cell's editor
				mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, sheet.app.getPixelSize() + 10, sheet.app.getPixelSize() + 5);
				assertEquals("x", sheet.getCellText(1, 0));
			}
		});
	}

	@Test
	public void columnEdgeDraggedResizesTheColumn() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				openTwoByTwo();
				int pix = sheet.app.getPixelSize(), width = sheet.colWidths[0];
				int edge = pix + sheet.cellBounds(0, 1).x;
				mouse(java.awt.event.MouseEvent.MOUSE_MOVED, edge + 1, pix + 5);
				mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, edge + 1, pix + 5);
				mouse(java.awt.event.MouseEvent.MOUSE_DRAGGED, edge - 39, pix + 5);
				mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, edge - 39, pix + 5);
				mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, edge - 39, pix + 5);
				assertEquals((width - 40) / pix * pix, sheet.colWidths[0]);
			}
		});
	}
	@Test
	public void copiedCellsArePastedAtAnotherCell() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				openTwoByTwo();
				// the first row dragged over, copied and pasted at the second through the edit menu
				drag(0, 0, 0, 1);
				java.util.HashMap actions = ((EditPopupMenu) sheet.app.getPopupMenu()).createActions();
				((javax.swing.Action) actions.get("copy")).actionPerformed(null);
				drag(1, 0, 1, 0);
				((javax.swing.Action) actions.get("paste")).actionPerformed(null);
				assertEquals("a", sheet.getCellText(1, 0));
				assertEquals("b", sheet.getCellText(1, 1));
				assertEquals("a", sheet.getCellText(0, 0));
			}
		});
	}
	@Test
	public void ctrlDeleteRemovesTheTableFromItsPage() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				openTwoByTwo();
				SheetHost page = (SheetHost) sheet.getParent();
				drag(1, 1, 1, 1);
				sheet.handleKeyPressed(new java.awt.event.KeyEvent(sheet, java.awt.event.KeyEvent.KEY_PRESSED, 0,
						java.awt.event.InputEvent.CTRL_DOWN_MASK, java.awt.event.KeyEvent.VK_DELETE, java.awt.event.KeyEvent.CHAR_UNDEFINED));
				assertFalse(page.widgets.contains(sheet));
			}
		});
	}
	@Test
	public void rightClickMenuMergesTheDraggedCells() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				openTwoByTwo();
				java.awt.Window window = SwingUtilities.getWindowAncestor(sheet);
				window.setVisible(true);
				try {
					drag(0, 0, 0, 1);
					int pix = sheet.app.getPixelSize();
					sheet.dispatchEvent(new java.awt.event.MouseEvent(sheet, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0,
							pix + 10, pix + 5, 1, false, java.awt.event.MouseEvent.BUTTON3));
					DocContextMenu menu = (DocContextMenu) sheet.getComponentPopupMenu();
					((javax.swing.Action) menu.getActions().get("merge")).actionPerformed(null);
					assertEquals(2, sheet.cells[0][0].colSpan);
					assertSame(sheet.cells[0][0], sheet.cells[0][1].merged);
					// the merged first cell is saved with its spans and reopens merged
					Group saved = (Group) Converter.fromXml(Converter.toXml(sheet.app.getDocument()).getRootElement()).secondaryLayers.get(0);
					assertEquals(2, saved.getCell(0, 0).colSpan);
				} finally {
					window.dispose();
				}
			}
		});
	}
}
