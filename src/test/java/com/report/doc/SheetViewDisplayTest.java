package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The sheet view (ContainerNode over SheetGrid) of a table document.
 */
public class SheetViewDisplayTest {
	private Throwable failure;

	/** Runs a step on the event thread and rethrows what it threw. */
	private void onEventThread(final Callable step) throws Throwable {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					step.call();
				} catch (Throwable e) {
					failure = e;
				}
			}
		});
		if (failure != null) {
			throw failure;
		}
	}

	@Test
	public void sheetViewShowsAndEditsTheTable() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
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

				// rows inserted before the selection
				sheet.table.setSelection(0, new CellRange(1, 0, 1, 1));
				sheet.table.insertRows();
				assertEquals("A08", sheet.table.getCell(2, 0).toString());

				// delete clears the selected cells
				sheet.table.setSelection(0, new CellRange(2, 0, 1, 1));
				sheet.table.deleteSelection();
				DocElement cleared = sheet.table.getCell(2, 0);
				assertTrue(cleared == null || cleared.toString().length() == 0);

				// the document that a save writes holds the grid's cells
				String saved = Converter.toText(app.getDocument());
				assertTrue(saved, saved.contains("A07"));
				return null;
			}
		});
	}

	/** The sheet view of a one-column table document, laid out and painted once. */
	private static SheetView open(String csv) throws Exception {
		Application app = new Application();
		app.setDocument(new CsvReader().parse(new java.io.StringReader(csv)));
		SheetView sheet = (SheetView) app.getActiveView();
		// in a window's layout, so that the grid has a visible area
		javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.add(app);
		frame.setSize(800, 600);
		frame.addNotify();
		frame.validate();
		sheet.grid.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
		return sheet;
	}

	private static void mouse(ContainerNode grid, int id, int x, int y) {
		grid.dispatchEvent(new MouseEvent(grid, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** A press in one cell, a drag to another and the release there; a click when they are one. */
	private static void drag(SheetView sheet, int row, int col, int toRow, int toCol) {
		Rectangle from = sheet.table.getCellBounds(row, col), to = sheet.table.getCellBounds(toRow, toCol);
		mouse(sheet.grid, MouseEvent.MOUSE_PRESSED, from.x + 5, from.y + 5);
		if (!from.equals(to))
			mouse(sheet.grid, MouseEvent.MOUSE_DRAGGED, to.x + 5, to.y + 5);
		mouse(sheet.grid, MouseEvent.MOUSE_RELEASED, to.x + 5, to.y + 5);
		if (from.equals(to))
			mouse(sheet.grid, MouseEvent.MOUSE_CLICKED, to.x + 5, to.y + 5);
	}

	/** The column header: what a press 12 pixels into the scroll pane's header reaches. */
	private static TimelineStrip header(SheetView sheet) {
		javax.swing.JScrollPane scroll = (javax.swing.JScrollPane) sheet.getComponent(0);
		java.awt.Point at = SwingUtilities.convertPoint(scroll.getColumnHeader(), 10, 12, scroll);
		return (TimelineStrip) SwingUtilities.getDeepestComponentAt(scroll, at.x, at.y);
	}

	/** A mouse event at x, 12 pixels down, of the column header. */
	private static void header(TimelineStrip strip, int id, int x) {
		strip.dispatchEvent(new MouseEvent(strip, id, 0, 0, x, 12, 1, false, MouseEvent.BUTTON1));
	}

	/** A1 selected and shown, then the point x, y of the grid pressed and dragged into a cell. */
	private static void dragA1From(SheetView sheet, int x, int y, int toRow, int toCol) {
		drag(sheet, 0, 0, 0, 0);
		sheet.grid.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
		mouse(sheet.grid, MouseEvent.MOUSE_MOVED, x, y);
		mouse(sheet.grid, MouseEvent.MOUSE_PRESSED, x, y);
		Rectangle to = sheet.table.getCellBounds(toRow, toCol);
		mouse(sheet.grid, MouseEvent.MOUSE_DRAGGED, to.x + 5, to.y + 5);
		mouse(sheet.grid, MouseEvent.MOUSE_RELEASED, to.x + 5, to.y + 5);
	}

	@Test
	public void fillHandleContinuesASeries() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				SheetView sheet = open("A07\n");
				// the handle at the selection's bottom right corner, dragged two cells down
				Rectangle a1 = sheet.table.getCellBounds(0, 0);
				dragA1From(sheet, a1.x + a1.width, a1.y + a1.height, 2, 0);
				assertEquals("A07", sheet.table.getCell(0, 0).toString());
				assertEquals("A08", sheet.table.getCell(1, 0).toString());
				assertEquals("A09", sheet.table.getCell(2, 0).toString());
				return null;
			}
		});
	}

	@Test
	public void copiedBlockIsPastedAtAnotherCell() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				SheetView sheet = open("a,b\nc,d\n");
				// columns A and B chosen in the header, copied, pasted at D1 through the edit menu's actions
				drag(sheet, 0, 0, 0, 0);
				TimelineStrip strip = header(sheet);
				header(strip, MouseEvent.MOUSE_MOVED, 10);
				header(strip, MouseEvent.MOUSE_PRESSED, 10);
				header(strip, MouseEvent.MOUSE_DRAGGED, sheet.table.columnPixelWidth(0) + 10);
				java.util.HashMap actions = ((EditPopupMenu) sheet.app.getPopupMenu()).createActions();
				((javax.swing.Action) actions.get("copy")).actionPerformed(null);
				drag(sheet, 0, 3, 0, 3);
				((javax.swing.Action) actions.get("paste")).actionPerformed(null);
				assertEquals("a", sheet.table.getCell(0, 3).toString());
				assertEquals("b", sheet.table.getCell(0, 4).toString());
				assertEquals("d", sheet.table.getCell(1, 4).toString());
				assertEquals("a", sheet.table.getCell(0, 0).toString());
				return null;
			}
		});
	}

	@Test
	public void keysTypedAfterARangeGoIntoItsFirstCell() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				SheetView sheet = open("a\n");
				ContainerNode grid = sheet.grid;
				drag(sheet, 0, 2, 1, 3);
				// the first key opens the cell's editor, which takes the next
				grid.keyTyped(new KeyEvent(grid, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
				grid.getEditor().keyTyped(new KeyEvent(grid.getEditor(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'y'));
				// a press elsewhere closes the editor and writes the cell back
				drag(sheet, 3, 0, 3, 0);
				assertEquals("xy", sheet.table.getCell(0, 2).toString());
				return null;
			}
		});
	}

	@Test
	public void rightClickMenuMergesSplitsAndInsertsAColumn() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				SheetView sheet = open("a,b\n");
				java.util.HashMap actions = ((DocContextMenu) sheet.grid.getComponentPopupMenu()).getActions();
				drag(sheet, 0, 1, 0, 1);
				((javax.swing.Action) actions.get("insertCol")).actionPerformed(null);
				assertEquals("b", sheet.table.getCell(0, 2).toString());
				drag(sheet, 0, 0, 0, 1);
				((javax.swing.Action) actions.get("merge")).actionPerformed(null);
				assertTrue(sheet.table.isCoveredBySpan(0, 1));
				((javax.swing.Action) actions.get("merge")).actionPerformed(null);
				assertFalse(sheet.table.isCoveredBySpan(0, 1));
				// two columns inserted inside a merged A1:B1 widen it by two
				((javax.swing.Action) actions.get("merge")).actionPerformed(null);
				int b = sheet.table.columnPixelWidth(0) + 10;
				header(header(sheet), MouseEvent.MOUSE_PRESSED, b);
				header(header(sheet), MouseEvent.MOUSE_DRAGGED, b + sheet.table.columnPixelWidth(1));
				((javax.swing.Action) actions.get("insertCol")).actionPerformed(null);
				assertTrue(sheet.table.isCoveredBySpan(0, 3));
				return null;
			}
		});
	}

	@Test
	public void columnHeaderDragsAWidthAndSelectsAColumnToDelete() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				SheetView sheet = open("a,b,c\n");
				// at twice the size, a drag is still in screen pixels
				sheet.documentView.setZoom(2);
				// the border between A and B dragged 40 pixels right in the header
				int border = sheet.table.columnPixelWidth(0);
				TimelineStrip strip = header(sheet);
				header(strip, MouseEvent.MOUSE_MOVED, border);
				header(strip, MouseEvent.MOUSE_PRESSED, border);
				header(strip, MouseEvent.MOUSE_DRAGGED, border + 40);
				assertEquals(border + 40, sheet.table.columnPixelWidth(0));
				// a click on B's header selects the column; Delete removes it
				int b = border + 40 + 10;
				header(strip, MouseEvent.MOUSE_MOVED, b);
				header(strip, MouseEvent.MOUSE_PRESSED, b);
				header(strip, MouseEvent.MOUSE_CLICKED, b);
				sheet.grid.keyPressed(new KeyEvent(sheet.grid, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
				assertEquals("c", sheet.table.getCell(0, 1).toString());
				// a column inserted before it then moves it one column, not two; the click opens B1's
				// editor, the right button's press on the grid for its menu closes it
				drag(sheet, 0, 1, 0, 1);
				Rectangle b1 = sheet.table.getCellBounds(0, 1);
				sheet.grid.dispatchEvent(new MouseEvent(sheet.grid, MouseEvent.MOUSE_PRESSED, 0, 0, b1.x + 5, b1.y + 5, 1, false, MouseEvent.BUTTON3));
				((javax.swing.Action) ((DocContextMenu) sheet.grid.getComponentPopupMenu()).getActions().get("insertCol")).actionPerformed(null);
				assertEquals("c", sheet.table.getCell(0, 2).toString());
				// columns B to E, past the last one with a width of its own, deleted: A keeps its width
				header(strip, MouseEvent.MOUSE_PRESSED, b);
				header(strip, MouseEvent.MOUSE_DRAGGED, b + sheet.table.columnPixelWidth(1) * 3 + 10);
				sheet.grid.keyPressed(new KeyEvent(sheet.grid, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
				assertEquals(border + 40, sheet.table.columnPixelWidth(0));
				return null;
			}
		});
	}

	@Test
	public void selectionBorderDraggedMovesTheCells() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				SheetView sheet = open("a,b\n");
				// A1's left border, pressed and dragged to C2
				Rectangle a1 = sheet.table.getCellBounds(0, 0);
				dragA1From(sheet, a1.x + 1, a1.y + a1.height / 2, 1, 2);
				assertEquals("a", sheet.table.getCell(1, 2).toString());
				DocElement left = sheet.table.getCell(0, 0);
				assertTrue(left == null || left.toString().length() == 0);
				assertEquals("b", sheet.table.getCell(0, 1).toString());
				return null;
			}
		});
	}
	@Test
	public void cellHoldingAnotherElementMovesWithAnInsertedRow() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				DocumentContext doc = new CsvReader().parse(new java.io.StringReader("a\n"));
				Group table = (Group) doc.secondaryLayers.get(0);
				Cell2 cell = new Cell2(doc);
				cell.row = 1;
				cell.col = 1;
				DocElement box = new DocElement(doc);
				DocElement.setText(box, "x");
				cell.setInnerElement(box);
				table.children.add(cell);
				Application app = new Application();
				app.setDocument(doc);
				SheetView sheet = (SheetView) app.getActiveView();
				sheet.table.setSelection(0, new CellRange(0, 0, 1, 1));
				sheet.grid.insertRow();
				assertEquals("x", sheet.table.getCell(2, 1).toString());
				return null;
			}
		});
	}
	@Test
	public void rowsBelowTheWindowAreScrolledTo() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				StringBuffer csv = new StringBuffer();
				for (int i = 1; i <= 60; i++)
					csv.append(i).append('\n');
				SheetView sheet = open(csv.toString());
				Rectangle last = sheet.table.getCellBounds(59, 0);
				sheet.grid.scrollRectToVisible(last);
				assertTrue(sheet.grid.getVisibleRect().contains(last));
				return null;
			}
		});
	}

	/** The first run of a cell's text. */
	private static Block runOf(SheetView sheet, int row, int col) {
		return (Block) ((DocParagraph) sheet.table.getCell(row, col).children.get(0)).children.get(0);
	}

	@Test
	public void styleBrushPaintsABoldCellOnADraggedRange() throws Throwable {
		onEventThread(new Callable() {
			public Object call() throws Exception {
				SheetView sheet = open("a,b,c\n");
				runOf(sheet, 0, 0).bold = true;
				// A1 clicked, the brush turned on, B1:C1 dragged with the brush's cursor
				drag(sheet, 0, 0, 0, 0);
				sheet.app.toolbar.brushButton.doClick();
				Rectangle b1 = sheet.table.getCellBounds(0, 1);
				mouse(sheet.grid, MouseEvent.MOUSE_MOVED, b1.x + 5, b1.y + 5);
				drag(sheet, 0, 1, 0, 2);
				assertTrue(runOf(sheet, 0, 1).bold);
				assertTrue(runOf(sheet, 0, 2).bold);
				assertEquals("b", sheet.table.getCell(0, 1).toString());
				return null;
			}
		});
	}
}
