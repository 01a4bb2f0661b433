package com.report.doc;

import com.hg.swing.WidgetEvent;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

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
        java.util.Arrays.fill(handles, new Rectangle());
        setOpaque(false);
        initComponent();
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                if (inlineEditor != null)
                    remove(inlineEditor);
                repaint();
            }
        });
        refresh();
    }

    /** The widget for an element: the view of its kind, a wrapper for the others. */
    public static Widget create(Application app, DocElement element) {
        if (element instanceof HorizontalRule)
            return new OrientedBox(app, (HorizontalRule) element);
        if (element instanceof ChartComponent)
            return new TextShape2(app, (ChartComponent) element);
        if (element instanceof WebContentElement)
            return new HttpImageView(app, (WebContentElement) element);
        if (element instanceof HtmlData)
            return new HtmlViewer(app, (HtmlData) element);
        if (element instanceof NonTextShapeG)
            return new ShapeView(app, (NonTextShapeG) element);
        if (element instanceof PathShape)
            return new PathDialog(app, (PathShape) element);
        if (element instanceof LogoData)
            return new ShapeTextBox(app, (LogoData) element);
        if (element instanceof BarcodeData)
            return new BarcodePage(app, (BarcodeData) element);
        if (element instanceof ColumnFormat)
            return new ButtonItem(app, (ColumnFormat) element);
        if (element instanceof RowListDoc)
            return new TableDialog(app, (RowListDoc) element);
        if (element instanceof Group)
            return new SheetPanel(app, (Group) element);
        if (element instanceof DictElement)
            return new DicDoc(app, (DictElement) element);
        if (element instanceof EllipseElement)
            return new ItemView(app, (EllipseElement) element);
        return WrapperNode.fromItem(app, element);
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
        rows.clear();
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

    /** The element, which paints the text, takes the rows typed into. */
    public void onRefresh() {
        super.onRefresh();
        if (!rows.isEmpty()) {
            toElement();
            element.invalidate();
        }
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

    /**
     * The element, with the rows typed into as its paragraphs and the elements of the widgets
     * attached to this one as its children.
     */
    public DocElement toElement() {
        if (!rows.isEmpty()) {
            List kept = new ArrayList();
            for (int i = 0; i < element.children.size(); i++)
                if (!(element.children.get(i) instanceof DocParagraph))
                    kept.add(element.children.get(i));
            element.children.clear();
            for (int i = 0; i < rows.size(); i++)
                element.children.add(((PageRow) rows.get(i)).toBlock());
            element.children.addAll(kept);
        }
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
        if (e.isPopupTrigger())
            app.getPopupMenu().show(this, x, y);
        else if (!javax.swing.SwingUtilities.isRightMouseButton(e) && getParent() instanceof SheetHost)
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
        if (selectable && e.isPopupTrigger())
            app.getPopupMenu().show(this, x, y);
        else if (selectable && !javax.swing.SwingUtilities.isRightMouseButton(e) && getParent() instanceof SheetHost)
            ((SheetHost) getParent()).onNotify(DRAG_END, getX() + x, getY() + y, e.isControlDown());
    }

    // What a grid widget (SheetPanel) and the widgets that a host edits in place share.

    /** The kinds a cell can be turned into, by index (SheetPanel.setCellStyle); "" is unused. */
    public static final String[] TYPE_NAMES = { "text", "", "line", "path", "rect", "ellipse", "arc", "polygon", "star", "",
            "checkbox", "radio", "select", "table", "img", "button", "group", "barcode", "chart", "shape", "textfield", "cell",
            "qrcode", "date", "switch", "signature" };

    /** The rubber band and the resize guides. */
    public DragFrame frame;
    /** Where the mouse is during a drag. */
    public Point pointer;
    /** The drawing layers (Layer) of the widget. */
    public List layers = new ArrayList();
    /** The widgets open inside this one, such as a cell's editor. */
    public List children = new ArrayList();
    /** A size change grows the widget rather than its neighbours giving way. */
    public boolean stretch;
    public boolean hovered, dropping;
    /** The frame is drawn around the widget. */
    public boolean drawFrame = true;
    /** The eight resize handles and the move handle (8), in the widget's coordinates; empty until painted. */
    public Rectangle[] handles = new Rectangle[9];
    /** The content's area, inside the frame. */
    public Rectangle contentBounds = new Rectangle();

    public boolean canSelect() {
        return selectable;
    }

    /** A copy of the widget (createCopy). */
    public Object clone() {
        return createCopy();
    }

    /** Holds something: text or elements. */
    public boolean hasContent() {
        return !DocElement.isEmptyItem(element);
    }

    public boolean canMultiSelect() {
        return false;
    }

    /** Not inside another widget. */
    public boolean isRoot() {
        return !(getParent() instanceof Widget);
    }

    /** Selects the widget, taking the focus when asked. */
    public void selectInside(boolean focus, boolean add) {
        if (focus)
            requestFocus();
        app.setSelected(this);
        repaint();
    }

    public void selectFromEvent(MouseEvent e) {
        selectInside(true, e.isControlDown());
    }

    /** The dashed frame of a selected widget around r. */
    public void paintFrame(Graphics2D g, Rectangle r, int pix) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.GRAY);
        g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] {2}, 0));
        g2.drawRect(r.x + pix / 2, r.y + pix / 2, r.width, r.height);
        g2.dispose();
    }

    /** The resize handles at the corners and the middles of the sides, and the move handle. */
    public void paintHandles(Graphics2D g) {
        int pix = app.getPixelSize(), w = getWidth() - pix, h = getHeight() - pix;
        int[][] at = { {0, 0}, {w / 2, 0}, {w, 0}, {w, h / 2}, {w, h}, {w / 2, h}, {0, h}, {0, h / 2} };
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < at.length; i++) {
            handles[i] = new Rectangle(at[i][0] - pix / 2, at[i][1] - pix / 2, pix, pix);
            g.fill(handles[i]);
        }
        handles[8] = new Rectangle(0, 0, getWidth(), pix);
    }

    /** The element's size, in model units, written at x, y. */
    public static void paintOverlay(Graphics2D g, DocElement e, int x, int y, int pix) {
        g.setColor(Color.GRAY);
        g.drawString(e.width + " x " + e.height, x + pix, y + g.getFontMetrics().getAscent());
    }

    /** The text cursor over the content, the default one over the frame around it. */
    protected void updateHoverCursor(MouseEvent e) {
        int pix = app.getPixelSize();
        boolean inside = new Rectangle(pix, pix, getWidth() - pix * 2, getHeight() - pix * 2).contains(e.getPoint());
        setCursor(java.awt.Cursor.getPredefinedCursor(inside ? java.awt.Cursor.TEXT_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
    }

    /** A grid hands the first key typed to its cell's editor: the element's text is laid out as rows and typed into. */
    protected void handleKeyTyped(KeyEvent e) {
        layoutText();
        keyTyped(e);
    }

    /** Lays the element's text out as rows, once, so that it can be typed into and styled. */
    public void layoutText() {
        if (rows.isEmpty()) {
            if (element.children.isEmpty())
                DocElement.setText(element, "");
            for (int i = 0; i < element.children.size(); i++)
                if (element.children.get(i) instanceof DocParagraph)
                    rows.add(new PageRow(app, (DocParagraph) element.children.get(i)));
            reflowContent();
        }
    }

    public void setSelectAndPopup(JPopupMenu menu, int clicks) {
        setComponentPopupMenu(menu);
    }

    /** Writes what the widget shows back into its element, and gives the element. */
    public Item syncToModel() {
        return toElement();
    }

    /** The other widget edits the same kind of content, so its content can be taken whole. */
    public boolean isEditorOf(Widget other) {
        return other.getClass() == getClass();
    }

    public void setGroup(Group group) {
        element = group;
        refresh();
    }

    public void setPropertyOnSelection(String name, Object value) {
        setAttribute(name, value);
    }

    public void setPropertyAll(String name, Object value) {
        setAttribute(name, value);
    }

    public void setAttributeOnSelection(String name, Object value) {
        setAttribute(name, value);
    }

    /** Told when the host's layout moved or sized the widget. */
    public void onLayoutChanged(int x, int y, int w, boolean proportional) {
    }

    /** The widget of a named part, such as a cell; none in a plain widget. */
    public Widget openCellByName(String name) {
        return null;
    }

    /** A widget holding a copy of what is selected: the whole element here. */
    public Widget makeSelectionComponent(DocumentContext ctx, boolean chop, boolean whole) {
        return Widget.create(app, (DocElement) element.clone());
    }

    /** Where a dropped widget goes. */
    public Point getDropLocation(SheetHost.Target target, int pos) {
        return new Point(0, 0);
    }

}
