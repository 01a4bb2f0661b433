package com.report.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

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

    /** The content of a box holding text is its text: the caret goes to its end, to type there. */
    protected void fetchContent() {
        if (startTyping()) {
            selectAll();
            anchorPosition = caretPosition;
            highlight = new Highlight();
            updateCaret();
        }
    }

    /** A click on a box holding text also puts the caret where it lands, to type there. */
    protected void mousePressed(int x, int y, MouseEvent e) {
        super.mousePressed(x, y, e);
        if (selectable && !e.isPopupTrigger() && startTyping()) {
            int pix = app.getPixelSize();
            caretPosition = positionAt(new Point(x - pix, y - pix));
            anchorPosition = caretPosition;
            updateCaret();
        }
    }

    /** Lays the box's paragraphs out as the rows that the keys type into; false when it has none. */
    private boolean startTyping() {
        for (int i = 0; i < element.children.size(); i++)
            if (element.children.get(i) instanceof DocParagraph) {
                // the view's caret, which moves into the box while it is typed into
                inlineEditor = app.getEditor().inlineEditor;
                layoutText();
                return true;
            }
        return false;
    }

    /** In text mode edits the text, else fetches the content. */
    protected void edit() {
        if (textMode)
            editText();
        else
            fetchContent();
    }
}
