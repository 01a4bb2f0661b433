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

    /**
     * Paints the line's text with its top left corner at (x, y), over a highlight of the selected
     * part (from and to x within the line's page) when there is one.
     */
    public void paintColumn(Graphics2D g, int x, int y, int[] selected) {
        if (selected != null) {
            g.setColor(new Color(0xB8, 0xCF, 0xE5));
            g.fillRect(x + selected[0], y, selected[1] - selected[0], height);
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
