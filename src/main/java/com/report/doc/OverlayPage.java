package com.report.doc;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A mark over a widget of a DocumentView, shown above the other widgets and never saved: it takes
 * the target's bounds and tints them.
 */
public class OverlayPage extends Widget {
    private Widget target;

    public OverlayPage(DocumentView view) {
        super(view.app, new DocElement(view.getDocument()));
        selectable = false;
    }

    public void setTarget(Widget target) {
        this.target = target;
        setBounds(target.getBounds());
        repaint();
    }

    protected void paintComponent(Graphics g) {
        if (target == null)
            return;
        g.setColor(new Color(0x33, 0x66, 0xCC, 0x30));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(new Color(0x33, 0x66, 0xCC));
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }
}
