/*
 * Hosts a spreadsheet-style grid editor over host.table. It paints merged spans first, then every
 * visible cell in a row-by-row sweep, then the selection outline, any drag outline and dotted page
 * boundaries. It turns mouse and key events into selection changes, in-place editing, move and
 * fill drags, and new cells. One editor widget (activeField) is created by editCell and torn down
 * by closeEditor, which writes the edited element back into the grid. Mouse state passes from
 * mousePressed (anchor cell) through mouseDragged (selection or dragBounds) to mouseReleased,
 * which acts on the cursor that mouseMoved chose.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.util.TextUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.im.InputMethodRequests;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own mouse, motion and key listener, so all grid interaction state lives in the
 * fields below.
 */
public class ContainerNode extends SheetHost implements MouseListener, MouseMotionListener, KeyListener {

    /**
     * Owning view; supplies the grid model (table), the document view used for page size and
     * layout, and the context checked for print rendering.
     */
    private SheetView host;
    /**
     * Pixel rectangle of the current selection, set in paintComponent only in grid mode 0 when it
     * is visible, and null otherwise; mouseMoved tests it to choose the move or fill cursor.
     */
    private Rectangle selectionBounds = null;
    /**
     * Outline of an in-progress move or fill drag; set by mouseDragged and reset to null once
     * mouseReleased has used it.
     */
    private Rectangle dragBounds = null;
    /**
     * In-place editor widget added as a child component, or null when no cell is being edited.
     */
    private Widget activeField;
    /**
     * Cell under the last mouse press; updateSelection stretches the selection from here to the
     * pointer.
     */
    private CellIndex anchorPosition = new CellIndex();

