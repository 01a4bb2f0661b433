package com.report.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The outline shown while a widget or a page layer is moved or resized. In MODE_INSET the outline
 * is drawn inside the bounds; in MODE_PLAIN and MODE_RESIZE on them; MODE_NONE hides it.
 */
public class DragFrame extends JComponent {
    public static final int MODE_NONE = 0;
    public static final int MODE_PLAIN = 1;
    public static final int MODE_INSET = 2;
    public static final int MODE_RESIZE = 3;

    public final SheetHost owner;
    public int mode = MODE_NONE;

    public DragFrame(SheetHost owner, boolean visible) {
        this.owner = owner;
        setVisible(visible);
    }

    public void setMode(int mode) {
        this.mode = mode;
        setVisible(mode != MODE_NONE);
        repaint();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.GRAY);
        g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] {2}, 0));
        int inset = mode == MODE_INSET ? 1 : 0;
        g2.drawRect(inset, inset, getWidth() - 1 - inset * 2, getHeight() - 1 - inset * 2);
    }

    /** Draws the frame at its bounds into an owner's graphics, for an owner that paints it itself. */
    public void draw(Graphics g) {
        if (mode == MODE_NONE)
            return;
        Graphics g2 = g.create(getX(), getY(), getWidth() + 1, getHeight() + 1);
        paintComponent(g2);
        g2.dispose();
    }
}
