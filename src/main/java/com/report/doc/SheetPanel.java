/*
 * Edits a table element as a grid of cells inside a widget. loadModel parses the group's
 * comma-separated row heights and column widths into pixel arrays, places the group's cells into a
 * two-dimensional array, fills empty slots, scales the sizes to the widget's interior and links
 * each slot covered by a span to the cell that owns it through merged. Mouse, key and drop
 * handlers keep a rectangular selection in selStart and selEnd, resize rows and columns when a
 * cell edge is dragged, and open an inline editor widget on one cell at a time. Structural edits
 * (insert, delete, merge, split) change the arrays and then call resizeGrid or fitToBounds, which
 * end in recomputeCellBounds so every cell's row, col and bounds match its slot. syncToModel
 * writes the arrays and every cell back into the group.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.data.RowSet;
import com.hg.swing.Dialogs;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FileChooser;
import com.hg.swing.Resource;
import com.hg.util.ClsUtil;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.im.InputMethodRequests;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * The widget's element is always a Group. The arrays and the cell grid below are a working copy of
 * it, and syncToModel writes that copy back.
 */
public class SheetPanel extends Widget {
	/**
	 * Sizes are in pixels at the current scale. loadModel converts them with app.toPixels, and
	 * syncToModel and extractSelection convert them back with app.toUnits. rowHeights.length and
	 * colWidths.length define the grid's shape, so they must stay equal to cells.length and
	 * cells[r].length.
	 */
	public int[] rowHeights, colWidths;
	/**
	 * Indexed as cells[row][col], and every slot is non-null once loadModel finishes. A slot
	 * covered by another cell's span keeps its own cell object, but its merged field points to the
	 * owning cell. The owner has merged null and a rowSpan or colSpan greater than 1.
	 */
	public Cell2[][] cells;
	/**
	 * The inline editor opened by beginEdit. It is non-null together with editingCell while a cell
	 * is edited. applyProperty also assigns this field while it builds each cell's new element.
	 */
	private Widget editor;
	/**
	 * The document scale used by the last loadModel. paintComponent compares it with the current
	 * scale and rebuilds the grid when they differ.
	 */
	private double zoom = 1;
	/**
	 * Set by updateHoverCursor while the pointer is inside a cell-edge zone. handleDrag and
	 * handleRelease read it to choose between resizing and selecting.
	 */
	private boolean resizing = false;
	/**
	 * x holds a column and y holds a row. selStart is the top-left and selEnd the bottom-right of
	 * an inclusive rectangle. selectRange stores the Point objects it is given, and several
	 * methods move selStart in place for a moment and then restore it.
	 */
	public Point selStart = new Point(0, 0), selEnd = new Point(0, 0);
	private Cell2 editingCell = null;

	/**
	 * Builds the grid from the group before the flags are set. canSelect is overridden below to
	 * return true whatever selectable holds.
	 */
	public SheetPanel(Application app, Group group) {
		super(app, group);
		loadModel(group);
		movable = false;
		selectable = false;
	}
	@Override
	public boolean canSelect() {
		return true;
	}

