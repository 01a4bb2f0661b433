/*
 * Column header strip drawn over a SheetView grid: each column is a cell as wide as
 * table.columnPixelWidth, laid out from x 0. mouseMoved switches to a resize cursor near a
 * column's left edge and stores the column to its left, with its width, in hoverCell; mousePressed
 * records pressPoint. The cursor then acts as the mode for later clicks and drags: with the
 * default cursor they select columns, otherwise a drag sets the width from hoverCell and the
 * distance moved since pressPoint.
 */
package com.report.doc;

import com.hg.swing.ToolBarUtil;
import com.hg.util.TextUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Header strip above a sheet that shows the column names and lets the user
 * select columns and drag their widths.
 */
public class TimelineStrip extends JComponent implements MouseListener, MouseMotionListener {
    private SheetView document;
    private Point pressPoint = new Point(0, 0); //!< initial location before drag or click
    /**
     * x is the column index; y is its pixel width at the moment the resize cursor appeared.
     */
    private Point hoverCell = new Point(0, 0); //!< the column with column change cursor + the width

    public TimelineStrip(SheetView document) {
        this.document = document;
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * 24 units converted to pixels by the application's scale.
     */
    public int getCellHeight() {
        return document.app.toPixels(24.0);
    }

    /** As high as a header cell, so that the scroll pane shows the strip. */
    public Dimension getPreferredSize() {
        return new Dimension(document.grid.getWidth(), getCellHeight());
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Walks columns from 0 even when scrolled, summing their widths. Columns left of the
        // visible rect are skipped by the intersects test, and the loop ends after the first
        // column that reaches past the right edge.
        int pos = 0;
        int cell = 0;
        Rectangle vr = getVisibleRect();
        g2.setFont(new Font("Dialog", Font.PLAIN, document.app.toPixels(12.0)));
        for (;;) {
            Rectangle r2 = new Rectangle(pos, 0, document.table.columnPixelWidth(cell), getCellHeight());
            if (vr.intersects(r2)) {
                // One pixel shorter so the bottom border line stays inside the strip.
                r2.setSize(r2.width, r2.height - 1);
                g2.setColor(Color.LIGHT_GRAY);
                g2.draw(r2);
                drawCenteredLabel(g2, r2, TextUtils.columnName(cell));
                // The selection fill is painted after the border and the label, half transparent.
                if (document.table.isColumnSelected(cell)) {
                    g2.setColor(ToolBarUtil.getSelectionTint());
                    g2.fill(r2);
                }
            }
            pos += r2.width;
            if (pos > vr.x + vr.width) {
                break;
            }
            cell++;
        }
    }

    public static void drawCenteredLabel(Graphics2D g2, Rectangle r, String str) {
        g2.setColor(Color.BLACK);
        Rectangle2D bounds = g2.getFontMetrics().getStringBounds(str, g2);
        // Centers by the string bounds and adds the text height to get the baseline; e.g. a
        // 23-high cell at y 0 with 15-high text draws at y 4 + 15 = 19.
        g2.drawString(str, r.x + (r.width - (int) bounds.getWidth()) / 2, r.y + (r.height - (int) bounds.getHeight()) / 2
                + (int) bounds.getHeight());
    }

    /**
     * Returns the first column whose right edge lies beyond p.x; with 50-pixel columns, x 120
     * gives column 2, and x 100, exactly on an edge, also gives column 2.
     */
    private int cellIndexAt(Point p) {
        int pos = 0;
        int cell = 0;
        for (;;) {
            pos += document.table.columnPixelWidth(cell);
            if (pos > p.x) {
                break;
            }
            cell++;
        }
        return cell;
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1 && getCursor() == Cursor.getDefaultCursor()) {
            // Uses the press point, not the release point, and selects just that one column.
            int cell = cellIndexAt(pressPoint);
            // select column
            document.table.setSelection(2,
                    new Point(cell, cell));
            document.repaint();
        }
    }

    public void mousePressed(MouseEvent e) {
        pressPoint = e.getPoint();
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {

    }

    public void mouseDragged(MouseEvent e) {

        if (getCursor() == Cursor.getDefaultCursor()) {
            final int AUTOSCROLL_MARGIN = 32; // pixel
            Rectangle rc = document.grid.getVisibleRect();
            Point p = e.getPoint();
            // Within 32 pixels of either edge of the grid's visible area, the view scrolls 32
            // pixels that way, so a drag selection can reach columns off screen.
            if (p.x > rc.width + rc.x - AUTOSCROLL_MARGIN) {
                rc.x += AUTOSCROLL_MARGIN;
                document.grid.scrollRectToVisible(rc);
            } else if (p.x < rc.x + AUTOSCROLL_MARGIN) {
                rc.x -= AUTOSCROLL_MARGIN;
                document.grid.scrollRectToVisible(rc);
            }

            // The selection always runs from the lower to the higher column, whichever way the
            // drag goes.
            int cell1 = cellIndexAt(pressPoint);
            int cell2 = cellIndexAt(e.getPoint());
            document.table.setSelection(2,
                    new Point(Math.min(cell1, cell2), Math.max(cell1, cell2)));

        } else { // resize column width
            // The new width is the hovered width plus the drag distance; e.g. width 80, pressed at
            // 200, now at 230 gives 110. In mode 2, the one the column selection here sets, with
            // that column selected, every selected column gets the width; otherwise only that
            // column does.
            document.grid.closeEditor();
            if (document.table.mode == 2 &&
                    document.table.isColumnSelected(hoverCell.x)) {
                document.table.setSelectedColumnWidth(hoverCell.y + e.getPoint().x - pressPoint.x);
            } else {
                document.table.setColumnWidth(hoverCell.x, hoverCell.y + e.getPoint().x - pressPoint.x);
            }
        }
        document.repaint();
    }

    public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        int pos = 0;
        int cell = 0;
        Rectangle vr = getVisibleRect();
        Cursor cursor = Cursor.getDefaultCursor();
        for (;;) {
            Rectangle r2 = new Rectangle(pos, 0, document.table.columnPixelWidth(cell), getCellHeight());
            if (vr.intersects(r2)) {
                // The hit zone spans 2 units either side of a column's left edge, and the edge at
                // x 0 is excluded, so hoverCell names a real column, cell - 1. The first hit wins
                // and ends the loop.
                if ((pos > 0 || cell > 0) &&
                        p.x >= pos - document.app.toPixels(2.0) &&
                        p.x <= pos + document.app.toPixels(2.0)) {
                    hoverCell = new Point(cell - 1,
                            document.table.columnPixelWidth(cell - 1));
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                    break;
                }
            }
            pos += r2.width;
            if (pos > vr.x + vr.width) {
                break;
            }
            cell++;
        }
        // Set on every move, falling back to the default cursor away from any edge, which puts
        // clicks and drags back into selection mode.
        setCursor(cursor);
    }
}
