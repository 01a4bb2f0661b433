package com.report.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * One laid-out line of a SheetHost's text flow: the pieces of text (RootNode) and inline widgets
 * it holds, its row, its place within its page (top, left) and its height.
 */
public class PageColumn {
    public int index;
    public PageRow entry;
    public List elements = new ArrayList();
    public int top;
    public int left;
    public int width;
    public int height;
    public int ascent;

    /** Paints the line's text with its top left corner at (x, y). */
    public void paintColumn(Graphics2D g, int x, int y, boolean highlighted) {
        if (highlighted) {
            g.setColor(new Color(0xB8, 0xCF, 0xE5));
            g.fillRect(x + left, y, width, height);
        }
        int cx = x + left;
        for (int i = 0; i < elements.size(); i++) {
            Object o = elements.get(i);
            if (o instanceof RootNode) {
                ((RootNode) o).paint(g, cx, y + ascent);
                cx += ((RootNode) o).getAdvance();
            } else if (o instanceof Widget) {
                cx += ((Widget) o).getWidth() - ((Widget) o).app.getPixelSize() * 2;
            }
        }
    }
}