	/**
	 * Rebuilds every pixel array and the grid from the group's stored strings, so any changes to
	 * the arrays that were not synced are replaced. It also runs on a scale change and after an
	 * Excel import.
	 */
	private void loadModel(Group group) {
		group.prepare();
		// element is replaced first, because fitToBounds and cellBounds read the new group's inset
		// and padding.
		this.element = group;
		zoom = getDocument().scale;
		// String.split drops trailing empty entries, so "20,30," gives two rows and not three.
		// NumberUtil.parseDouble is given 20 as the default for rows and 60 for columns.
		String[] rowStr = group.rowHeights.split(",");
		String[] colStr = group.colWidths.split(",");
		rowHeights = new int[rowStr.length];
		colWidths = new int[colStr.length];
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = app.toPixels((double) NumberUtil
					.parseDouble((Object) rowStr[i], 20));
		}
		for (int i = 0; i < colWidths.length; i++) {
			colWidths[i] = app.toPixels((double) NumberUtil
					.parseDouble((Object) colStr[i], 60));
		}
		// The grid's shape comes only from the size strings and not from the number of child
		// cells.
		cells = new Cell2[rowHeights.length][colWidths.length];
		// copy cells to grid structure
		for (int i = 0; i < group.children.size(); i++) {
			if (group.children.get(i) instanceof Cell2) {
				Cell2 cell = (Cell2) group.children.get(i);
				if (cell.row >= 0 && cell.row < cells.length && cell.col >= 0
						&& cell.col < cells[cell.row].length) {
					cells[cell.row][cell.col] = cell;
				}
			}
		}
		// fill in missing cells
		for (int r = 0; r < rowHeights.length; r++) {
			for (int c = 0; c < colWidths.length; c++) {
				if (cells[r][c] == null) {
					cells[r][c] = createCell(colWidths[c], rowHeights[r]);
				}
			}
		}
		// fitToBounds runs before spans are linked. Through recomputeCellBounds it renumbers every
		// cell's row and col to its slot and sets its bounds for the widget's current size.
		fitToBounds();
		// compute merged cells
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < colWidths.length; j++) {
				Cell2 cell = cells[i][j];
				if (cell.merged == null
						&& (cell.rowSpan > 1 || cell.colSpan > 1)) {
					for (int r = 0; r < cell.rowSpan; r++) {
						for (int c = 0; c < cell.colSpan; c++) {
							if (i + r < rowHeights.length)
								cells[i + r][j + c].merged = cell;
						}
					}
					cell.merged = null;
				}
			}
		}
	}

	/**
	 * The new cell belongs to the group's context. Its row and col are set later by
	 * recomputeCellBounds, and the width and height given are the pixel sizes the caller passes.
	 */
	private Cell2 createCell(int w, int h) {
		Cell2 cell = new Cell2(element.context);
		cell.width = w;
		cell.height = h;
		return cell;
	}

	/**
	 * Makes the cell under the dragged item the only selection. drop pastes at selStart, so the
	 * item lands in that cell.
	 */
	public void dragOver(DropTargetDragEvent evt) {
		Cell2 cell = cellAt(evt.getLocation());
		if (cell != null) {
			selectCell(new Point(cell.col, cell.row));
			repaint();
		}
	}

	/**
	 * Painting uses a clipped copy inset by app.getPixelSize() on each side. hadSelection is read first
	 * because it later decides whether the group overlay is drawn.
	 */
	protected void paintComponent(Graphics g) {
		boolean hadSelection = hasSelection();
		Graphics2D gg = (Graphics2D) g;
		Graphics2D g2 = (Graphics2D) gg.create(app.getPixelSize(), app.getPixelSize(),
				getWidth() - app.getPixelSize() * 2 + 1, getHeight()
						- app.getPixelSize() * 2 + 1);
		// paint insets
		if (stretch) {
			paintFrame(g2, new Rectangle(0, 0, getWidth() - app.getPixelSize() * 2,
					getHeight() - app.getPixelSize() * 2), app.getPixelSize());
		}
		// The cells are not drawn through g2. Each one gets its own graphics taken from g at
		// cellBounds plus the pixel margin.
		g2.scale(app.getScale(), app.getScale());
		// paint table
		Shape shape = element.applyClip(g2);
		// The scale check runs during painting, so a zoom change rebuilds the grid before the
		// cells are drawn.
		if (getDocument().scale != zoom) {
			loadModel((Group) element);
		}
		// paint table grid
		Color selColor = UIManager.getColor("Table.selectionBackground");
		if (selColor == null)
			selColor = Color.LIGHT_GRAY;
		selColor = new Color(selColor.getRed(), selColor.getGreen(), selColor
				.getBlue(), 128);
		// Covered slots and the cell being edited are skipped. An owner paints across its whole
		// span, because cellBounds adds up the spanned rows and columns.
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < colWidths.length; j++) {
				Rectangle r = cellBounds(i, j);
				r.setLocation(r.x + app.getPixelSize(), r.y + app.getPixelSize());
				if (!cells[i][j].equals(editingCell)
						&& cells[i][j].merged == null) {
					// && binds tighter than ||, so the test is (colSpan > 1 and width equals one
					// column) or (rowSpan > 1 and height equals one row). It catches a spanning
					// cell that still has single-slot bounds and stretches it to the full span.
					if ((cells[i][j].colSpan > 1
							&& cells[i][j].width == colWidths[j] || cells[i][j].rowSpan > 1
							&& cells[i][j].height == rowHeights[i])) {
						cells[i][j].setBounds(cellBounds(i, j));
					}
					cells[i][j].layout();
					// Each cell's context takes the current app scale just before it paints.
					cells[i][j].context.scale = app.getScale();
					// An unrotated cell gets graphics clipped to its rectangle plus one pixel, so
					// the frame's right and bottom lines are not cut off.
					if (cells[i][j].rotation == 0) {
						Graphics2D g3 = (Graphics2D) g.create(r.x, r.y,
								r.width + 1, r.height + 1);
						paintFrame(g3, r, app.getPixelSize());
						g3.scale(app.getScale(), app.getScale());
						if (isCellShifted(cells[i][j])) {
							cells[i][j].width--;
							cells[i][j].height--;
						}
						// An empty cell in dimension mode is painted with the static
						// TextPainter.plain flag set. The finally block clears the flag even if
						// paint throws, so later painting does not stay in plain mode.
						if (app.showDimensions()
								&& cells[i][j].unwrap().toString().length() == 0) {
							try {
								TextPainter.plain = true;
								cells[i][j].paint(g3);
							} finally {
								TextPainter.plain = false;
							}
						} else {
							cells[i][j].paint(g3);
						}
						if (isCellShifted(cells[i][j])) {
							cells[i][j].width++;
							cells[i][j].height++;
						}
						if (app.showDimensions()) {
							paintOverlay(g3, cells[i][j].unwrap(), 4, 4,
									XFont.defaultFontSize);
						}
						g3.dispose();
					} else {
						// The square's side is the cell's diagonal, rounded up, so every rotation
						// fits inside it. For example, a 30 by 40 cell gives sqrt(900 + 1600) =
						// 50. The square starts 10 left of and 5 above the cell, turns about its
						// centre (25,25), and is then moved back by (10,5) so the cell's origin
						// lines up again.
						int maxSize = (int) Math.ceil(Math.pow(Math.pow(
								r.width, 2)
								+ Math.pow(r.height, 2), 0.5));
						Graphics2D g3 = (Graphics2D) g.create(r.x
								- (maxSize - r.width) / 2, r.y
								- (maxSize - r.height) / 2, maxSize, maxSize);
						g3.transform(AffineTransform.getRotateInstance(Math
								.toRadians(cells[i][j].rotation), maxSize / 2,
								maxSize / 2));
						g3.translate((maxSize - r.width) / 2,
								(maxSize - r.height) / 2);
						g3.scale(app.getScale(), app.getScale());
						cells[i][j].paint(g3);
						g3.dispose();
					}
					// Cells whose inner element is a ColumnFormat also get the icon that
					// TextWidget.iconName picks for their kind, drawn at the cell's top-left
					// corner.
					if (cells[i][j].unwrap() instanceof ColumnFormat) {
						String iconName = TextWidget.iconName(((ColumnFormat) cells[i][j]
								.unwrap()).kind);
						if (iconName != null) {
							g.drawImage(Resource.getIcon(iconName).getImage(),
									r.x, r.y, null);
						}
					}
					if (cells[i][j].selected) {
						g.setColor(selColor);
						g.fillRect(r.x, r.y, r.width, r.height);
					}
				}
			}
		}
		// The open editor is painted after the cells, so it sits on top of the slot it edits.
		if (editor != null && editingCell != null) {
			Rectangle bounds = editor.getBounds();
			Graphics eg = g.create(bounds.x, bounds.y, bounds.width, bounds.height);
			editor.paint(eg);
			eg.dispose();
		}
		// endPaint is given the shape returned earlier by applyClip on the same graphics.
		element.endPaint(g2, shape);
		frame.draw(g);
		// A badge at the panel's corner shows text mode, or else a table with only one cell.
		if (((Group) element).textMode) {
			g.drawImage(Resource.getIcon("textfield").getImage(), 0, 0, null);
		} else if (colWidths.length == 1 && rowHeights.length == 1) {
			g.drawImage(Resource.getIcon("xtable").getImage(), 0, 0, null);
		}
		if (selected || hovered) {
			paintHandles(gg);
		}
		// The group's dimension overlay is drawn only when the pointer is outside the panel and no
		// cell selection existed when painting began.
		if (!hovered && !hadSelection && app.showDimensions()) {
			int tx = app.getPixelSize() + app.toPixels(4);
			int ty = app.getPixelSize() + app.toPixels(4);
			paintOverlay((Graphics2D) g, element, tx, ty, app
					.toPixels(XFont.defaultFontSize));
		}
		// The lock icon is drawn at the top-right corner and scaled to pixels.
		if (element.locked) {
			Image img = Resource.getIcon("slock").getImage();
			g.drawImage(img, getWidth() - 2 * app.getPixelSize(), 0, app
					.toPixels(img.getWidth(null)), app.toPixels(img
					.getHeight(null)), null);
		}
	}

	private boolean isCellShifted(Cell2 el) {
		return false;
	}

	/**
	 * Bounds are relative to the group interior (inset plus padding), without the app.getPixelSize()
	 * margin that callers add. The span is clipped at the grid edge. For example, inset 2, padding
	 * 3 and rowHeights {20,30,40} give row 1 with rowSpan 2 y = 25 and height 70.
	 */
	public Rectangle cellBounds(int r, int c) {
		Rectangle rect = new Rectangle();
		int tx = (int) element.inset + element.padding;
		int ty = (int) element.inset + element.padding;
		int w = 0, h = 0;
		for (int i = 0; i < r; i++) {
			ty += rowHeights[i];
		}
		for (int i = 0; i < c; i++) {
			tx += colWidths[i];
		}
		for (int i = 0; i < cells[r][c].rowSpan; i++) {
			if (r + i < rowHeights.length)
				h += rowHeights[r + i];
		}
		for (int i = 0; i < cells[r][c].colSpan; i++) {
			if (c + i < colWidths.length)
				w += colWidths[c + i];
		}
		rect.setFrame(tx, ty, w, h);
		return rect;
	}

	/**
	 * Takes component coordinates, so the app.getPixelSize() margin is added here. Returns null outside
	 * the inner area. Row or col is -1 when the point lies past the last row or column.
	 */
	public CellIndex cellIndexAt(Point p) {
		// A point counts only if it lies more than two pixel sizes inside every edge.
		if (p.x > app.getPixelSize() * 2 && p.y > app.getPixelSize() * 2
				&& p.x < getWidth() - app.getPixelSize() * 2
				&& p.y < getHeight() - app.getPixelSize() * 2) {
			int row = -1, col = -1;
			int ty = app.getPixelSize() + (int) element.inset + element.padding;
			for (int i = 0; i < rowHeights.length; i++) {
				// Picks the first row whose bottom edge is below the point. With pixel size 1 and
				// no inset or padding, rows {20,30} and y = 25: row 0 ends at 21, which is not
				// past 25, so the bottom moves to 21, and 21 + 30 = 51 > 25 gives row 1.
				if (ty + rowHeights[i] > p.y) {
					row = i;
					break;
				}
				ty += rowHeights[i];
			}
			int tx = app.getPixelSize() + (int) element.inset + element.padding;
			for (int i = 0; i < colWidths.length; i++) {
				if (tx + colWidths[i] > p.x) {
					col = i;
					break;
				}
				tx += colWidths[i];
			}
			return new CellIndex(row, col);
		}
		return null;
	}

	/**
	 * A covered slot resolves to its owner, so callers get the cell whose row and col are the
	 * span's top-left.
	 */
	public Cell2 cellAt(Point p) {
		CellIndex ci = cellIndexAt(p);
		if (ci != null && ci.row >= 0 && ci.col >= 0) {
			return cells[ci.row][ci.col].merged == null ? cells[ci.row][ci.col]
					: cells[ci.row][ci.col].merged;
		} else {
			return null;
		}
	}

	/**
	 * Starts with an empty group in the given context.
	 */
	public SheetPanel(Application app, DocumentContext context) {
		this(app, new Group(context));
	}

	/**
	 * Leaves selStart at (0,0) with that cell unselected, which is the state hasSelection reads as
	 * no selection.
	 */
	public void resetSelection() {
		selectCell(new Point(0, 0));
		cells[0][0].selected = false;
	}

	/**
	 * Wires focus, mouse, key and drag-and-drop listeners. The panel is both the drop target
	 * listener and the drag gesture listener.
	 */
	protected void initComponent() {
		setLayout(null);
		setFocusable(true);
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// The event source, which is this panel, is cast to SheetHost and becomes the
				// app's selection.
				app.setSelected((SheetHost) e.getSource());
			}

			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
		// The DragFrame draws the guide line or rectangle during a resize or a drag selection.
		frame = new DragFrame(this, false);
		// event listeners
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent evt) {
				// A single click selects the panel if it is not selected yet, and then either
				// opens the context menu for the right button or handles the click on a cell. A
				// double click goes to onDoubleClick.
				if (evt.getClickCount() == 1) {
					// select this cell
					if (!selected)
						selectFromEvent(evt);
					if (evt.getButton() == MouseEvent.BUTTON3) {
						showContextMenu(evt);
					} else {
						handleClick(evt.getX(), evt.getY(), evt);
					}
				} else if (evt.getClickCount() == 2) {
					onDoubleClick(evt);
				}
			}

			public void mouseEntered(MouseEvent e) {
				hovered = true;
				repaint();
			}

			public void mouseExited(MouseEvent e) {
				hovered = false;
				repaint();
			}

			public void mousePressed(MouseEvent evt) {
				// Right-button presses and releases are ignored, so opening the context menu
				// neither moves the anchor nor finishes a resize.
				if (evt.getButton() != MouseEvent.BUTTON3) {
					handlePress(evt.getX(), evt.getY(), evt);
				}
			}

			public void mouseReleased(MouseEvent evt) {
				if (evt.getButton() != MouseEvent.BUTTON3) {
					handleRelease(evt.getX(), evt.getY(), evt);
				}
			}
		});

		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent evt) {
				handleDrag(evt.getX(), evt.getY(), evt);
			}

			public void mouseMoved(MouseEvent evt) {
				updateHoverCursor(evt);
			}
		});

		addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				handleKeyPressed(e);
			}

			public void keyReleased(KeyEvent e) {
			}

			public void keyTyped(KeyEvent e) {
				handleKeyTyped(e);
			}

		});

		// The constructor links the drop target to the panel. The drag gesture recognizer offers
		// copy or move from the panel.
		new DropTarget(this, this);
		DragSource.getDefaultDragSource()
				.createDefaultDragGestureRecognizer(this,
						DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/** The table's right-click menu: its insert and merge items before the element menu's commands. */
	protected void showContextMenu(MouseEvent evt) {
		JPopupMenu menu = new DocContextMenu(app);
		setSelectAndPopup(menu, 1);
		menu.show(SheetPanel.this, evt.getX(), evt.getY());
	}

	/**
	 * Enter opens the editor on the current cell. Tab, Control or Alt combinations, Escape,
	 * Backspace and Delete are ignored here, and Backspace and Delete are handled in
	 * handleKeyPressed. Any other character opens the editor and passes the key on, so typing
	 * starts editing at once.
	 */
	protected void handleKeyTyped(KeyEvent evt) {
		char keyChar = evt.getKeyChar();
		if (keyChar == KeyEvent.VK_ENTER) {
			editCurrentCell();
		} else if (keyChar == KeyEvent.VK_TAB
				|| evt.isControlDown()
				|| evt.isAltDown()
				|| keyChar == KeyEvent.VK_ESCAPE
				|| keyChar == KeyEvent.VK_BACK_SPACE
				|| keyChar == KeyEvent.VK_DELETE) {
			// continue
		} else {
			editCurrentCell();
			// This is read before the key is passed on. An editor whose canSelect is false then
			// becomes the app's selection.
			boolean singleLine = !editor.canSelect();
			editor.handleKeyTyped(evt);
			if (singleLine) {
				app.setSelected(editor);
			}
		}
	}

	/**
	 * Opens the slot at selStart, which is the selection's top-left cell.
	 */
	public void editCurrentCell() {
		beginEdit(cells[selStart.y][selStart.x]);
	}

	public Cell2 getCurrentCell() {
		return cells[selStart.y][selStart.x];
	}

	/**
	 * Resize cursors are offered only while the text cursor is shown and the group is unlocked.
	 * The zone is app.getPixelSize() on either side of a cell edge. Cells in the first column or first
	 * row never offer the matching resize.
	 */
	protected void updateHoverCursor(MouseEvent evt) {
		// The anchor follows the pointer while the button is up, so a drag starts from the last
		// hover point until handlePress sets it again.
		anchor = new Point(evt.getX(), evt.getY());
		super.updateHoverCursor(evt);
		// resizing is cleared on every move and set again only when the pointer is inside an edge
		// zone.
		resizing = false;
		if (!element.locked) {
			if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
				Cell2 cell = cellAt(anchor);
				setToolTipText(cell != null ? cell.unwrap().name : null);
				// check if we should resize
				if (cell != null) {
					// tx is also used for the vertical test, since the same inset and padding
					// apply on both axes. cell.x and cell.y are the pixel offsets from
					// recomputeCellBounds, while cell.width and cell.height go through
					// app.toPixels.
					int tx = app.getPixelSize() + (int) element.inset + element.padding;
					// The edge test must also hold that the cell's span ends inside the grid. A
					// column-edge match is tested first and wins over a row-edge match.
					if (cell.col > 0
							&& cell.col + cell.colSpan <= colWidths.length
							&& (evt.getX() - tx <= cell.x + app.getPixelSize() || evt
									.getX()
									- tx >= cell.x
									+ app.toPixels(cell.width)
									- app.getPixelSize())) {
						setCursor(Cursor
								.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
						resizing = true;
					} else if (cell.row > 0
							&& cell.row + cell.rowSpan <= rowHeights.length
							&& (evt.getY() - tx <= cell.y + app.getPixelSize() || evt
									.getY()
									- tx >= cell.y
									+ app.toPixels(cell.height)
									- app.getPixelSize())) {
						setCursor(Cursor
								.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
						resizing = true;
					}
				}
			}
		}
	}

	/**
	 * During a resize, only the guide frame changes: a vertical line at x for a column, a
	 * horizontal line at y for a row, or a box from the corner to the pointer for the NW cursor.
	 * The sizes change on release. A text or move cursor makes the drag select a range, and any
	 * other cursor gives selectInside on an unlocked group.
	 */
	protected void handleDrag(int x, int y, MouseEvent evt) {
		pointer = new Point(x, y);
		if (resizing) {
			if (!element.locked) {
				if (getCursor().equals(
						Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR))) {
					frame.setMode(DragFrame.MODE_RESIZE);
					frame.setBounds(app.getPixelSize(), app.getPixelSize(), x
							- app.getPixelSize(), y - app.getPixelSize());
				} else if (getCursor().equals(
						Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
					frame.setMode(DragFrame.MODE_RESIZE);
					frame.setBounds(x, app.getPixelSize(), 0, getHeight() - 2
							* app.getPixelSize());
				} else if (getCursor().equals(
						Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
					frame.setMode(DragFrame.MODE_RESIZE);
					frame.setBounds(app.getPixelSize(), y,
							getWidth() - 2 * app.getPixelSize(), 0);
				}
			}
		} else if (getCursor().equals(
				Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))
				|| getCursor().equals(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))) {
			// select a range of cells
			Point tl = new Point((anchor.x < x) ? anchor.x : x,
					(anchor.y < y) ? anchor.y : y);
			// The corners come from the anchor and the pointer in either order. For example,
			// anchor (100,50) and pointer (40,80) give top-left (40,50) and bottom-right (100,80).
			Point br = new Point(tl.x + Math.abs(anchor.x - x), tl.y
					+ Math.abs(anchor.y - y));
			Cell2 left = cellAt(tl);
			Cell2 right = cellAt(br);
			if (left != null && right != null) {
				Point start = new Point(left.col, left.row);
				Point end = new Point(right.col, right.row);
				// The end grows by the bottom-right cell's span, so a merged cell at that corner
				// is selected in full.
				if (right.rowSpan > 1)
					end.y += right.rowSpan - 1;
				if (right.colSpan > 1)
					end.x += right.colSpan - 1;
				selectRange(start, end);
			}
		} else {
			if (!element.locked) {
				selectInside(!resizing, evt.isControlDown());
			}
		}
		repaint();
	}

	/**
	 * Every cell inside the inclusive rectangle is marked selected, and every other cell is
	 * cleared. The points are kept as given, not copied.
	 */
	private void selectRange(Point start, Point end) {
		this.selStart = start;
		this.selEnd = end;
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < colWidths.length; j++) {
				cells[i][j].selected = !(i < start.y || i > end.y || j < start.x || j > end.x);
			}
		}
	}

	/**
	 * selEnd is a separate copy, so a caller that moves selStart in place leaves selEnd where it
	 * was.
	 */
	private void selectCell(final Point p) {
		selectRange(p, new Point(p.x, p.y));
	}

	/**
	 * The press sets the anchor used by drags and resizes. A root panel asks its SheetHost to
	 * select it, and any open inline editor is committed before focus returns to the panel.
	 */
	protected void handlePress(int x, int y, MouseEvent evt) {
		anchor = new Point(x, y);
		requestFocus();
		if ((getParent() instanceof SheetHost) && isRoot()) {
			((SheetHost) getParent()).selectHost(this);
		}
		if (!selected) {
			selectFromEvent(evt);
		}
		if (editingCell != null) {
			commitEditor();
			requestFocus();
		}
	}

	/**
	 * For any type other than "cell", the editor's synced element replaces the cell's inner
	 * element, with its link cleared. For a "cell", syncing writes straight into the cell. The
	 * editor is then taken out of the Swing container but stays in the children list, and both
	 * editing fields are cleared.
	 */
	protected void commitEditor() {
		if (editingCell != null) {
			if (!editingCell.type.equals("cell")) {
				DocElement el = (DocElement) editor.syncToModel();
				el.link = null;
				cells[editingCell.row][editingCell.col].setInnerElement(el);
			} else {
				// apply changes to cell
				editor.syncToModel();
			}
			remove(editor);
			children.add(editor);
			editor = null;
			editingCell = null;
		}
	}

	/**
	 * Opens an inline editor on the cell's element. The editor is sized to the cell plus an
	 * app.getPixelSize() margin on each side and becomes the active host.
	 */
	private void beginEdit(Cell2 cell) {
		// A new editor is built only for a different cell, and the previous one is committed first
		// so its text is kept. Reopening the same cell only moves and refocuses the existing
		// editor.
		if (editingCell != cell) {
			if (editingCell != null) {
				commitEditor();
			}
			editingCell = cell;
			editor = Widget.create(app, editingCell.unwrap());
			editor.addMouseListener(new MouseListener() {
				public void mouseClicked(MouseEvent e) {
					// A left click commits the edit unless it lands inside editor.handles[8] and
					// outside the editor's contentBounds.
					if (e.getButton() == MouseEvent.BUTTON1
							&& (!editor.handles[8]
									.contains(e.getX(), e.getY()) || editor.contentBounds
									.contains(e.getX(), e.getY()))) {
						commitEditor();
						requestFocus();
						repaint();
					}
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}

				public void mousePressed(MouseEvent e) {
				}

				public void mouseReleased(MouseEvent e) {
				}
			});
			editor.stretch = false;
			// Clearing children makes the new editor the only child widget.
			children.clear();
			children.add(editor);
			add(editor);
			// The keys typed into the opened editor go into the cell's text.
			editor.layoutText();
		}
		Rectangle r = cellBounds(cell.row, cell.col);
		r.width += app.getPixelSize() * 2;
		r.height += app.getPixelSize() * 2;
		editor.setBounds(r);
		editor.requestFocus();
		// The editor is cast to SheetHost and becomes the app's selection, and the selection moves
		// to the edited cell.
		app.setSelected((SheetHost) editor);
		selectCell(new Point(cell.col, cell.row));
	}

	/**
	 * Layout change notifications are ignored. The grid is sized through resizeGrid and
	 * fitToBounds instead.
	 */
	@Override
	public void onLayoutChanged(int x, int y, int w, boolean proportional) {
	}

	protected void onDoubleClick(MouseEvent evt) {
		// Only the text cursor opens an editor, so a double click on a resize edge does not start
		// editing.
		if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
			// start editing
			Point p = new Point(evt.getX(), evt.getY());
			Cell2 cell = cellAt(p);
			if (cell != null) {
				beginEdit(cell);
			}
		}
	}

	protected void handleRelease(int x, int y, MouseEvent evt) {
		pointer = new Point(x, y);
		Widget obj = null;
		// When app.getMode() is 0, the release finishes a selection or a resize. In any other mode
		// it puts a new element from app.createWidget(0) into the cell under the pointer.
		if (app.getMode() == 0) {
			if (!resizing) {
				// Each child widget lying fully inside the drag frame is toggled, and the first
				// one newly selected goes to app.select. Children outside the frame are deselected
				// unless Shift is held.
				if (canMultiSelect() && !evt.isControlDown()) {
					boolean selectedOne = true;
					// (de)select obj + children
					for (int i = 0; i < children.size(); i++) {
						Widget child = (Widget) children.get(i);
						if (frame.getBounds().contains(child.getBounds())) {
							if (selectedOne && !child.selected) {
								app.select(child);
								selectedOne = false;
							}
							child.selected = !child.selected;
							child.repaint();
						} else if (!evt.isShiftDown() && child.selected) {
							child.selected = false;
							child.repaint();
						}
					}
					obj = null;
					app.finish();
				} else {
					selectInside(false, evt.isControlDown());
					app.refresh();
				}
			} else if (getCursor().equals(
					Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
				// Finds the column boundary within app.getPixelSize() of where the drag started.
				int tx = app.getPixelSize() + (int) element.inset + element.padding;
				for (int i = 0; i < colWidths.length; i++) {
					tx += colWidths[i];
					if (anchor.x >= tx - app.getPixelSize()
							&& anchor.x < tx + app.getPixelSize()) {
						int oldw = colWidths[i];
						// A width is never made smaller than one pixel size: a drag that would
						// reach it or less sets the width to exactly that.
						if (colWidths[i] + pointer.x - anchor.x > app.getPixelSize()) {
							colWidths[i] += pointer.x - anchor.x;
							// The new width is snapped down to a multiple of app.getPixelSize(). For
							// example, with minSize 4, width 60 dragged by +7 gives 67, which
							// becomes 64.
							colWidths[i] = colWidths[i] / app.getPixelSize()
									* app.getPixelSize();
						} else {
							colWidths[i] = app.getPixelSize();
						}
						// With stretch, the next column absorbs the change. If that would take it
						// below one pixel size, it is clamped and the panel widens by the
						// shortfall. For example, with pixel size 4 and widths {60,40}, dragging
						// column 0 by +40 gives 100 and 0; 0 becomes 4 and the panel grows by 4.
						// For the last column, the panel itself grows or shrinks by the change.
						if (stretch) {
							if (i < colWidths.length - 1) {
								colWidths[i + 1] -= (colWidths[i] - oldw);
								if (colWidths[i + 1] < app.getPixelSize()) {
									int adj = app.getPixelSize() - colWidths[i + 1];
									colWidths[i + 1] = app.getPixelSize();
									resizeGrid(getX(), getY(), getWidth()
											+ adj, getHeight(), true);
								} else {
									fitToBounds();
								}
							} else {
								resizeGrid(getX(), getY(), getWidth()
										+ colWidths[i] - oldw, getHeight(),
										true);
							}
						} else {
							// Without stretch, the next column absorbs the change, and fitToBounds
							// then scales everything back to the panel's current width.
							if (i < colWidths.length - 1) {
								colWidths[i + 1] -= (colWidths[i] - oldw);
							}
							fitToBounds();
						}
						break;
					}
				}
				app.refresh();
			} else if (getCursor().equals(
					Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
				// Row edges are found and snapped in the same way as column edges. With stretch,
				// the panel's height changes by the row's change instead of the next row absorbing
				// it.
				int ty = app.getPixelSize() + (int) element.inset + element.padding;
				for (int i = 0; i < rowHeights.length; i++) {
					ty += rowHeights[i];
					if (anchor.y >= ty - app.getPixelSize()
							&& anchor.y < ty + app.getPixelSize()) {
						int oldh = rowHeights[i];
						if (rowHeights[i] + pointer.y - anchor.y > app.getPixelSize()) {
							rowHeights[i] += pointer.y - anchor.y;
							rowHeights[i] = rowHeights[i] / app.getPixelSize()
									* app.getPixelSize();
						} else {
							rowHeights[i] = app.getPixelSize();
						}
						if (stretch) {
							resizeGrid(getX(), getY(), getWidth(),
									getHeight() + (rowHeights[i] - oldh), true);
						} else {
							if (i < rowHeights.length - 1) {
								rowHeights[i + 1] -= (rowHeights[i] - oldh);
							}
							fitToBounds();
						}
						break;
					}
				}
				app.refresh();
			}
		} else {
			// apply element to current cell
			Cell2 cell = cellAt(evt.getPoint());
			if (cell != null) {
				DocElement style = (DocElement) app.createWidget(0)
						.syncToModel();
				style.borderColor = cell.borderColor;
				style.border = cell.border;
				cell.setInnerElement(style);
				app.commitEdits();
			}
		}
		// The frame mode is reset, so the resize guide disappears.
		frame.setMode(DragFrame.MODE_NONE);
		repaint();
	}

	/** The element, as a save takes it: the grid written back into it. */
	public DocElement toElement() {
		return (DocElement) syncToModel();
	}

	@Override
	public Item syncToModel() {
		// Children are cleared first so each cell is written once. All grid cells go back in
		// row-major order, covered slots included, and the sizes go back as app.toUnits values
		// joined by commas.
		element.children.clear();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < rowHeights.length; i++) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(app.toUnits(rowHeights[i]));
		}
		((Group) element).rowHeights = buf.toString();
		buf.setLength(0);
		for (int i = 0; i < colWidths.length; i++) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(app.toUnits(colWidths[i]));
		}
		((Group) element).colWidths = buf.toString();
		// add all cells to group children
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < colWidths.length; j++) {
				Cell2 cell = cells[i][j];
				element.children.add(cell);
			}
		}
		return element;
	}

	/**
	 * Renumbers every cell's row and col to its slot. Each cell's bounds start at the pixel offset
	 * of its slot, and their size is the sum of its spanned columns and rows converted with
	 * app.toUnits, clipped at the grid edge.
	 */
	private void recomputeCellBounds() {
		int x = 0;
		int y = 0;
		for (int i = 0; i < rowHeights.length; i++) {
			x = 0;
			for (int j = 0; j < colWidths.length; j++) {
				Cell2 cell = cells[i][j];
				cell.row = i;
				cell.col = j;
				int w = 0, h = 0;
				for (int c = 0; c < cell.colSpan; c++) {
					if (c + j < colWidths.length)
						w += app.toUnits(colWidths[c + j]);
				}
				for (int r = 0; r < cell.rowSpan; r++) {
					if (r + i < rowHeights.length)
						h += app.toUnits(rowHeights[r + i]);
				}
				cell.setBounds(x, y, w, h);
				x += colWidths[j];
			}
			y += rowHeights[i];
		}
	}

	/**
	 * The choice depends on the cell at selStart: a single cell merges the selection, and a
	 * spanning cell is split.
	 */
	public void toggleMerge() {
		Cell2 cell = cells[selStart.y][selStart.x];
		if (cell.rowSpan <= 1 && cell.colSpan <= 1) {
			mergeSelection();
		} else {
			splitCell();
		}
	}

	public void mergeSelection() {
		// Nothing merges unless the selection covers more than one cell. The top-left cell becomes
		// the owner. For example, selStart (x 1, y 0) and selEnd (x 2, y 1) make cells[0][1] the
		// owner with rowSpan 2 and colSpan 2.
		if (selEnd.x > selStart.x || selEnd.y > selStart.y) {
			Cell2 cell = cells[selStart.y][selStart.x];
			for (int i = selStart.y; i <= selEnd.y; i++) {
				for (int j = selStart.x; j <= selEnd.x; j++) {
					cells[i][j].merged = cell;
				}
			}
			cell.merged = null;
			cell.rowSpan = selEnd.y - selStart.y + 1;
			cell.colSpan = selEnd.x - selStart.x + 1;
			recomputeCellBounds();
		}
		repaint();
	}

	/**
	 * The arguments are row then column, and Points take column then row. The old selection
	 * objects are put back afterwards.
	 */
	public void mergeRange(int r0, int c0, int r1, int c1) {
		Point oldStart = selStart;
		Point oldEnd = selEnd;
		selStart = new Point(c0, r0);
		selEnd = new Point(c1, r1);
		mergeSelection();
		selStart = oldStart;
		selEnd = oldEnd;
	}

	/**
	 * Clears the links across the span of the cell at selStart. Slots past the grid edge throw
	 * inside the loop, and the empty catch skips them before the spans reset to 1.
	 */
	public void splitCell() {
		Cell2 cell = cells[selStart.y][selStart.x];
		for (int i = 0; i < cell.rowSpan; i++) {
			for (int j = 0; j < cell.colSpan; j++) {
				try {
					cells[cell.row + i][cell.col + j].merged = null;
				} catch (Exception e) {
				}
			}
		}
		cell.rowSpan = 1;
		cell.colSpan = 1;
		recomputeCellBounds();
		repaint();
	}

	public void insertRow() {
		insertRows(1);
	}

	/**
	 * Inserts count rows before row selStart.y. Each owner whose span covers that row through a
	 * covered slot grows once, with the set stopping a second increase from another column. For
	 * example, an owner at row 1 with rowSpan 3, with one row inserted at row 2, ends with rowSpan
	 * 4. An owner that starts at selStart.y is moved down instead.
	 */
	private void insertRows(int count) {
		if (count > 0) {
			// fix merged cells for this row
			if (selStart.y < cells.length) {
				Set grown = new HashSet();
				for (int j = 0; j < cells[selStart.y].length; j++) {
					if (cells[selStart.y][j].merged != null && grown.add(cells[selStart.y][j].merged)) {
						cells[selStart.y][j].merged.rowSpan += count;
					}
				}
			}
			// insert rows at the selection start
			Cell2[][] newCells = new Cell2[cells.length + count][cells[0].length];
			System.arraycopy(cells, 0, newCells, 0, selStart.y);
			System.arraycopy(cells, selStart.y, newCells, selStart.y + count,
					cells.length - selStart.y);
			int[] newRowHeights = new int[rowHeights.length + count];
			System.arraycopy(rowHeights, 0, newRowHeights, 0, selStart.y);
			System.arraycopy(rowHeights, selStart.y, newRowHeights, selStart.y
					+ count, cells.length - selStart.y);
			cells = newCells;
			rowHeights = newRowHeights;
			for (int c = 0; c < count; c++) {
				rowHeights[selStart.y + c] = defaultRowHeight();
				for (int j = 0; j < colWidths.length; j++) {
					cells[selStart.y + c][j] = createCell(colWidths[j],
							rowHeights[selStart.y + c]);
				}
			}
			relinkMerged();
			resizeGrid(getX(), getY(), getWidth(), getHeight()
					+ defaultRowHeight() * count, true);
		}
	}

	/**
	 * selStart is moved down one row for the insert and then back, so the selection does not move.
	 */
	public void insertRowBelow() {
		selStart.y++;
		insertRow();
		selStart.y--;
	}

	public void insertColumnRight() {
		selStart.x++;
		insertColumn();
		selStart.x--;
	}

	public void insertColumn() {
		insertColumns(1);
	}

	/**
	 * Same steps as insertRows for columns: spans crossing selStart.x grow once, new cells fill
	 * each row, and the panel widens by count default widths.
	 */
	private void insertColumns(int count) {
		if (count > 0) {
			Set grown = new HashSet();
			for (int i = 0; i < cells.length; i++) {
				// The index check lets an insert at the end (selStart.x equal to the column count)
				// skip growing spans.
				if (selStart.x < cells[i].length
						&& cells[i][selStart.x].merged != null
						&& grown.add(cells[i][selStart.x].merged)) {
					cells[i][selStart.x].merged.colSpan += count;
				}
			}
			for (int r = 0; r < cells.length; r++) {
				Cell2[] newCells = new Cell2[cells[r].length + count];
				System
						.arraycopy(cells[r], 0, newCells, 0, selStart.x);
				System.arraycopy(cells[r], selStart.x, newCells, selStart.x
						+ count, cells[r].length - selStart.x);
				for (int c = 0; c < count; c++) {
					newCells[selStart.x + c] = createCell(
							defaultColumnWidth(), rowHeights[r]);
				}
				cells[r] = newCells;
			}
			int[] newColWidths = new int[colWidths.length + count];
			System.arraycopy(colWidths, 0, newColWidths, 0, selStart.x);
			System.arraycopy(colWidths, selStart.x, newColWidths, selStart.x
					+ count, colWidths.length - selStart.x);
			colWidths = newColWidths;
			for (int c = 0; c < count; c++) {
				colWidths[selStart.x + c] = defaultColumnWidth();
			}
			relinkMerged();
			resizeGrid(getX(), getY(), getWidth() + defaultColumnWidth()
					* count, getHeight(), true);
		}
	}

	/**
	 * New columns and rows take their default size from the app's character size.
	 */
	private int defaultColumnWidth() {
		return app.getCharSize().width;
	}

	private int defaultRowHeight() {
		return app.getCharSize().height;
	}

	/**
	 * Removes rows selStart.y to selEnd.y inclusive. A span that starts above the range and
	 * reaches into it shrinks: for example, an owner at row 1 with rowSpan 4 loses 2 when rows 2
	 * to 3 are deleted, while one with rowSpan 2 is cut to 1. A span that starts inside the range
	 * and runs past it has its links cleared.
	 */
	public void deleteRows() {
		// update merged cells
		for (int i = 0; i <= selEnd.y; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				if (cells[i][j].row < selStart.y
						&& cells[i][j].row + cells[i][j].rowSpan - 1 >= selStart.y) {
					// merged cell ends in this range
					if (cells[i][j].row + cells[i][j].rowSpan - 1 > selEnd.y) {
						cells[i][j].rowSpan -= selEnd.y - selStart.y + 1;
					} else {
						cells[i][j].rowSpan = (selStart.y - cells[i][j].row);
					}
				} else if (cells[i][j].row >= selStart.y
						&& cells[i][j].row + cells[i][j].rowSpan - 1 > selEnd.y) {
					// merged cell starts in this range
					Cell2 cell = cells[i][j];
					for (int r = 0; r < cell.rowSpan && r < cells.length; r++) {
						for (int c = 0; c < cell.colSpan && c < cells[r].length; c++) {
							cells[i + r][j + c].merged = null;
						}
					}
				}
			}
		}
		// remove range of rows
		Cell2[][] newCells = new Cell2[cells.length - (selEnd.y - selStart.y)
				- 1][cells[0].length];
		System.arraycopy(cells, 0, newCells, 0, selStart.y);
		System.arraycopy(cells, selEnd.y + 1, newCells, selStart.y, cells.length
				- selEnd.y - 1);
		int[] newRowHeights = new int[cells.length - (selEnd.y - selStart.y)
				- 1];
		System.arraycopy(rowHeights, 0, newRowHeights, 0, selStart.y);
		// The new height is the current height minus the removed rows. If every row is removed,
		// one default row is created and its height becomes the new height.
		int diff = getHeight();
		for (int i = selStart.y; i <= selEnd.y; i++) {
			diff -= rowHeights[i];
		}
		System.arraycopy(rowHeights, selEnd.y + 1, newRowHeights, selStart.y,
				cells.length - selEnd.y - 1);
		cells = newCells;
		rowHeights = newRowHeights;
		if (cells.length == 0) {
			rowHeights = new int[] { defaultRowHeight() };
			cells = new Cell2[1][colWidths.length];
			for (int c = 0; c < colWidths.length; c++) {
				cells[0][c] = createCell(colWidths[c], defaultRowHeight());
			}
			diff = rowHeights[0];
		}
		// setLocation copies the coordinates, so selEnd collapses onto selStart while the two stay
		// separate objects.
		selEnd.setLocation(selStart);
		resizeGrid(getX(), getY(), getWidth(), diff, true);
	}

	/**
	 * For each cell with a span, points the slots below it in its column and the slots to its
	 * right in its row at that cell, skipping positions past the grid edge. Existing links are not
	 * cleared first.
	 */
	private void relinkMerged() {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c].rowSpan > 1) {
					for (int i = 1; i < cells[r][c].rowSpan; i++) {
						if (r + i < cells.length)
							cells[r + i][c].merged = cells[r][c];
					}
				}
				if (cells[r][c].colSpan > 1) {
					for (int i = 1; i < cells[r][c].colSpan; i++) {
						if (c + i < cells[r].length)
							cells[r][c + i].merged = cells[r][c];
					}
				}
			}
		}
	}

	/**
	 * Same steps as deleteRows for columns selStart.x to selEnd.x. The new width is the current
	 * width minus the removed columns, or one default column's width if none are left.
	 */
	public void deleteColumns() {
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j <= selEnd.x; j++) {
				if (cells[i][j].col < selStart.x
						&& cells[i][j].col + cells[i][j].colSpan - 1 >= selStart.x) {
					// merged cell ends in this range
					if (cells[i][j].col + cells[i][j].colSpan - 1 > selEnd.x) {
						cells[i][j].colSpan -= selEnd.x - selStart.x + 1;
					} else {
						cells[i][j].colSpan = (selStart.x - cells[i][j].col);
					}
				} else if (cells[i][j].col >= selStart.x
						&& cells[i][j].col + cells[i][j].colSpan - 1 > selEnd.x) {
					// merged cell starts in this range
					Cell2 cell = cells[i][j];
					for (int r = 0; r < cell.rowSpan && r < cells.length; r++) {
						for (int c = 0; c < cell.colSpan && c < cells[r].length; c++) {
							cells[i + r][j + c].merged = null;
						}
					}
				}
			}
		}
		int diff = getWidth();
		for (int i = selStart.x; i <= selEnd.x; i++) {
			diff -= colWidths[i];
		}
		for (int r = 0; r < cells.length; r++) {
			Cell2[] newCells = new Cell2[cells[r].length
					- (selEnd.x - selStart.x) - 1];
			System
					.arraycopy(cells[r], 0, newCells, 0, selStart.x);
			System.arraycopy(cells[r], selEnd.x + 1, newCells, selStart.x,
					cells[r].length - selEnd.x - 1);
			cells[r] = newCells;
		}
		int[] newColWidths = new int[colWidths.length - (selEnd.x - selStart.x)
				- 1];
		System.arraycopy(colWidths, 0, newColWidths, 0, selStart.x);
		System.arraycopy(colWidths, selEnd.x + 1, newColWidths, selStart.x,
				colWidths.length - selEnd.x - 1);
		colWidths = newColWidths;
		if (cells[0].length == 0) {
			colWidths = new int[] { defaultColumnWidth() };
			for (int r = 0; r < cells.length; r++) {
				cells[r] = new Cell2[] { createCell(defaultColumnWidth(),
						rowHeights[r]) };
			}
			diff = colWidths[0];
		}
		selEnd.setLocation(selStart);
		resizeGrid(getX(), getY(), diff, getHeight(), true);
	}

	/**
	 * Any exception, including a row or col outside the grid, is swallowed, so such a call changes
	 * nothing.
	 */
	public void setCellValue(int row, int col, String text) {
		try {
			DocElement.setText(cells[row][col].unwrap(), text);
		} catch (Exception e) {
		}
	}

	@Override
	public Widget openCellByName(String cellName) {
		for (int row = 0; row < rowHeights.length; row++) {
			for (int col = 0; col < colWidths.length; col++) {
				Cell2 cell = cells[row][col];
				if (cell.name.equals(cellName)) {
					return new CellWidget(app, cell);
				}
			}
		}
		return null;
	}

	/**
	 * Here i is the column and j the row. The attribute is set on the cell itself and not on its
	 * inner element.
	 */
	public void setFillColor(String color) {
		for (int i = selStart.x; i <= selEnd.x; i++) {
			for (int j = selStart.y; j <= selEnd.y; j++) {
				cells[j][i].setAttribute("fillColor", color);
			}
		}
	}

	public void copy() {
		ElementClipboard.copy(extractSelection(getDocument()));
	}

	public void deleteSelection() {
		applyCellAction();
	}

	/**
	 * Builds a standalone Group holding the selected rectangle. Its size strings and total size
	 * are in units, and each cell is a restored copy rebased to row 0, column 0. For example, with
	 * selStart (x 2, y 1), cells[1][2] becomes row 0, column 0. A cell whose restore throws
	 * HgException is left out.
	 */
	public DocElement extractSelection(DocumentContext ctx) {
		Group g = new Group(ctx);
		StringBuffer rb = new StringBuffer();
		StringBuffer wb = new StringBuffer();
		int totalw = 0;
		int totalh = 0;
		for (int i = selStart.y; i <= selEnd.y; i++) {
			if (i > selStart.y)
				rb.append(",");
			rb.append(app.toUnits(rowHeights[i]));
			totalh += app.toUnits(rowHeights[i]);
		}
		for (int i = selStart.x; i <= selEnd.x; i++) {
			if (i > selStart.x)
				wb.append(",");
			wb.append(app.toUnits(colWidths[i]));
			totalw += app.toUnits(colWidths[i]);
		}
		g.width = totalw;
		g.height = totalh;
		g.rowHeights = rb.toString();
		g.colWidths = wb.toString();
		StringBuffer buf = new StringBuffer();
		for (int i = selStart.y; i <= selEnd.y; i++) {
			if (i > selStart.y)
				buf.append("\r\n");
			for (int j = selStart.x; j <= selEnd.x; j++) {
				if (j > selStart.x)
					buf.append("\t");
				buf.append(cells[i][j].toString());
				try {
					Cell2 cell = new Cell2((DocElement) DocItem.restore(
							getDocument(), cells[i][j].unwrap()));
					cell.row = i - selStart.y;
					cell.col = j - selStart.x;
					g.children.add(cell);
				} catch (HgException e) {
				}
			}
		}
		// The group is put in a paragraph inside an autosized element taken from a blank widget
		// that has a white border.
		Widget panel = new Widget(app, new DocElement(new DocumentContext()));
		panel.layers.clear();
		panel.setSize(totalw + app.getPixelSize() * 2, totalh + app.getPixelSize() * 2);
		panel.element.borderColor = Color.WHITE;
		DocElement el = (DocElement) panel.syncToModel();
		DocParagraph p = new DocParagraph(g.context);
		p.children.add(g);
		el.children.add(p);
		el.sizeMode = "autosize";
		return el;
	}

	@Override
	public Widget makeSelectionComponent(DocumentContext ctx, boolean chop,
			boolean alpha) {
		// chop and alpha are not used. The widget is built from the extracted selection.
		return Widget.create(app, extractSelection(ctx));
	}

	/**
	 * A click outside the grid clears the cell selection and selects the panel. A click on a cell
	 * already in the selection opens its editor, so a second click edits. Any other cell becomes
	 * the selection and shows its properties.
	 */
	protected void handleClick(int x, int y, MouseEvent evt) {
		Point p = new Point(evt.getX(), evt.getY());
		Cell2 cell = cellAt(p);
		if (cell == null) {
			selectCell(new Point(0, 0));
			cells[0][0].selected = false;
			app.select(this);
			app.showProperties(SheetPanel.this);
		} else if (isInSelection(cell)) {
			beginEdit(cell);
		} else {
			selectCell(new Point(cell.col, cell.row));
			app.showProperties(cells[cell.row][cell.col].unwrap());
		}
	}

	/**
	 * Uses the owner's top-left row and col, and both rectangle bounds are inclusive.
	 */
	private boolean isInSelection(Cell2 cell) {
		if (cell.col >= selStart.x && cell.col <= selEnd.x
				&& cell.row >= selStart.y && cell.row <= selEnd.y) {
			return true;
		}
		return false;
	}

	/**
	 * With cell selection, apply is called on each selected cell's inner element. With none, the
	 * call goes to the SheetHost parent.
	 */
	public void applyCellAction() {
		if (hasSelection()) {
			for (int i = selStart.y; i <= selEnd.y; i++) {
				for (int j = selStart.x; j <= selEnd.x; j++) {
					cells[i][j].unwrap().apply();
				}
			}
			repaint();
		} else if (getParent() instanceof SheetHost) {
			((SheetHost) super.getParent()).applyCellAction();
		}
	}

	/**
	 * The copy happens first, so the clipboard holds the cells before they change.
	 */
	public void cut() {
		copy();
		applyCellAction();
	}

	/** The table is the target of copy, cut and delete: its selected cells. */
	public boolean isSelfTarget() {
		return true;
	}

	/** A copied block of cells is pasted as a grid from the current cell. */
	public void pasteTransferable(Transferable t, Point p) {
		// A copied block of document content is pasted from selStart, and the point p is passed on
		// but pasteGrid does not use it. Anything else goes to the superclass.
		DocumentContext model = ContainerNode.copiedBlock(t, getDocument());
		if (model != null) {
			pasteModel(model, p);
		} else {
			super.pasteTransferable(t, p);
		}
	}

	public void pasteClipboard() {
		pasteTransferable(Toolkit.getDefaultToolkit().getSystemClipboard()
				.getContents(null), new Point(0, 0));
		repaint();
	}

	/**
	 * Lines split on LF or CRLF. The separator comes from the first line: a comma if one appears
	 * after position 0, otherwise a space, otherwise a tab. For example, "a,b c" uses commas. A
	 * line wrapped in {% and %} stays one cell, and the grid grows as needed. The local cells
	 * array hides the field, hence this.cells.
	 */
	public void pasteText(String text) {
		String[] rows = text.split("\r?\n");
		ensureRows(selStart.y + rows.length);
		String sep = "\t";
		if (rows[0].indexOf(",") > 0) {
			sep = ",";
		} else if (rows[0].indexOf(" ") > 0) {
			sep = " ";
		}
		for (int i = 0; i < rows.length; i++) {
			String[] cells;
			if (rows[i].startsWith("{%") && rows[i].endsWith("%}")) {
				// special custom tag
				cells = new String[] { rows[i] };
			} else {
				cells = rows[i].split(sep);
			}
			ensureColumns(selStart.x + cells.length);
			for (int j = 0; j < cells.length; j++) {
				try {
					DocElement.setText(this.cells[selStart.y + i][selStart.x + j], cells[j]);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * row is the number of rows needed. Any missing rows are appended by pointing selStart.y at
	 * the end for the insert and restoring it afterwards. For example, 3 rows and ensureRows(5)
	 * insert 2 rows at index 3.
	 */
	public void ensureRows(int row) {
		if (row > rowHeights.length) {
			int col = selStart.y;
			selStart.y = rowHeights.length;
			insertRows(row - rowHeights.length);
			selStart.y = col;
		}
	}

	/**
	 * Appends missing columns at the right edge, the same way ensureRows appends rows.
	 */
	public void ensureColumns(int col) {
		if (col > colWidths.length) {
			int row = selStart.x;
			selStart.x = colWidths.length;
			insertColumns(col - colWidths.length);
			selStart.x = row;
		}
	}

	public void selectAll() {
		selectRange(new Point(0, 0), new Point(colWidths.length - 1,
				rowHeights.length - 1));
		repaint();
	}

	/**
	 * Arrow keys move the single-cell selection, Home and End jump within the row, and Backspace
	 * or Delete clear the selection. Control+Delete asks the SheetHost to delete the whole table.
	 */
	protected void handleKeyPressed(KeyEvent evt) {
		int keyCode = evt.getKeyCode();
		if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT
				|| keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
				|| keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END) {
			if (keyCode == KeyEvent.VK_LEFT) {
				moveLeft();
			} else if (keyCode == KeyEvent.VK_RIGHT) {
				moveRight();
			} else if (keyCode == KeyEvent.VK_UP) {
				moveUp();
			} else if (keyCode == KeyEvent.VK_DOWN) {
				moveDown();
			} else if (keyCode == KeyEvent.VK_HOME) {
				selectCell(new Point(0, selStart.y));
			} else if (keyCode == KeyEvent.VK_END) {
				selectCell(new Point(colWidths.length - 1, selStart.y));
			}
			repaint();
		} else if (keyCode == KeyEvent.VK_BACK_SPACE) {
			deleteSelection();
			repaint();
		} else if (keyCode == KeyEvent.VK_DELETE) {
			if (evt.isControlDown() && getParent() instanceof SheetHost) {
				((SheetHost) getParent()).delete();
			} else {
				deleteSelection();
			}
		}
	}

	private void finishEdit() {
		if (editingCell != null) {
			commitEditor();
			requestFocus();
			repaint();
		}
	}

	/**
	 * At column 0 the selection wraps to the last column of the row above. At the top-left cell it
	 * stays where it is. Any open editor is committed either way.
	 */
	protected void moveLeft() {
		if (selStart.x > 0) {
			selectCell(new Point(selStart.x - 1, selStart.y));
		} else if (selStart.y > 0) {
			selectCell(new Point(colWidths.length - 1, selStart.y - 1));
		}
		finishEdit();
	}

	/**
	 * At the last column the selection wraps to column 0 of the next row. It stops at the
	 * bottom-right cell.
	 */
	protected void moveRight() {
		if (selStart.x < colWidths.length - 1) {
			selectCell(new Point(selStart.x + 1, selStart.y));
		} else if (selStart.y < rowHeights.length - 1) {
			selectCell(new Point(0, selStart.y + 1));
		}
		finishEdit();
	}

	protected void moveUp() {
		if (selStart.y > 0) {
			selectCell(new Point(selStart.x, selStart.y - 1));
		}
		finishEdit();
	}

	protected void moveDown() {
		if (selStart.y < rowHeights.length - 1) {
			selectCell(new Point(selStart.x, selStart.y + 1));
		}
		finishEdit();
	}

	/**
	 * Acts only when this panel is the app's selection and cells are selected. "lineWeight"
	 * becomes "weight". "$translate$" wraps non-empty text that does not start with {% so that
	 * Total becomes {%t('Total')%}. Other values become "" for null, hex for a Color, or toString,
	 * with a leading colon dropped from the name.
	 */
	public void setPropertyOnSelection(final String property, final Object value) {
		if (app.getSelection().equals(this) && hasSelection()) {
			String name = property;
			for (int i = selStart.x; i <= selEnd.x; i++) {
				for (int j = selStart.y; j <= selEnd.y; j++) {
					Cell2 cell = cells[j][i];
					if (name.equals("lineWeight")) {
						name = "weight";
					}
					if (name.equals("$translate$")) {
						String text = cell.toString();
						if (text.length() > 0 && !text.startsWith("{%")) {
							DocElement.setText(cell, "{%t('" + text + "')%}");
						}
					} else {
						String v = null;
						if (value == null) {
							v = "";
						} else if (value instanceof Color) {
							v = ColorUtil.toHex((Color) value);
						} else {
							v = value.toString();
						}
						if (name.startsWith(":")) {
							name = name.substring(1);
						}
						cell.setAttribute(name, v);
					}
				}
			}
		} else {
			super.setPropertyOnSelection(property, value);
		}
		repaint();
	}

	/**
	 * Applies to the selected cells, or to every cell when none is selected. It does nothing but
	 * repaint unless this panel is the app's selection.
	 */
	public void setPropertyAll(final String property, final Object value) {
		if (app.getSelection().equals(this)) {
			if (hasSelection()) {
				for (int i = selStart.y; i <= selEnd.y; i++) {
					for (int j = selStart.x; j <= selEnd.x; j++) {
						applyProperty(property, value, cells[i][j]);
					}
				}
			} else {
				// apply property to entire table
				for (int r = 0; r < cells.length; r++) {
					for (int c = 0; c < cells[r].length; c++) {
						applyProperty(property, value, cells[r][c]);
					}
				}
			}
		}
		repaint();
	}

	/**
	 * Builds a widget for the cell's inner element, using setPropertyAll for a TextWidget and
	 * setAttribute otherwise. The synced result, with its link cleared, replaces the inner
	 * element.
	 */
	private void applyProperty(String property, Object value, Cell2 cell) {
		editor = Widget.create(app, cell.unwrap());
		if (editor instanceof TextWidget) {
			editor.setPropertyAll(property, value);
		} else {
			editor.setAttribute(property, value);
		}
		DocElement el = (DocElement) editor.syncToModel();
		el.link = null;
		cell.setInnerElement(el);
	}

	/**
	 * Same scope rules as setPropertyAll, but each cell goes through applyAttributeToCell.
	 */
	public void setAttributeOnSelection(String property, Object value) {
		if (app.getSelection().equals(this)) {
			if (hasSelection()) {
				for (int i = selStart.y; i <= selEnd.y; i++) {
					for (int j = selStart.x; j <= selEnd.x; j++) {
						applyAttributeToCell(property, value,
								cells[i][j]);
					}
				}
			} else {
				// apply property to entire table
				for (int r = 0; r < cells.length; r++) {
					for (int c = 0; c < cells[r].length; c++) {
						applyAttributeToCell(property, value, cells[r][c]);
					}
				}
			}
		}
		repaint();
	}

	/**
	 * Same as applyProperty, but a TextWidget gets setAttributeOnSelection, and a local widget is
	 * used so the editor field is left alone.
	 */
	private void applyAttributeToCell(String property, Object value, Cell2 cell) {
		Widget c = Widget.create(app, cell.unwrap());
		if (c instanceof TextWidget) {
			c.setAttributeOnSelection(property, value);
		} else {
			c.setAttribute(property, value);
		}
		DocElement el = (DocElement) c.syncToModel();
		el.link = null;
		cell.setInnerElement(el);
	}

	/**
	 * A selection at (0,0) counts only if that cell's flag is set, which is the state
	 * resetSelection clears.
	 */
	public boolean hasSelection() {
		return !selStart.equals(new Point(0, 0)) || cells[0][0].selected;
	}

	/**
	 * The new panel is built from a restored copy of the element, so it has its own cells. If
	 * HgException is thrown, super.clone is used.
	 */
	public Object clone() {
		try {
			return new SheetPanel(app, (Group) DocItem.restore(getDocument(), element));
		} catch (HgException e) {
		}
		return super.clone();
	}

	public void importExcel() {
		FileChooser chooser = new FileChooser();
		chooser.setFileFilter(new ExtensionFileFilter("xls", "Excel"));
		chooser.setDialogTitle(Messages.get("swing.Open"));
		// Imports only when the chooser returns 0. A missing "poi" library or a failed import is
		// shown in an error dialog. On success loadModel replaces the element and the whole grid.
		if (chooser.showOpenDialog(this) == 0) {
			try {
				ClsUtil.checkLib("poi");
				loadModel(ExcelImporter.importFile(getDocument(), chooser
						.getSelectedFile().getPath()));
			} catch (Exception e) {
				Dialogs.showError(null, e);
			}
		}
	}

	/**
	 * Marks the panel selected and dropping so it paints as the drop target.
	 */
	public void dragEnter(DropTargetDragEvent evt) {
		selected = true;
		dropping = true;
		repaint();
	}

	/**
	 * Moves the selection start down one row, and ensureRows makes sure that row exists.
	 */
	protected void advanceRow() {
		selStart.y++;
		ensureRows(selStart.y + 1);
	}

	/**
	 * Three shapes are handled. A wrapper with no direct widgets and one layer holding one widget
	 * is unwrapped. More than one direct widget, or a group, is pasted whole. Exactly one direct
	 * widget is unwrapped. Sheet panels paste as grids and other widgets go into the current cell,
	 * and other shapes are ignored.
	 */
	public void dropComponent(Widget widget, Point p) {
		if (widget.widgets.size() == 0 && widget.layers.size() == 1
				&& ((Layer) widget.layers.get(0)).widgets.size() == 1
				&& ((Layer) widget.layers.get(0)).widgets.get(0) instanceof Widget) {
			// extract out component
			Widget c = (Widget) ((Layer) widget.layers.get(0)).widgets.get(0);
			if (c instanceof SheetPanel) {
				pasteGrid((SheetPanel) c);
			} else {
				pasteComponent(c);
			}
		} else if (widget.widgets.size() > 1 || widget.isGroup()) {
			// no extraction for multiple children (e.g., group)
			pasteComponent(widget);
		} else if (widget.widgets.size() == 1) {
			// extract out single child
			Widget c = (Widget) widget.widgets.get(0);
			if (c instanceof SheetPanel) {
				pasteGrid((SheetPanel) c);
			} else {
				pasteComponent(c);
			}
		}
	}

	/**
	 * The grid grows to fit the source at selStart. Restored copies of the source cells replace
	 * the slots there, with row and col moved, and a copy that fails leaves its slot as it was.
	 * fitToBounds then rescales and renumbers the grid.
	 */
	protected void pasteGrid(SheetPanel c) {
		ensureRows(selStart.y + c.rowHeights.length);
		ensureColumns(selStart.x + c.colWidths.length);
		// matrix copy
		for (int i = 0; i < c.rowHeights.length; i++) {
			for (int j = 0; j < c.colWidths.length; j++) {
				try {
					cells[selStart.y + i][selStart.x + j] = (Cell2) DocItem
							.restore(getDocument(), c.cells[i][j]);
					cells[selStart.y + i][selStart.x + j].row = selStart.y + i;
					cells[selStart.y + i][selStart.x + j].col = selStart.x + j;
				} catch (Exception e) {
				}
			}
		}
		fitToBounds();
	}

	/**
	 * If this panel edits the widget's group, the group is swapped in. Otherwise the element goes
	 * into the current cell: a default or unnamed element first takes that cell's attributes, and
	 * a Cell2 takes its geometry and span. The border is set to the fixed string "11110000", and
	 * the border colour defaults to black.
	 */
	protected void pasteComponent(Widget c) {
		if (isEditorOf(c)) {
			setGroup((Group) c.element);
		} else {
			DocElement e = (DocElement) c.syncToModel();
			if (ElementFactory.isDefault(c.element) || c.getName().length() == 0) {
				e.loadFrom(cells[selStart.y][selStart.x].getAttributes());
			}
			if (e instanceof Cell2) {
				Cell2 cell = cells[selStart.y][selStart.x];
				e.x = 0;
				e.y = 0;
				e.width = cell.width;
				e.height = cell.height;
				e.col = cell.col;
				e.colSpan = cell.colSpan;
				e.row = cell.row;
				e.rowSpan = cell.rowSpan;
			}
			e.border = "11110000";
			if (e.borderColor == null)
				e.borderColor = Color.BLACK;
			cells[selStart.y][selStart.x].setInnerElement(e);
		}
	}

	/**
	 * Drops always land at the panel's origin. The cell is chosen by selStart.
	 */
	@Override
	public Point getDropLocation(SheetHost.Target target, int pos) {
		return new Point(0, 0);
	}

	/**
	 * When the element flavor is offered, the drop is completed before pasting. Otherwise it is
	 * completed afterwards. The paste goes to selStart, which dragOver set.
	 */
	public void drop(DropTargetDropEvent evt) {
		dropping = false;
		evt.acceptDrop(DnDConstants.ACTION_COPY);
		DataFlavor[] flvs = evt.getTransferable().getTransferDataFlavors();
		boolean dropComplete = false;
		Transferable t = evt.getTransferable();
		for (int i = 0; i < flvs.length; i++) {
			if (flvs[i].equals(DocFlavors.elementFlavor)) {
				evt.getDropTargetContext().dropComplete(true);
				dropComplete = true;
			}
		}
		pasteTransferable(t, new Point(0, 0));
		if (!dropComplete) {
			evt.getDropTargetContext().dropComplete(true);
		}
		frame.setMode(DragFrame.MODE_NONE);
		repaint();
	}

	/**
	 * Remembers the cell being edited, commits it, restyles the selection with text as the type,
	 * and reopens the editor on the same cell. It always returns null.
	 */
	public Widget editWithText(Widget target, String text) {
		Cell2 cell = editingCell;
		commitEditor();
		setCellStyle(text);
		beginEdit(cell);
		return null;
	}

	/**
	 * A "textfield:" prefix is removed and its suffix kept as the input kind. For each selected
	 * cell, the first TYPE_NAMES entry equal to type chooses the new element's class, built from
	 * the cell's current attributes. If no entry matches, the cell is left unchanged.
	 */
	public void setCellStyle(String type) {
		DocElement nel = null;
		String inputType = null;
		if (type.startsWith("textfield:")) {
			inputType = type.substring("textfield:".length());
			type = "textfield";
		}
		for (int r = selStart.y; r <= selEnd.y; r++) {
			for (int c = selStart.x; c <= selEnd.x; c++) {
				DocElement el = cells[r][c].unwrap();
				HashMap attrs = el.getAttributes();
				for (int i = 0; i < TYPE_NAMES.length; i++) {
					if (TYPE_NAMES[i].equals(type)) {
						if (i == 0) {
							nel = new DocElement(getDocument(), attrs);
						} else if (i == 2) {
							nel = new HorizontalRule(getDocument(), attrs);
						} else if (i == 3) {
							// The path attribute is the current element's shape formatted by
							// ShapeConverter with "Z" appended.
							Shape s = el.getShape();
							nel = new PathShape(getDocument(), attrs);
							nel.setAttribute("path", ShapeConverter.format(s)
									+ "Z");
						} else if (i == 4) {
							nel = new DocElement(getDocument(), attrs);
						} else if (i == 5) {
							nel = new EllipseElement(getDocument(), attrs);
						} else if (i == 6) {
							nel = new EllipseElement(getDocument(), attrs);
						} else if (i == 7) {
							nel = new PolygonEle(getDocument(), attrs);
						} else if (i == 8) {
							nel = new PolygonEle(getDocument(), attrs);
						} else if (i == 10) {
							nel = new ColumnFormat(getDocument(), attrs);
							((ColumnFormat) nel).kind = "checkbox";
						} else if (i == 11) {
							nel = new ColumnFormat(getDocument(), attrs);
							((ColumnFormat) nel).kind = "radio";
						} else if (i == 12) {
							nel = new ColumnFormat(getDocument(), attrs);
							((ColumnFormat) nel).kind = "select";
						} else if (i == 13) {
							nel = new Group(getDocument(), attrs);
							((Group) nel).setSpan(1, 1);
						} else if (i == 14) {
							nel = new ImageElement(getDocument(), attrs);
							((ImageElement) nel).image = GraphicsUtil
									.toBufferedImage((Image) DocElement.renderImage(el));
						} else if (i == 15) {
							nel = new ColumnFormat(getDocument(), attrs);
							((ColumnFormat) nel).kind = "button";
						} else if (i == 16) {
							nel = new Group(getDocument(), attrs);
						} else if (i == 17) {
							nel = new BarcodeData(getDocument(), attrs);
						} else if (i == 18) {
							nel = new ChartElement(getDocument(), attrs);
							((ChartElement) nel).data = el.toString();
						} else if (i == 19) {
							nel = new PathShape(getDocument(), attrs);
						} else if (i == 20) {
							// The value is taken from the old element's text unless it was already
							// a ColumnFormat. Without an input kind, a height over 48 gives
							// "textarea". With one, for example "textfield:number", the kind is
							// "number".
							nel = new ColumnFormat(getDocument(), attrs);
							if (!(el instanceof ColumnFormat)) {
								((ColumnFormat) nel).value = el.toString();
							}
							if (inputType == null) {
								if (el.height > 24 * 2) {
									((ColumnFormat) nel).kind = "textarea";
								}
							} else {
								((ColumnFormat) nel).kind = inputType;
							}
						} else if (i == 21) {
							nel = new Cell2(getDocument(), attrs);
						} else if (i == 22) {
							nel = new BarcodeData(getDocument(), attrs);
							nel.setAttribute("type", "QRCode");
						} else if (i == 23) {
							nel = new ColumnFormat(getDocument(), attrs);
							((ColumnFormat) nel).kind = "date";
						} else if (i == 24) {
							nel = new ItemDb(getDocument(), attrs);
						} else if (i == 25) {
							nel = new ColumnFormat(getDocument(), attrs);
							((ColumnFormat) nel).kind = "signature";
						} else {
							nel = new DocElement(getDocument(), attrs);
						}
						// Children move into a Cell2's inner element, or straight into the new
						// element for every class except ColumnFormat and ChartElement.
						if (nel instanceof Cell2) {
							((Cell2) nel).unwrap().children
									.addAll(el.children);
						} else if (!(nel instanceof ColumnFormat) && !(nel instanceof ChartElement)) {
							nel.children.addAll(el.children);
						}
						cells[r][c].setInnerElement(nel);
						break;
					}
				}
			}
		}
		// The properties shown are those of the selection's top-left cell.
		if (hasSelection()) {
			app
					.showProperties(cells[selStart.y][selStart.x].unwrap());
		}
		app.refresh();
		repaint();
	}

	/**
	 * Applies the bounds. Unless the size came from layout, it stores the interior size in units
	 * on the element. For a size change that is not proportional, the difference goes to the last
	 * column or row when the left or top edge stayed still, and to the first one otherwise. For
	 * example, x unchanged and width 200 to 220 adds 20 to the last column. fitToBounds then
	 * rescales.
	 */
	private void resizeGrid(int x, int y, int w, int h, boolean proportional) {
		int oldw = getWidth();
		int oldh = getHeight();
		int oldx = getX();
		int oldy = getY();
		super.setBounds(x, y, w, h);
		// the table's own size is the element's, unless the size came from the element
		if (!layingOut) {
			// The element's size excludes the pixel margin on each side.
			element.width = app.toUnits(w - app.getPixelSize() * 2);
			element.height = app.toUnits(h - app.getPixelSize() * 2);
		}
		// fit to bounds
		if (colWidths != null) {
			if (!proportional) {
				if (oldw != getWidth() && oldh == getHeight()) {
					int adj = oldw - getWidth();
					if (x == oldx) {
						colWidths[colWidths.length - 1] -= adj;
					} else {
						colWidths[0] -= adj;
					}
				} else if (oldh != getHeight() && oldw == getWidth()) {
					int adj = oldh - getHeight();
					if (y == oldy) {
						rowHeights[rowHeights.length - 1] -= adj;
					} else {
						rowHeights[0] -= adj;
					}
				}
			}
			if (oldw != getWidth() || oldh != getHeight()) {
				fitToBounds();
			}
		}
		// A root panel asks its host to lay out again, and the parent repaints, when the requested
		// size differs from the old one.
		if (oldw != w || oldh != h) {
			if ((getParent() instanceof SheetHost) && isRoot()) {
				((SheetHost) getParent()).refreshLayout();
			}
			if (getParent() != null) {
				getParent().repaint();
			}
		}
	}

	/**
	 * An outside resize is not proportional, so one edge row or column takes up the change.
	 */
	public void setBounds(int x, int y, int w, int h) {
		resizeGrid(x, y, w, h, false);
	}

	/**
	 * Scales rows and columns to fill the interior exactly. Each is clamped to app.getPixelSize(),
	 * scaled, and clamped again; the rounding remainder goes to the last one. For example, three
	 * 10-pixel columns in 100 pixels become 33, 33, 34.
	 */
	private void fitToBounds() {
		// get current width and height
		int h = getHeight() - 2 * app.getPixelSize() - element.padding * 2
				- (int) element.inset * 2;
		int w = getWidth() - 2 * app.getPixelSize() - element.padding * 2
				- (int) element.inset * 2;
		int sumw = 0, sumh = 0;
		for (int i = 0; i < colWidths.length; i++) {
			if (colWidths[i] < app.getPixelSize())
				colWidths[i] = app.getPixelSize();
			sumw += colWidths[i];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < app.getPixelSize())
				rowHeights[i] = app.getPixelSize();
			sumh += rowHeights[i];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = (int) (rowHeights[i] / (double) sumh * h);
		}
		for (int i = 0; i < colWidths.length; i++) {
			colWidths[i] = (int) (colWidths[i] / (double) sumw * w);
		}
		sumh = 0;
		sumw = 0;
		for (int i = 0; i < colWidths.length; i++) {
			if (colWidths[i] < app.getPixelSize())
				colWidths[i] = app.getPixelSize();
			sumw += colWidths[i];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < app.getPixelSize())
				rowHeights[i] = app.getPixelSize();
			sumh += rowHeights[i];
		}
		rowHeights[rowHeights.length - 1] = rowHeights[rowHeights.length - 1]
				+ (h - sumh);
		if (rowHeights[rowHeights.length - 1] < app.getPixelSize())
			rowHeights[rowHeights.length - 1] = app.getPixelSize();
		colWidths[colWidths.length - 1] = colWidths[colWidths.length - 1]
				+ (w - sumw);
		if (colWidths[colWidths.length - 1] < app.getPixelSize())
			colWidths[colWidths.length - 1] = app.getPixelSize();
		recomputeCellBounds();
	}

	/**
	 * Gives each selected column the average width, and the remainder of the division is dropped.
	 * For example, 50 and 61 become 55 and 55.
	 */
	public void equalizeColumns() {
		int total = 0;
		for (int i = selStart.x; i <= selEnd.x; i++) {
			total += colWidths[i];
		}
		int w = total / (selEnd.x - selStart.x + 1);
		for (int i = selStart.x; i <= selEnd.x; i++) {
			colWidths[i] = w;
		}
		recomputeCellBounds();
		repaint();
	}

	/**
	 * Same as equalizeColumns for the selected rows.
	 */
	public void equalizeRows() {
		int total = 0;
		for (int i = selStart.y; i <= selEnd.y; i++) {
			total += rowHeights[i];
		}
		int h = total / (selEnd.y - selStart.y + 1);
		for (int i = selStart.y; i <= selEnd.y; i++) {
			rowHeights[i] = h;
		}
		recomputeCellBounds();
		repaint();
	}

	/**
	 * Content made of one paragraph holding one Group is pasted as a grid through the SheetPanel
	 * that Widget.create builds for it. Anything else is wrapped into one element with all primary
	 * and secondary layers and dropped into the current cell.
	 */
	protected void pasteModel(DocumentContext ctx, Point p) {
		if (ctx.secondaryLayers.size() == 0
				&& ctx.primaryLayers.size() == 1
				&& ((DocParagraph) ctx.primaryLayers.get(0)).children.size() == 1
				&& ((DocParagraph) ctx.primaryLayers.get(0)).children.get(0) instanceof Group) {
			// paste content grid as sheet panel
			pasteGrid((SheetPanel) Widget.create(app,
					(DocElement) ((DocParagraph) ctx.primaryLayers.get(0)).children.get(0)));
		} else {
			DocElement el = new DocElement(ctx);
			el.children.addAll(ctx.primaryLayers);
			el.children.addAll(ctx.secondaryLayers);
			dropComponent(new Widget(app, (DocElement) ElementFactory.wrap(getDocument(), el)), p);
		}
	}

	/**
	 * Writes into the selection's top-left cell. Without a selection nothing changes.
	 */
	public void setSelectedText(String text) {
		if (hasSelection()) {
			DocElement.setText(cells[selStart.y][selStart.x], text);
			repaint();
		}
	}

	public String getSelectedText() {
		if (hasSelection()) {
			Cell2 cell = cells[selStart.y][selStart.x];
			return cell.toString();
		}
		return "";
	}

	public RowSet queryRowSet(com.hg.sql.DbConnection session) throws HgException {
		return ((Group) element).queryRowSet(session);
	}

	/**
	 * Only the upper bounds are checked, so a position past the grid returns "".
	 */
	public String getCellText(int row, int col) {
		if (row < cells.length && col < cells[row].length) {
			return cells[row][col].toString();
		}
		return "";
	}

	/**
	 * Returning null declares no input-method text support, so typed characters arrive as key
	 * events for handleKeyTyped.
	 */
	public InputMethodRequests getInputMethodRequests() {
		return null;
	}
}
