package com.report.doc;

import com.hg.swing.WidgetEvent;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

/**
 * A box in the designer showing one element: sized by the element at the current zoom, with a
 * border of one pixel size on every side for its frame and handles. Dragging it moves it,
 * dragging its bottom right handle resizes it (through its host's onNotify).
 */
public class Widget extends SheetHost {
    public DocElement element;
    public boolean movable = true;
    public boolean selectable = true;
    public boolean resizable = true;
    public boolean active = true;
    public boolean lockPosition = false;
    public boolean lockSize = false;
    /** A resize keeps the width to height ratio. */
    public boolean lockAspect = false;
    public boolean layingOut = false;
    /** Set when the widget is to take the focus once it is shown. */
    public boolean focusRequested = false;
    /** Chosen in a selection of several of its host's widgets. */
    public boolean selected = false;

    public Widget(Application app, DocElement element) {
        super(app);
        this.element = element;
        setOpaque(false);
        initComponent();
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
        refresh();
    }

    /** The widget for an element. */
    public static Widget create(Application app, DocElement element) {
        return new Widget(app, element);
    }

    protected void initComponent() {
        listen();
    }

    protected Widget createCopy() {
        return new Widget(app, (DocElement) element.clone());
    }

    public String getName() {
        return element.name;
    }

    /** The text of the element. */
    public String getText() {
        return element.toString();
    }

    /** Replaces the element's content with a text. */
    public void setText(String text) {
        DocElement.setText(element, text);
        refresh();
        app.setModified();
    }

    public DocumentContext getDocument() {
        return element.context;
    }

    /** Background widgets are painted under the text flow. */
    public boolean isBackground() {
        return "0".equals(element.getAttribute("layer"));
    }

    /** Sizes the widget by its element at the current zoom. */
    public void refresh() {
        int pix = app.getPixelSize();
        boolean was = layingOut;
        layingOut = true;
        setSize(app.toPixels(element.width) + pix * 2, app.toPixels(element.height) + pix * 2);
        layingOut = was;
        repaint();
    }

    /** Places an inline widget on a line whose top is y and height lineHeight. */
    public void placeAt(int x, int y, int lineHeight) {
        int pix = app.getPixelSize();
        setLocation(x - pix, y + lineHeight - getHeight() + pix);
    }

    /** The element, with the elements of the widgets attached to this one as its children. */
    public DocElement toElement() {
        for (int i = 0; i < widgets.size(); i++) {
            DocElement child = ((Widget) widgets.get(i)).toElement();
            if (!element.children.contains(child))
                element.children.add(child);
        }
        return element;
    }

    public void attachWidget(Widget w) {
        super.attachWidget(w);
        if (!element.children.contains(w.element))
            element.children.add(w.element);
    }

    public void removeWidget(Widget w) {
        super.removeWidget(w);
        element.children.remove(w.element);
    }

    /** Sets an attribute of the element by its name and shows the result. */
    public void setAttribute(String name, Object value) {
        element.setAttribute(name, value == null ? "" : value.toString());
        refresh();
        app.setModified();
    }

    public void applyDefaults() {
        if (element.width <= 0)
            element.width = 200;
        if (element.height <= 0)
            element.height = 100;
        refresh();
    }

    protected void paintComponent(Graphics g) {
        int pix = app.getPixelSize();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(pix, pix);
        g2.scale(app.getScale(), app.getScale());
        paintShape(g2);
        g2.dispose();
        if (hasFocus() || app.getSelection() == this) {
            g2 = (Graphics2D) g.create();
            g2.setColor(Color.GRAY);
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] {2}, 0));
            g2.drawRect(pix / 2, pix / 2, getWidth() - pix, getHeight() - pix);
            if (resizable && !lockSize) {
                g2.setColor(Color.DARK_GRAY);
                g2.fillRect(getWidth() - pix * 2, getHeight() - pix * 2, pix * 2, pix * 2);
            }
            g2.dispose();
        }
    }

    /** Paints the element in model units at its own position. */
    protected void paintShape(Graphics2D g) {
        element.paint(g);
    }

    // Mouse: x and y are in the widget's own coordinates; drags go to the host in its own.

    protected void mousePressed(int x, int y, MouseEvent e) {
        if (!selectable)
            return;
        requestFocus();
        app.setSelected(this);
        if (getParent() instanceof SheetHost)
            ((SheetHost) getParent()).onNotify(DRAG_START, getX() + x, getY() + y, e.isControlDown());
    }

    protected void mouseDragged(int x, int y, MouseEvent e) {
        if (selectable && getParent() instanceof SheetHost)
            ((SheetHost) getParent()).onNotify(DRAG_MOVE, getX() + x, getY() + y, e.isControlDown());
    }

    /** A WidgetEvent posted for this widget selects it. */
    protected void processEvent(AWTEvent e) {
        if (e instanceof WidgetEvent) {
            requestFocus();
            app.setSelected(this);
        } else
            super.processEvent(e);
    }

    /** A double click edits the widget's content. */
    protected void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && selectable) {
            edit();
            refresh();
        }
    }

    /** Edits the content in the way of the widget's kind; a plain widget has none to edit. */
    protected void edit() {
    }

    protected void mouseReleased(int x, int y, MouseEvent e) {
        if (selectable && getParent() instanceof SheetHost)
            ((SheetHost) getParent()).onNotify(DRAG_END, getX() + x, getY() + y, e.isControlDown());
    }
}
