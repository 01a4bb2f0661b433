package com.report.doc;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The state of one move or resize drag of a component: its bounds when the drag began and the
 * handle being dragged (0 moves; 1 to 8 resize from the corners and sides, clockwise from the top
 * left).
 */
public class PageCursor {
    public final Component target;
    public final Rectangle start;
    public Point origin;
    public int handle;

    public PageCursor(Component target) {
        this.target = target;
        this.start = target.getBounds();
    }

    /** The bounds for the pointer at (x, y), the drag having begun at origin. */
    public Rectangle boundsAt(int x, int y) {
        Rectangle r = new Rectangle(start);
        if (origin == null)
            return r;
        int dx = x - origin.x, dy = y - origin.y;
        if (handle == 0) {
            r.translate(dx, dy);
            return r;
        }
        if (handle == 1 || handle == 7 || handle == 8) {
            r.x += dx;
            r.width -= dx;
        }
        if (handle == 3 || handle == 4 || handle == 5)
            r.width += dx;
        if (handle == 1 || handle == 2 || handle == 3) {
            r.y += dy;
            r.height -= dy;
        }
        if (handle == 5 || handle == 6 || handle == 7)
            r.height += dy;
        r.width = Math.max(r.width, 1);
        r.height = Math.max(r.height, 1);
        return r;
    }
}
