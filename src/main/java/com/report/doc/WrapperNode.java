package com.report.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A widget that wraps an element kind with a view of its own (shapes, web content, text shapes):
 * it paints the element through paintImage and paintShape, and editing it (a double click) edits
 * the text in text mode, else fetches the content.
 */
public class WrapperNode extends Widget {
    /** Placed in the text flow rather than floating. */
    public boolean inline = false;
    /** A double click edits the text rather than fetching the content. */
    public boolean textMode = false;
    private boolean cached = true;

    public WrapperNode(Application app, DocElement element) {
        super(app, element);
        setup();
    }

    /** The wrapper for an element. */
    public static WrapperNode fromItem(Application app, DocElement element) {
        return new WrapperNode(app, element);
    }

    protected void setup() {
        refresh();
    }

    protected Widget createCopy() {
        return new WrapperNode(app, (DocElement) element.clone());
    }

    /** Whether the wrapper holds a group of elements. */
    public boolean isGroup() {
        return element.children.size() > 0 && element.children.get(0) instanceof DocElement;
    }

    protected String getTextType() {
        return null;
    }

    protected String getTypeName() {
        String t = getTextType();
        return t != null ? t : element.type;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isLocked() {
        return lockPosition;
    }

    /** Whether the host lays its text out again when this wrapper changes size. */
    protected boolean needsRefresh() {
        return inline;
    }

    /** The area the element takes, in model units, inside the frame. */
    protected Rectangle getPaintArea(Graphics2D g) {
        int pix = app.getPixelSize();
        return new Rectangle(pix, pix, element.width, element.height);
    }

    protected void paintComponent(Graphics g) {
        paintImage(g);
    }

    protected void paintImage(Graphics g) {
        paintDefault(g);
    }

    /** The element and the frame, as a plain widget paints them. */
    protected void paintDefault(Graphics g) {
        super.paintComponent(g);
    }

    protected void editText() {
    }

    protected void fetchContent() {
    }

    /** In text mode edits the text, else fetches the content. */
    protected void edit() {
        if (textMode)
            editText();
        else
            fetchContent();
    }
}