    /**
     * Registers this component as mouse, motion and key listener, drop target and drag-gesture
     * listener, and makes it focusable so key events reach keyTyped and keyPressed.
     */
    public ContainerNode(SheetView owner) {
        super(owner.app);
        host = owner;
        dragFrame = new DragFrame(this, false);
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        new DropTarget(this, this);
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    /**
     * Paints in three passes: merged spans, then each visible cell, then overlays (selection, drag
     * outline, page boundaries). Later passes draw over earlier ones.
     */
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        // Extra rendering hints are applied only when the context asks for print-back rendering.
        if (host.getContext().isPrintBack()) {
            GraphicsUtil.setRenderingHints(g);
        }
        int x = 0;
        int y = 0;
        int rowIndex = 0;
        int colIndex = 0;
        // Dash of 2 pixels on and 2 off, shared by empty-cell grid lines and page boundaries.
        BasicStroke dotted = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] { 2 }, 0);
        Rectangle visibleRect = this.getVisibleRect();
        // The visible area is cleared to white first because cells paint only their own content.
        g.setColor(Color.white);
        g.fill(visibleRect);
        // First pass: each merged span is painted from its top-left cell. A cell being edited is
        // skipped, because the editor widget paints it in paintChildren.
        Iterator i = getGrid().mergedSpans.keySet().iterator();
        while (i.hasNext()) {
            CellRange span = (CellRange) getGrid().mergedSpans.get(i.next());
            Rectangle cellRect = getGrid().getCellBounds(span.row, span.col);
            if (visibleRect.intersects(cellRect)) {
                DocElement cell = getGrid().getCell(span.row, span.col);
                if (cell != null && !isEditing(cell)) {
                    // Width and height are converted back from pixels to model units, so that once
                    // g2 is scaled by the context scale the cell fills its pixel rectangle.
                    cell.width = cell.context.scaleDown(cellRect.width);
                    cell.height = cell.context.scaleDown(cellRect.height);
                    cell.padding = 0;
                    cell.padding = 0;
                    // One extra pixel in each direction keeps the cell's right and bottom border
                    // lines, drawn at x+width and y+height, inside the clip.
                    Graphics2D g2 = (Graphics2D) g.create(cellRect.x, cellRect.y, cellRect.width + 1, cellRect.height + 1);
                    g2.scale(cell.context.scale, cell.context.scale);
                    cell.paint(g2);
                    // ColumnFormat cells also get the icon for their kind at the top-left corner,
                    // when the kind maps to an icon name.
                    if (cell instanceof ColumnFormat) {
                        String iconName = TextWidget.iconName(((ColumnFormat) cell).kind);
                        if (iconName != null) {
                            g2.drawImage(Resource.getIcon(iconName).getImage(), 0, 0, null);
                        }
                    }
                    if (app.showDimensions()) {
                        Widget.paintOverlay(g2, cell, 4, 4, XFont.defaultFontSize);
                    }
                    g2.dispose();
                }
            }
        }
        // Second pass: walks cells from row 0, column 0, adding column widths to x and wrapping to
        // the next row once x passes the visible right edge. For example, with a visible width of
        // 250 and 100-pixel columns, x goes 100, 200, 300, so three columns are visited per row.
        // The walk ends when y passes the visible bottom.
        do {
            Rectangle cellRect = new Rectangle(x, y, host.table.columnPixelWidth(colIndex), host.table.rowPixelHeight(rowIndex));
            if (visibleRect.intersects(cellRect)) {
                // Positions reported as covered by a merged span are left to the first pass, so
                // span content is not overdrawn.
                if (!host.table.isCoveredBySpan(rowIndex, colIndex)) {
                    DocElement cell = host.table.getCell(rowIndex, colIndex);
                    if (cell != null) {
                        cell.width = cell.context.scaleDown(cellRect.width);
                        cell.height = cell.context.scaleDown(cellRect.height);
                        cell.padding = 0;
                        cell.padding = 0;
                        Graphics2D g2 = (Graphics2D) g.create(cellRect.x, cellRect.y, cellRect.width + 1, cellRect.height + 1);
                        g2.scale(cell.context.scale, cell.context.scale);
                        cell.paint(g2);
                        if (cell instanceof ColumnFormat) {
                            String iconName = TextWidget.iconName(((ColumnFormat) cell).kind);
                            if (iconName != null) {
                                g2.drawImage(Resource.getIcon(iconName).getImage(), 0, 0, null);
                            }
                        }
                        if (app.showDimensions()) {
                            Widget.paintOverlay(g2, cell, 4, 4, XFont.defaultFontSize);
                        }
                        g2.dispose();
                    } else {
                        // An empty cell draws only its bottom and right edges; its neighbours'
                        // edges complete the grid lines.
                        g.setStroke(dotted);
                        g.setColor(Color.lightGray);
                        g.draw(new Line2D.Double(cellRect.x, cellRect.y + cellRect.height, cellRect.x + cellRect.width, cellRect.y + cellRect.height));
                        g.draw(new Line2D.Double(cellRect.x + cellRect.width, cellRect.y, cellRect.x + cellRect.width, cellRect.y
                                + cellRect.height));
                    }
                }
                // The selection tint is filled after the cell content, so it lies on top of it;
                // it is half transparent, so the content shows through.
                if (host.table.isCellSelected(rowIndex, colIndex)) {
                    g.setColor(ToolBarUtil.getSelectionTint());
                    g.fill(cellRect);
                }
            }
            // x grows by the width of the column just visited; colIndex and x are reset together
            // when the row wraps, so they stay in step.
            x += host.table.columnPixelWidth(colIndex);
            colIndex++;
            if (x > visibleRect.x + visibleRect.width) {
                y += host.table.rowPixelHeight(rowIndex);
                x = 0;
                colIndex = 0;
                rowIndex++;
            }
        } while (y <= visibleRect.y + visibleRect.height);
        // Cleared every paint, so mouseMoved only reacts to an outline that was actually drawn
        // this time.
        selectionBounds = null;
        // In mode 0 the selection outline is drawn with a small filled square on its bottom-right
        // corner, the fill handle that mouseMoved hit-tests. With pixel size 6 and the corner at
        // (300,200), the square spans 297 to 303 on both axes.
        if (host.table.mode == 0) {
            Rectangle bounds = host.table.getSelectionBounds();
            if (visibleRect.intersects(bounds)) {
                selectionBounds = bounds;
                g.setStroke(new BasicStroke(app.getPixelSize()));
                g.setColor(ToolBarUtil.getSelectionColor());
                g.draw(bounds);
                g.fill(new Rectangle(selectionBounds.x + selectionBounds.width - app.getPixelSize() / 2, selectionBounds.y
                        + selectionBounds.height - app.getPixelSize() / 2, app.getPixelSize(), app.getPixelSize()));
            }
        }
        // While a move or fill drag is in progress, its target outline is drawn in the selection
        // colour.
        if (dragBounds != null) {
            g.setStroke(new BasicStroke(app.getPixelSize()));
            g.setColor(ToolBarUtil.getSelectionColor());
            g.draw(dragBounds);
        }
        // Page boundaries
        PageSize dim = host.documentView.getDocumentPageSettings();
        // Tiles page-sized rectangles from the origin, shifted one pixel up and left. The column
        // wraps to 0 once col*cellW passes the visible right edge, and the loop stops when
        // row*cellH has also passed the visible bottom.
        int col = 0;
        int row = 0;
        g.setStroke(dotted);
        g.setColor(Color.gray);
        int cellW = dim.getWidth();
        int cellH = dim.getHeight();
        do {
            Rectangle cellRect = new Rectangle(col * cellW - 1, row * cellH - 1, cellW, cellH);
            if (visibleRect.intersects(cellRect)) {
                g.draw(cellRect);
            }
            if (col * cellW > visibleRect.x + visibleRect.width) {
                col = 0;
                if (row * cellH > visibleRect.y + visibleRect.height) {
                    break;
                }
                row++;
            } else {
                col++;
            }
        } while (true);
    }

    /**
     * Matches by row and column of the editor's element rather than by identity, so whatever
     * element sits at the edited position is treated as being edited.
     */
    private boolean isEditing(DocElement cell) {
        if (activeField != null && cell != null && cell.row == activeField.element.row && cell.col == activeField.element.col) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A left click on a cell that is already selected opens it for editing. mousePressed has
     * already set the anchor to this cell, so updateSelection then narrows the selection to that
     * single cell.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
            CellIndex pos = host.table.cellAt(e.getPoint());
            if (host.table.isCellSelected(pos.row, pos.col)) {
                editCell(pos.row, pos.col);
            }
            updateSelection(e.getPoint());
        }
    }

    /**
     * Ensures an element exists at the cell, creating one if needed. If the editor is open on a
     * different cell, that cell's element is written back to the grid and the widget removed, as
     * in closeEditor but without changing the app selection. An editor already on this cell is
     * reused.
     */
    private void editCell(int row, int col) {
        DocElement element = host.table.getOrCreateCell(row, col, true);
        if (activeField != null) {
            if (activeField.element.row != row || activeField.element.col != col) {
                Widget editor = activeField;
                DocElement cell = (DocElement) editor.element;
                cell.parent = null;
                host.table.setCell(cell.row, cell.col, cell);
                remove(activeField);
                activeField = null;
            }
        }
        if (activeField == null) {
            activeField = Widget.create(app, element);
            activeField.movable = false;
            add(activeField);
            // The editor extends one pixel-size unit past the cell on every side, so its frame
            // lies outside the cell's content area.
            Rectangle cellRect = host.table.getCellBounds(row, col);
            int handleSize = app.getPixelSize();
            // layingOut is raised only around setBounds, and layoutText then runs once with the
            // final bounds.
            activeField.layingOut = true;
            activeField.setBounds(cellRect.x - handleSize, cellRect.y - handleSize, cellRect.width + handleSize * 2, cellRect.height + handleSize * 2);
            activeField.layingOut = false;
            activeField.layoutText();
        }
        activeField.selectInside(true, false);
    }

    /**
     * Writes the edited element back into the grid, with its parent cleared first, and removes the
     * widget. If the app still had the editor selected, selection moves to this container so it no
     * longer refers to a removed component.
     */
    public void closeEditor() {
        if (activeField != null) {
            Widget editor = activeField;
            DocElement cell = (DocElement) editor.element;
            cell.parent = null;
            host.table.setCell(cell.row, cell.col, cell);
            remove(activeField);
            activeField = null;
            if (app.getSelection() == editor)
                app.setSelected(this);
        }
    }

    public Widget getEditor() {
        return activeField;
    }

    /**
     * Commits any open edit before the selection changes, takes focus for key input and clears the
     * properties panel. The pressed cell becomes the drag anchor; outside mode 0 the selection
     * also collapses to that single cell.
     */
    public void mousePressed(MouseEvent e) {
        closeEditor();
        requestFocus();
        app.setSelected(this);
        app.showProperties(null);
        anchorPosition = host.table.cellAt(e.getPoint());
        if (app.getMode() != 0) {
            CellIndex pos = host.table.cellAt(e.getPoint());
            host.table.setSelection(0, new CellRange(pos.row, pos.col, 1, 1));
        }
        this.repaint();
    }

    /**
     * Acts according to the cursor chosen in mouseMoved: brush application, a move, a fill, or
     * (outside mode 0) placing a new cell.
     */
    public void mouseReleased(MouseEvent e) {
        // Brush: each selected cell is opened in the editor, app.finish() runs while it is open,
        // and the editor is closed again before the next cell.
        if (app.toolbar.brushButton.isSelected()) {
            List cells = getGrid().getSelectedCells();
            for (int i = 0; i < cells.size(); i++) {
                DocElement cell = (DocElement) cells.get(i);
                editCell(cell.row, cell.col);
                app.finish();
                closeEditor();
            }
            this.repaint();
        }
        if (app.getMode() == 0) {
            // Move: the border cursor is the predefined move cursor, while the fill handle uses
            // SheetHost.MOVE_CURSOR, and the two branches are told apart by cursor identity. The
            // selection is copied, removed unless Ctrl is held (Ctrl copies), shifted so its
            // top-left is the drop cell at the same size, and pasted there.
            if (getCursor() == Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)) {
                dragBounds = null;
                copy();
                if (!e.isControlDown()) {
                    clearSelection();
                }
                CellIndex pos = host.table.cellAt(e.getPoint());
                CellRange sel = host.table.getSelection();
                sel.row = pos.row;
                sel.col = pos.col;
                host.table.setSelection(0, sel);
                pasteClipboard();
            }
            else if (getCursor() == MOVE_CURSOR && dragBounds != null) {
                copyToClipboard();
                // pos1 is the cell one pixel inside the outline's top-left corner, and pos2 the
                // cell one pixel inside its bottom-right corner, since x+1 plus width-2 gives
                // x+width-1.
                Point start = dragBounds.getLocation();
                start.translate(1, 1);
                CellIndex pos1 = host.table.cellAt(start);
                start.translate(dragBounds.width - 2, dragBounds.height - 2);
                CellIndex pos2 = host.table.cellAt(start);
                CellRange sel = host.table.getSelection();
                // Paste origins step by the selection's height and width. For example, a 2-row
                // selection at rows 0 and 1 dragged down to row 5 is pasted at rows 0, 2 and 4.
                for (int r = pos1.row; r <= pos2.row; r += sel.height) {
                    for (int c = pos1.col; c <= pos2.col; c += sel.width) {
                        host.table.setSelection(0, new CellRange(r, c, 1, 1));
                        pasteClipboard();
                    }
                }
                // Continue a trailing number in the source cells across the filled range
                for (int i = 0; i < sel.height; i++) {
                    for (int j = 0; j < sel.width; j++) {
                        DocElement start1 = host.table.getCell(pos1.row + i, pos1.col + j);
                        if (start1 != null) {
                            // For numbered cells, the text of the first block of the first
                            // paragraph is used. Trailing digits are collected by scanning
                            // backwards, so "Item09" gives num "09", prefix "Item" and start value
                            // 9.
                            if (DocElement.isNumbered(start1)) {
                                try {
                                    String text = ((Block) ((DocParagraph) start1.children.get(0)).children.get(0)).text;
                                    String num = "";
                                    for (int k = text.length() - 1; k >= 0; k--) {
                                        if (Character.isDigit(text.charAt(k))) {
                                            num = text.charAt(k) + num;
                                        } else {
                                            break;
                                        }
                                    }
                                    if (num.length() > 0) {
                                        int start2 = Integer.parseInt(num);
                                        String text1 = text.substring(0, text.length() - num.length());
                                        for (int r = pos1.row; r <= pos2.row; r += sel.height) {
                                            for (int c = pos1.col; c <= pos2.col; c += sel.width) {
                                                // The value is the start value plus the row offset
                                                // times the number of tiles per row, plus the column
                                                // tile index. With a 1x1 source and pos1 (0,0) to
                                                // pos2 (2,0), there is one tile per row, rows 0, 1
                                                // and 2 get 9, 10 and 11, and padding to two digits
                                                // gives "Item09", "Item10" and "Item11".
                                                String row = String.valueOf(start2 + (r - pos1.row) * (int) Math.ceil((double) (pos2.col - pos1.col + 1) / sel.width) + (c - pos1.col) / sel.width);
                                                if (row.length() < num.length()) {
                                                    row = TextUtils.leftPad(row, num.length(), "0");
                                                }
                                                DocElement.setText(host.table.getCell(r + i, c + j), text1 + row);
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                }
                            }
                            // The same continuation runs on the element's own text field and
                            // assigns it directly. It runs for every non-null source cell, whether
                            // or not it is numbered.
                            try {
                                String text = start1.text;
                                String num = "";
                                for (int k = text.length() - 1; k >= 0; k--) {
                                    if (Character.isDigit(text.charAt(k))) {
                                        num = text.charAt(k) + num;
                                    } else {
                                        break;
                                    }
                                }
                                if (num.length() > 0) {
                                    int start2 = Integer.parseInt(num);
                                    String text1 = text.substring(0, text.length() - num.length());
                                    for (int r = pos1.row; r <= pos2.row; r += sel.height) {
                                        for (int c = pos1.col; c <= pos2.col; c += sel.width) {
                                            String row = String.valueOf(start2 + (r - pos1.row) * (int) Math.ceil((double) (pos2.col - pos1.col + 1) / sel.width) + (c - pos1.col) / sel.width);
                                            if (row.length() < num.length()) {
                                                row = TextUtils.leftPad(row, num.length(), "0");
                                            }
                                            host.table.getCell(r + i, c + j).text = text1 + row;
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
                }
                dragBounds = null;
                // Once filled, the selection becomes the whole dragged range.
                host.table.setSelection(0, new CellRange(pos1.row, pos1.col, pos2.row - pos1.row + 1, pos2.col - pos1.col + 1));
            }
        } else {
            // Outside mode 0 a new cell element is created with a fully transparent background at
            // the released cell. After a drag, the dragged range is merged first and the element
            // goes to its top-left cell.
            CellIndex pos = host.table.cellAt(e.getPoint());
            DocElement cell = app.createWidget(0).element;
            cell.background = new Color(0, 0, 0, 0);
            cell.row = pos.row;
            cell.col = pos.col;
            if (dragBounds != null) {
                Point start = dragBounds.getLocation();
                start.translate(1, 1);
                CellIndex pos1 = host.table.cellAt(start);
                start = new Point(dragBounds.x + dragBounds.width - 1, dragBounds.y + dragBounds.height - 1);
                CellIndex pos2 = host.table.cellAt(start);
                host.table.setSelection(0, new CellRange(pos1.row, pos1.col, pos2.row - pos1.row + 1, pos2.col - pos1.col + 1));
                host.table.mergeSelectedCells();
                host.table.setCell(pos1.row, pos1.col, cell);
                dragBounds = null;
            } else {
                host.table.setCell(pos.row, pos.col, cell);
            }
            repaint();
        }
    }

    /**
     * The grid's context, used as the owning model for every element created or restored here.
     */
    public DocumentContext getDocumentModel() {
        return host.table.getContext();
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Default or hand cursor: extends the range selection. When the pointer is within 32 pixels of
     * an edge of the visible area, the view scrolls 32 pixels that way; horizontal edges are
     * checked first and only one direction moves per event.
     */
    public void mouseDragged(MouseEvent e) {
        if (this.getCursor() == Cursor.getDefaultCursor() || this.getCursor() == Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)) {
            Point location = e.getPoint();
            int step = 32;
            Rectangle visibleRect = getVisibleRect();
            if (location.x > visibleRect.width + visibleRect.x - step) {
                visibleRect.x += step;
                scrollRectToVisible(visibleRect);
            } else if (location.x < visibleRect.x + step) {
                visibleRect.x -= step;
                scrollRectToVisible(visibleRect);
            } else if (location.y < visibleRect.y + step) {
                visibleRect.y -= step;
                scrollRectToVisible(visibleRect);
            } else if (location.y > visibleRect.height + visibleRect.y - step) {
                visibleRect.y += step;
                scrollRectToVisible(visibleRect);
            }
            updateSelection(location);
        }
        else if (getCursor() == Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)) {
            // Move drag: the outline keeps the selection's size and is placed on the cell under
            // the pointer. selectionBounds is non-null here because mouseMoved only sets this
            // cursor when it is.
            dragBounds = (Rectangle) selectionBounds.clone();
            dragBounds.setLocation(host.table.getCellBoundsAt(e.getPoint()).getLocation());
            repaint();
        }
        else if (getCursor() == MOVE_CURSOR) {
            // Fill drag: the cell under the pointer is joined with the selection's top-left cell,
            // so the outline runs from the selection origin to the pointer. getBounds makes a
            // copy, so add leaves the grid's rectangle untouched.
            Rectangle drag = host.table.getCellBoundsAt(e.getPoint());
            drag = drag.getBounds();
            CellIndex pos = host.table.getSelection().getTopLeft();
            Rectangle cellRect = host.table.getCellBounds(pos.row, pos.col);
            drag.add(cellRect);
            dragBounds = drag;
            repaint();
        }
    }

    /**
     * Builds a normalized range from the anchor and the pointer cell. Anchor (5,3) and pointer
     * (2,7) give top-left (2,3), height 4 and width 5. When the grid was in another mode before,
     * the whole host repaints rather than just this component.
     */
    private void updateSelection(Point location) {
        CellIndex pos = host.table.cellAt(location);
        int oldMode = host.table.mode;
        host.table.setSelection(0, new CellRange(Math.min(anchorPosition.row, pos.row), Math.min(anchorPosition.col, pos.col), Math.abs(anchorPosition.row
                - pos.row)
                + 1, Math.abs(anchorPosition.col - pos.col)
                + 1));
        if (oldMode != 0) {
            host.repaint();
        } else {
            this.repaint();
        }
    }

    /**
     * Cursor priority: brush gives the hand cursor, and any non-zero app mode gives MOVE_CURSOR. A
     * visible selection then overrides both: a square two pixel-sizes wide centred on its
     * bottom-right corner selects the fill cursor, and a band one pixel-size around its border
     * selects the predefined move cursor.
     */
    public void mouseMoved(MouseEvent e) {
        Cursor cursor = Cursor.getDefaultCursor();
        if (app.toolbar.brushButton.isSelected()) {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        } else if (app.getMode() != 0) {
            cursor = MOVE_CURSOR;
        }
        if (selectionBounds != null) {
            // With pixel size 4 and a selection at (100,100) sized 200 by 50, the handle square
            // spans x 296 to 304 and y 146 to 154.
            Rectangle bottomRight = new Rectangle(selectionBounds.x + selectionBounds.width - app.getPixelSize(), selectionBounds.y
                    + selectionBounds.height - app.getPixelSize(), app.getPixelSize() * 2, app.getPixelSize() * 2);
            if (bottomRight.contains(e.getPoint())) {
                cursor = SheetHost.MOVE_CURSOR;
            }
            else {
                Rectangle border = new Rectangle(selectionBounds.x - app.getPixelSize(), selectionBounds.y - app.getPixelSize(), selectionBounds.width + app.getPixelSize() * 2, selectionBounds.height
                        + app.getPixelSize() * 2);
                Rectangle inner = new Rectangle(selectionBounds.x + app.getPixelSize(), selectionBounds.y + app.getPixelSize(), selectionBounds.width - app.getPixelSize(), selectionBounds.height
                        - app.getPixelSize());
                if (border.contains(e.getPoint()) && !inner.contains(e.getPoint())) {
                    cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                }
            }
        }
        setCursor(cursor);
        CellIndex pos = host.table.cellAt(e.getPoint());
        DocElement cell = host.table.getCell(pos.row, pos.col);
        // The tooltip shows the text of the cell under the pointer, or nothing over an empty cell.
        setToolTipText(cell != null ? cell.text : null);
    }

    /**
     * Enter opens the anchor cell for editing. Tab, Ctrl or Alt combinations, Escape, backspace
     * and delete characters are ignored here; the Delete key is handled in keyPressed.
     */
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c == '\n') {
            CellIndex pos = host.table.getAnchorPosition();
            editCell(pos.row, pos.col);
        }
        else if (c == '\t' || e.isControlDown() || e.isAltDown()) {
        }
        else if (c == 0x1b || c == '\b' || c == 0x7f) {
        } else {
            // Any other character opens the anchor cell and forwards the keystroke, so typing
            // starts the edit. Content is checked before forwarding, so the properties panel opens
            // only when the editor was empty.
            CellIndex pos = host.table.getAnchorPosition();
            editCell(pos.row, pos.col);
            boolean hasContent = activeField.hasContent();
            activeField.handleKeyTyped(e);
            if (!hasContent) {
                app.showProperties(activeField);
            }
        }
    }

    /**
     * Arrow keys move the anchor by one cell and Home jumps to (0,0). Only negative indices are
     * clamped. End passes the first test but changes neither index, so it only collapses the
     * selection to the anchor cell.
     */
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if ((keyCode == KeyEvent.VK_LEFT) || (keyCode == KeyEvent.VK_RIGHT) || (keyCode == KeyEvent.VK_UP) || (keyCode == KeyEvent.VK_DOWN) || (keyCode == KeyEvent.VK_HOME) || (keyCode == KeyEvent.VK_END)) {
            CellIndex pos = host.table.getAnchorPosition();
            if (keyCode == KeyEvent.VK_LEFT) {
                pos.col--;
            } else if (keyCode == KeyEvent.VK_RIGHT) {
                pos.col++;
            } else if (keyCode == KeyEvent.VK_UP) {
                pos.row--;
            } else if (keyCode == KeyEvent.VK_DOWN) {
                pos.row++;
            }
            else if (keyCode == KeyEvent.VK_HOME) {
                pos.row = 0;
                pos.col = 0;
            }
            if (pos.row < 0) {
                pos.row = 0;
            }
            if (pos.col < 0) {
                pos.col = 0;
            }
            host.table.setSelection(0, new CellRange(pos.row, pos.col, 1, 1));
            host.repaint();
        }
        else if (keyCode == KeyEvent.VK_DELETE) {
            clearSelection();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void onNotify(int eventCode, int elementId, int index, boolean flag) {
    }

    /**
     * Only the editor widget is painted as a child. Its area inside the handle margin is filled
     * white so the grid content underneath does not show, and it paints without its frame into a
     * graphics context placed at its bounds.
     */
    protected void paintChildren(Graphics graphics) {
        if (activeField != null) {
            Rectangle bounds = activeField.getBounds();
            activeField.drawFrame = false;
            graphics.setColor(Color.white);
            graphics.fillRect(bounds.x + app.getPixelSize(), bounds.y + app.getPixelSize(), bounds.width - app.getPixelSize() * 2, bounds.height - app.getPixelSize() * 2);
            activeField.paint(graphics.create(bounds.x, bounds.y, bounds.width, bounds.height));
        }
    }

    /**
     * Forwards to the grid's cell-property setter, then repaints.
     */
    public void setProperty(String name, Object value) {
        host.table.setCellProperty(name, value);
        repaint();
    }

    /**
     * Applies the value to every selected cell through the grid.
     */
    public void setValue(String name, Object value) {
        host.table.applyToSelectedCells(name, value);
        repaint();
    }

    /**
     * Applies the style attribute to every selected cell through the grid.
     */
    public void setAttribute(String name, Object value) {
        host.table.applyStyleToSelectedCells(name, value);
        this.repaint();
    }

    public void copy() {
        host.table.copySelectionToClipboard();
    }

    /**
     * The arguments are not consulted. The grid builds a copy of the selection, whose first
     * paragraph's first child must be a Group, and that group is wrapped in a SheetPanel.
     */
    public Widget makeSelectionComponent(DocumentContext m, boolean showCell, boolean showBackground) {
        return new SheetPanel(app, (Group) ((DocParagraph) host.table.buildSelectionCopy().children.get(0)).children.get(0));
    }

    public boolean acceptsInput() {
        return true;
    }

    /**
     * Reads the system clipboard and pastes it. The point is passed on, but the placement paths
     * below put content at the grid's anchor cell. Layout is then reapplied and the whole host
     * repainted.
     */
    public void pasteClipboard() {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Clipboard clipboard = toolkit.getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        pasteTransferable(contents, new Point(0, 0));
        host.documentView.applyLayout();
        host.repaint();
    }

    public void insertRow() {
        host.table.insertRows();
        host.repaint();
    }

    public void clearCells() {
        host.table.clearCells();
        host.repaint();
    }

    public void insertColumn() {
        host.table.insertColumns();
        this.repaint();
    }

    public void clearFormat() {
        host.table.setSelection(3, null);
        this.repaint();
    }

    /**
     * Deletes the selection's content and repaints the smaller area in mode 0, the whole host
     * otherwise.
     */
    public void clearSelection() {
        host.table.deleteSelection();
        if (host.table.mode == 0) {
            this.repaint();
        } else {
            host.repaint();
        }
    }

    /**
     * During a drag-and-drop, the selection follows the cell under the pointer as a single cell.
     */
    public void dragOver(DropTargetDragEvent e) {
        CellIndex pos = host.table.cellAt(e.getLocation());
        host.table.setSelection(0, new CellRange(pos.row, pos.col, 1, 1));
        this.repaint();
    }

    public void dragEnter(DropTargetDragEvent e) {
    }

    /**
     * Parses the text as CSV and writes it cell by cell from the anchor. At anchor (2,1), "a,b"
     * then "c" puts a at (2,1), b at (2,2) and c at (3,1). A cell that fails is skipped without
     * stopping the rest.
     */
    public void pasteText(String s) {
        CellIndex pos = host.table.getAnchorPosition();
        List rows = TextUtils.parseCsv(s);
        for (int i = 0; i < rows.size(); i++) {
            List cols = (List) rows.get(i);
            for (int j = 0; j < cols.size(); j++) {
                try {
                    DocElement cell = host.table.getOrCreateCell(pos.row + i, pos.col + j, true);
                    DocElement.setText(cell, (String) cols.get(j));
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Restores each source cell at the same offset from the anchor, skipping targets covered by an
     * existing span, and re-merges cells whose row or column span exceeds 1. Column widths and row
     * heights are then copied. A failure in one cell is skipped.
     */
    protected void pasteBlock(SheetPanel m) {
        CellIndex pos = host.table.getAnchorPosition();
        for (int i = 0; i < m.rowHeights.length; i++) {
            for (int j = 0; j < m.colWidths.length; j++) {
                try {
                    if (!host.table.isCoveredBySpan(pos.row + i, pos.col + j)) {
                        host.table.setCell(pos.row + i, pos.col + j, (DocElement) DocItem.restore(getDocumentModel(), m.cells[i][j].unwrap()));
                        if (m.cells[i][j].colSpan > 1 || m.cells[i][j].rowSpan > 1) {
                            host.table.mergeCells(pos.row + i, pos.col + j, m.cells[i][j].rowSpan, m.cells[i][j].colSpan);
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
        for (int i = 0; i < m.colWidths.length; i++) {
            host.table.setColumnWidth(pos.col + i, m.colWidths[i]);
        }
        for (int i = 0; i < m.rowHeights.length; i++) {
            host.table.setRowHeight(pos.row + i, m.rowHeights[i]);
        }
    }

    /** A copied block is pasted as a model. */
    public void pasteTransferable(Transferable t, Point p) {
        // Falls back to the superclass when the clipboard text does not parse into an element that
        // starts with a paragraph.
        DocumentContext model = copiedBlock(t, getDocumentModel());
        if (model != null) {
            placeModelAt(model, p);
        } else {
            super.pasteTransferable(t, p);
        }
    }

    /** The document whose paragraphs a copied block (element text, as a grid copies cells) holds; null for other content. */
    static DocumentContext copiedBlock(Transferable t, DocumentContext doc) {
        try {
            // Reads the transfer as a string and parses it. Any exception, such as an unsupported
            // flavor or a parse failure, results in null.
            DocElement copy = ImageLoader.parseShapeText(doc, String.valueOf(t.getTransferData(DataFlavor.stringFlavor)));
            if (copy != null && copy.children.size() > 0 && copy.children.get(0) instanceof DocParagraph) {
                DocumentContext model = new DocumentContext();
                model.primaryLayers.addAll(copy.children);
                return model;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Moves the selection to the single cell below the anchor without repainting.
     */
    protected void selectNextRow() {
        CellIndex pos = host.table.getAnchorPosition();
        getGrid().setSelection(0, new CellRange(pos.row + 1, pos.col, 1, 1));
    }

    /**
     * A document view goes to pasteComponent. A SheetPanel is pasted as a block, and if its group
     * has a non-empty label, the cell at the group's offset row below the anchor is replaced by a
     * Cell2 copy carrying the group's text. Any other widget's element goes into the anchor cell.
     */
    protected void placeWidget(Widget comp) {
        if (isDocView(comp)) {
            pasteComponent((CdocView) comp.element);
        } else {
            CellIndex pos = host.table.getAnchorPosition();
            if (comp instanceof SheetPanel) {
                pasteBlock((SheetPanel) comp);
                Group cell = (Group) comp.element;
                if (cell.label.length() > 0) {
                    int startRow = cell.offset;
                    DocElement e = host.table.getOrCreateCell(pos.row + startRow, pos.col, true);
                    DocElement grid1 = new Cell2(getDocumentModel(), e.toMap());
                    grid1.children.addAll(e.children);
                    grid1.text = cell.text;
                    host.table.setCell(pos.row + startRow, pos.col, grid1);
                }
            } else {
                DocElement e = (DocElement) comp.element;
                // For form content or an unnamed widget, the existing cell's attributes are loaded
                // into the new element first, so that cell's formatting carries over.
                if (ImageLoader.hasFormContent(comp.element.context) || comp.getName().length() == 0) {
                    DocElement grid1 = host.table.getCell(pos.row, pos.col);
                    if (grid1 != null) {
                        e.loadFrom(grid1.toMap());
                    }
                }
                // Row and column are set on the element before it is stored, because the grid and
                // isEditing locate cells by these fields.
                e.row = pos.row;
                e.col = pos.col;
                host.table.setCell(pos.row, pos.col, e);
            }
        }
    }

    /**
     * Unwraps the content: a widget with no child widgets and one row holding one Widget is
     * replaced by that widget. Several child widgets, or a group, are placed whole; a single child
     * widget is placed on its own. SheetPanels are always pasted as blocks.
     */
    public void placeWidgetAt(Widget comp, Point at) {
        if (comp.widgets.size() == 0 && comp.rows.size() == 1 && ((PageRow) comp.rows.get(0)).elements.size() == 1 && ((PageRow) comp.rows.get(0)).elements.get(0) instanceof Widget) {
            Widget sc = (Widget) ((PageRow) comp.rows.get(0)).elements.get(0);
            if (sc instanceof SheetPanel) {
                pasteBlock((SheetPanel) sc);
            } else {
                placeWidget(sc);
            }
        }
        else if (comp.widgets.size() > 1 || comp.isGroup()) {
            placeWidget(comp);
        }
        else if (comp.widgets.size() == 1) {
            Widget sc = (Widget) comp.widgets.get(0);
            if (sc instanceof SheetPanel) {
                pasteBlock((SheetPanel) sc);
            } else {
                placeWidget(sc);
            }
        }
    }

    protected void placeModelAt(DocumentContext model, Point at) {
        // A model of exactly one paragraph whose only child is a Group, with no secondary layers,
        // is pasted as a block; the cast requires Widget.create to return a SheetPanel for a
        // Group. Other models are wrapped in one element and placed through placeWidgetAt.
        if (model.secondaryLayers.size() == 0 && model.primaryLayers.size() == 1 && ((DocParagraph) model.primaryLayers.get(0)).children.size() == 1 && ((DocParagraph) model.primaryLayers.get(0)).children.get(0) instanceof Group) {
            pasteBlock((SheetPanel) Widget.create(app, (DocElement) ((DocParagraph) model.primaryLayers.get(0)).children.get(0)));
        } else {
            DocElement shape = new DocElement(model);
            shape.children.addAll(model.primaryLayers);
            shape.children.addAll(model.secondaryLayers);
            Widget comp = new Widget(app, ElementFactory.wrap(getDocumentModel(), shape));
            placeWidgetAt(comp, at);
        }
    }

    public void createControl(String controlName) {
        DocElement field = null;
        String setIconName = null;
        // A "textfield:" prefix carries an icon kind: "textfield:date" gives setIconName "date"
        // and controlName "textfield"; 10 is the prefix length.
        if (controlName.startsWith("textfield:")) {
            setIconName = controlName.substring(10);
            controlName = "textfield";
        }
        // Each selected cell is replaced by a new element of the type at controlName's index in
        // BODY, built from the cell's attribute map. Only the first matching index is used.
        List cells = host.table.getSelectedCells();
        for (int r = 0; r < cells.size(); r++) {
            DocElement cell = (DocElement) cells.get(r);
            HashMap m = cell.toMap();
            for (int i = 0; i < BODY.length; i++) {
                if (BODY[i].equals(controlName)) {
                    if (i == 0) {
                        field = new EllipseElement(getDocumentModel(), m);
                    } else if (i == 1) {
                        field = new DocElement(getDocumentModel(), m);
                    } else if (i == 2) {
                        field = new PolygonEle(getDocumentModel(), m);
                    } else if (i == 3) {
                        Shape shape = cell.getShape();
                        field = new PathShape(getDocumentModel(), m);
                        field.setAttribute("path", ShapeConverter.format(shape) + "Z");
                    } else if (i == 4) {
                        field = new ChartComponent(getDocumentModel(), m);
                    } else if (i == 5) {
                        field = new TarElement(getDocumentModel(), m);
                    } else if (i == 6) {
                        field = new LoopBlock(getDocumentModel(), m);
                    } else if (i == 7) {
                        field = new WhileBlock(getDocumentModel(), m);
                    } else if (i == 8) {
                        field = new RowListDoc(getDocumentModel(), m);
                    } else if (i == 10) {
                        field = new PageSetBlock(getDocumentModel(), m);
                    } else if (i == 11) {
                        field = new CrossTab(getDocumentModel(), m);
                    } else if (i == 12) {
                        field = new Group(getDocumentModel(), m);
                    } else if (i == 13) {
                        field = new Group(getDocumentModel(), m);
                        ((Group) field).setSpan(1, 1);
                    } else if (i == 14) {
                        field = new ImageElement(getDocumentModel(), m);
                        ((ImageElement) field).imageData = GraphicsUtil.toPngDataUri((Image) DocElement.renderImage(cell));
                    } else if (i == 15) {
                        field = new ChartElement(getDocumentModel(), m);
                    } else if (i == 16) {
                        field = new CdocView(getDocumentModel(), m);
                    } else if (i == 17) {
                        field = new FooterElement(getDocumentModel(), m);
                    } else if (i == 18) {
                        field = new LogoData(getDocumentModel(), m);
                        ((LogoData) field).xmlText = Converter.toText(cell);
                    } else if (i == 19) {
                        field = new DocElement(getDocumentModel(), m);
                    } else if (i == 20) {
                        field = new ColumnFormat(getDocumentModel(), m);
                        if (!(cell instanceof ColumnFormat)) {
                            ((ColumnFormat) field).label = cell.toString();
                        }
                        if (setIconName == null) {
                            // Without an explicit kind, a text field whose row is taller than 48
                            // becomes a textarea; the length check keeps the row index inside
                            // rowHeights.
                            if (cell.row < host.table.rowHeights.length && host.table.rowHeights[cell.row] > 48) {
                                ((ColumnFormat) field).kind = "textarea";
                            }
                        } else {
                            ((ColumnFormat) field).kind = setIconName;
                        }
                    }
                    else if (i == 21) {
                        field = new Cell2(getDocumentModel(), m);
                    }
                    // ColumnFormat and LogoData take their content from label or xmlText, so the
                    // cell's children are not copied into them.
                    if (!(field instanceof ColumnFormat) && !(field instanceof LogoData)) {
                        field.children.addAll(cell.children);
                    }
                    host.table.setCell(cell.row, cell.col, field);
                    break;
                }
            }
        }
        // After the replacement, the properties panel shows the element now in the first selected
        // cell.
        if (cells.size() > 0) {
            app.showProperties((DocElement) host.table.getSelectedCells().get(0));
        }
        app.refresh();
        this.repaint();
    }

    public SheetGrid getGrid() {
        return host.table;
    }

    /** The grid's size, so that the scroll pane reaches every cell. */
    public java.awt.Dimension getPreferredSize() {
        return host.table.getPreferredSize();
    }

    /**
     * Always the origin, whatever the side or margin.
     */
    public Point getLocationOf(SheetHost.Side side, int margin) {
        return new Point(0, 0);
    }

    public void onTextChanged(String s) {
    }

    /**
     * Selects a single cell, takes focus and repaints the whole host.
     */
    private void selectCell(CellIndex pos) {
        host.table.setSelection(0, new CellRange(pos.row, pos.col, 1, 1));
        this.requestFocus();
        host.repaint();
    }

    /**
     * Each move commits any open edit first. Left and up stop at index 0; right and down have no
     * upper limit here.
     */
    protected void moveLeft() {
        closeEditor();
        CellIndex pos = host.table.getAnchorPosition();
        if (pos.col > 0) {
            pos.col--;
        }
        selectCell(pos);
    }

    protected void moveRight() {
        closeEditor();
        CellIndex pos = host.table.getAnchorPosition();
        pos.col++;
        selectCell(pos);
    }

    protected void moveUp() {
        closeEditor();
        CellIndex pos = host.table.getAnchorPosition();
        if (pos.row > 0) {
            pos.row--;
        }
        selectCell(pos);
    }

    protected void moveDown() {
        closeEditor();
        CellIndex pos = host.table.getAnchorPosition();
        pos.row++;
        selectCell(pos);
    }

    /**
     * Returning null tells AWT this component offers no in-place input method support.
     */
    public InputMethodRequests getInputMethodRequests() {
        return null;
    }
}
