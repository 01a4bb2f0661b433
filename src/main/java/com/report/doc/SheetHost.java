package com.report.doc;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The editable surface of the designer: paragraphs (rows) flowed into lines (columns) and pages
 * (pageRanges, each the first and last column of a page), floating widgets placed over them, a
 * caret and a text selection.
 */
public class SheetHost extends JComponent implements java.awt.dnd.DropTargetListener, java.awt.dnd.DragGestureListener {
    /** Phases of a move or resize drag passed to onNotify and updateCursor. */
    public static final int DRAG_START = 0, DRAG_MOVE = 1, DRAG_END = 2;

    public Application app;
    public List rows = new ArrayList();
    public List widgets = new ArrayList();
    public List overlays = new ArrayList();
    public List columns = new ArrayList();
    public List pageRanges = new ArrayList();
    public Position caretPosition = new Position();
    public Position anchorPosition = new Position();
    public JComponent inlineEditor;
    public Highlight highlight = new Highlight();
    public DragFrame dragFrame;
    private Point dragOrigin;
    private Rectangle dragStart;
    private int dragHandle;

    /** The selected text: from start to end, both columns exclusive when painted. */
    public static class Highlight {
        public Position start = new Position(-1, 0);
        public Position end = new Position(-1, 0);

        /** Whether some text is selected. */
        public boolean isReady() {
            return start.index >= 0 && start.compareTo(end) < 0;
        }
    }

    /** Where the next inserted widget goes, in this host's coordinates. */
    public Point anchor;

    public SheetHost(Application app) {
        this.app = app;
        setLayout(null);
        setFocusable(true);
        dragFrame = new DragFrame(this, false);
    }

    /** Listens to the mouse and keys and makes the caret. */
    protected void initComponent() {
        listen();
        inlineEditor = new BlinkingCursor();
        add(inlineEditor);
    }

    final void listen() {
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                SheetHost.this.mousePressed(e.getX(), e.getY(), e);
            }

            public void mouseReleased(MouseEvent e) {
                SheetHost.this.mouseReleased(e.getX(), e.getY(), e);
            }

            public void mouseDragged(MouseEvent e) {
                SheetHost.this.mouseDragged(e.getX(), e.getY(), e);
            }

            public void mouseMoved(MouseEvent e) {
                SheetHost.this.mouseMoved(e);
            }

            public void mouseClicked(MouseEvent e) {
                SheetHost.this.mouseClicked(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                SheetHost.this.keyPressed(e);
            }

            public void keyTyped(KeyEvent e) {
                SheetHost.this.keyTyped(e);
            }
        });
    }

    /** The document that this surface edits. */
    public DocumentContext getDocument() {
        return app.getDocument();
    }

    // Layout -----------------------------------------------------------------------------

    protected int getContentWidth() {
        return getWidth() - app.getPixelSize() * 2;
    }

    protected int getContentHeight() {
        return Integer.MAX_VALUE / 4;
    }

    /** Lays the rows out into columns and the columns into pages. */
    protected void reflowContent() {
        columns.clear();
        pageRanges.clear();
        int width = Math.max(getContentWidth(), 1);
        int pageHeight = getContentHeight();
        int top = 0, first = 0;
        for (int i = 0; i < rows.size(); i++) {
            List lines = ((PageRow) rows.get(i)).layout(width);
            for (int j = 0; j < lines.size(); j++) {
                PageColumn col = (PageColumn) lines.get(j);
                if (top + col.height > pageHeight && columns.size() > first) {
                    pageRanges.add(new Point(first, columns.size() - 1));
                    first = columns.size();
                    top = 0;
                }
                col.index = columns.size();
                col.top = top;
                top += col.height;
                columns.add(col);
            }
        }
        pageRanges.add(new Point(first, columns.size() - 1));
    }

    public void onRefresh() {
        reflowContent();
        repaint();
    }

    protected void onResize() {
        reflowContent();
    }

    protected void onRowAdded(PageRow row) {
        reflowContent();
    }

    protected void onRowChanged(PageRow row, String propertyName, Object value) {
        reflowContent();
        repaint();
    }

    public void refresh() {
        onRefresh();
    }

    // Widgets ----------------------------------------------------------------------------

    /** Adds a floating widget, placed by its element's position. */
    public void attachWidget(Widget w) {
        widgets.add(w);
        w.refresh();
        w.setLocation(app.toPixels(w.element.x), app.toPixels(w.element.y));
        add(w, 0);
        repaint();
    }

    /** Adds an inline widget of a row; the layout places it. */
    public void addPage(Widget w) {
        w.refresh();
        add(w);
    }

    public void removeWidget(Widget w) {
        widgets.remove(w);
        remove(w);
        repaint();
    }

    // Positions --------------------------------------------------------------------------

    protected PageColumn columnAt(Point p) {
        PageColumn col = null;
        for (int i = 0; i < columns.size(); i++) {
            col = (PageColumn) columns.get(i);
            if (p.y < col.top + col.height)
                break;
        }
        return col;
    }

    /** The position of a point given in content coordinates. */
    protected Position positionAt(Point p) {
        PageColumn col = columnAt(p);
        if (col == null)
            return new Position();
        int x = col.left, offset = 0;
        for (int i = 0; i < col.elements.size(); i++) {
            Object o = col.elements.get(i);
            if (o instanceof RootNode) {
                RootNode n = (RootNode) o;
                String text = n.getText();
                java.awt.FontMetrics fm = getFontMetrics(n.font);
                for (int k = 0; k < text.length(); k++) {
                    int cw = fm.charWidth(text.charAt(k));
                    if (p.x < x + cw / 2)
                        return new Position(col.index, offset);
                    x += cw;
                    offset++;
                }
            } else {
                Widget w = (Widget) o;
                x += w.getWidth() - app.getPixelSize() * 2;
                offset++;
            }
        }
        return new Position(col.index, offset);
    }

    /** The place of a position within the page that starts at column firstColumn. */
    public Point getLocationOf(Position p, int firstColumn) {
        if (columns.isEmpty())
            return new Point();
        PageColumn col = (PageColumn) columns.get(Math.min(Math.max(p.index, 0), columns.size() - 1));
        int x = col.left, offset = p.offset;
        for (int i = 0; i < col.elements.size() && offset > 0; i++) {
            Object o = col.elements.get(i);
            if (o instanceof RootNode) {
                RootNode n = (RootNode) o;
                String text = n.getText();
                int k = Math.min(offset, text.length());
                x += getFontMetrics(n.font).stringWidth(text.substring(0, k));
                offset -= k;
            } else {
                x += ((Widget) o).getWidth() - app.getPixelSize() * 2;
                offset--;
            }
        }
        return new Point(x, col.top);
    }

    /** The part of a line that the selection covers, as from and to x in the line's page, or null. */
    public int[] selectedPart(PageColumn col) {
        if (!highlight.isReady() || col.index < highlight.start.index || col.index > highlight.end.index)
            return null;
        int from = col.index == highlight.start.index ? getLocationOf(highlight.start, 0).x : col.left;
        int to = col.index == highlight.end.index ? getLocationOf(highlight.end, 0).x : col.left + col.width;
        return new int[] {from, to};
    }

    public Point positionOf(Position p) {
        Point r = getLocationOf(p, 0);
        r.translate(app.getPixelSize(), app.getPixelSize());
        return r;
    }

    public PageColumn currentColumn() {
        if (columns.isEmpty())
            return null;
        return (PageColumn) columns.get(Math.min(Math.max(caretPosition.index, 0), columns.size() - 1));
    }

    /** The run piece or inline widget at the caret. */
    public Object getOwner() {
        PageColumn col = currentColumn();
        if (col == null)
            return null;
        int offset = caretPosition.offset;
        Object last = null;
        for (int i = 0; i < col.elements.size(); i++) {
            last = col.elements.get(i);
            int len = last instanceof RootNode ? ((RootNode) last).getText().length() : 1;
            if (offset < len || (offset == len && last instanceof RootNode))
                return last;
            offset -= len;
        }
        return last;
    }

    public void selectRange(Position a, Position b) {
        if (a.compareTo(b) <= 0) {
            highlight.start = a;
            highlight.end = b;
        } else {
            highlight.start = b;
            highlight.end = a;
        }
        repaint();
    }

    protected void updateCaret() {
        if (inlineEditor == null)
            return;
        if (inlineEditor.getParent() != this)
            add(inlineEditor, 0);
        PageColumn col = currentColumn();
        Point p = positionOf(caretPosition);
        inlineEditor.setBounds(p.x, p.y, 1, col == null ? 16 : col.height);
        requestFocus();
    }

    // Text editing -----------------------------------------------------------------------

    /** The run piece at the caret and the caret's index in the run's text, or null. */
    private Object[] caretInRun() {
        PageColumn col = currentColumn();
        if (col == null)
            return null;
        int offset = caretPosition.offset;
        RootNode lastRun = null;
        for (int i = 0; i < col.elements.size(); i++) {
            Object o = col.elements.get(i);
            int len = o instanceof RootNode ? ((RootNode) o).getText().length() : 1;
            if (o instanceof RootNode) {
                lastRun = (RootNode) o;
                if (offset <= len)
                    return new Object[] {lastRun, Integer.valueOf(lastRun.start + offset)};
            }
            offset -= len;
        }
        return lastRun == null ? null : new Object[] {lastRun, Integer.valueOf(lastRun.end)};
    }

    /** Puts the caret at index in the text of the run content, after a reflow. */
    private void placeCaret(Block content, int index) {
        for (int c = 0; c < columns.size(); c++) {
            PageColumn col = (PageColumn) columns.get(c);
            int offset = 0;
            for (int i = 0; i < col.elements.size(); i++) {
                Object o = col.elements.get(i);
                if (o instanceof RootNode && ((RootNode) o).content == content
                        && index >= ((RootNode) o).start && index <= ((RootNode) o).end
                        && (index < ((RootNode) o).end || !nextPieceStartsAt(c, content, index))) {
                    caretPosition = new Position(c, offset + index - ((RootNode) o).start);
                    anchorPosition = caretPosition;
                    return;
                }
                offset += o instanceof RootNode ? ((RootNode) o).getText().length() : 1;
            }
        }
    }

    private boolean nextPieceStartsAt(int column, Block content, int index) {
        if (column + 1 >= columns.size())
            return false;
        List next = ((PageColumn) columns.get(column + 1)).elements;
        return next.size() > 0 && next.get(0) instanceof RootNode
                && ((RootNode) next.get(0)).content == content && ((RootNode) next.get(0)).start == index;
    }

    /** Types text at the caret into the run there. */
    public void insertText(String s) {
        Object[] at = caretInRun();
        if (at == null)
            return;
        Block b = ((RootNode) at[0]).content;
        int i = ((Integer) at[1]).intValue();
        String text = b.text == null ? "" : b.text;
        b.text = text.substring(0, i) + s + text.substring(i);
        textChanged(b, i + s.length());
    }

    /** Deletes the character before the caret in its run. */
    public void deleteBack() {
        Object[] at = caretInRun();
        if (at == null)
            return;
        Block b = ((RootNode) at[0]).content;
        int i = ((Integer) at[1]).intValue();
        if (i > 0) {
            b.text = b.text.substring(0, i - 1) + b.text.substring(i);
            textChanged(b, i - 1);
        }
    }

    /** Ends the paragraph at the caret: the rest of the run starts a new paragraph after it. */
    public void splitParagraph() {
        Object[] at = caretInRun();
        if (at == null)
            return;
        RootNode node = (RootNode) at[0];
        int i = ((Integer) at[1]).intValue();
        String text = node.content.text == null ? "" : node.content.text;
        Block rest = new Block(node.content, text.substring(i));
        node.content.text = text.substring(0, i);
        DocParagraph p = new DocParagraph(node.row.element.context);
        p.children.add(rest);
        PageRow row = new PageRow(app, p);
        rows.add(rows.indexOf(node.row) + 1, row);
        textChanged(rest, 0);
    }

    private void textChanged(Block b, int caret) {
        reflowContent();
        placeCaret(b, caret);
        app.setModified();
        onRefresh();
        updateCaret();
    }

    protected void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_PAGE_DOWN:
            pageDown(e);
            break;
        case KeyEvent.VK_PAGE_UP:
            pageUp(e);
            break;
        case KeyEvent.VK_BACK_SPACE:
            deleteBack();
            break;
        case KeyEvent.VK_ENTER:
            splitParagraph();
            break;
        case KeyEvent.VK_LEFT:
            moveCaret(0, -1, e.isShiftDown());
            break;
        case KeyEvent.VK_RIGHT:
            moveCaret(0, 1, e.isShiftDown());
            break;
        case KeyEvent.VK_UP:
            moveCaret(-1, 0, e.isShiftDown());
            break;
        case KeyEvent.VK_DOWN:
            moveCaret(1, 0, e.isShiftDown());
            break;
        default:
            return;
        }
        e.consume();
    }

    protected void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c >= ' ' && c != KeyEvent.CHAR_UNDEFINED && c != 127 && !e.isControlDown() && !e.isMetaDown())
            insertText(String.valueOf(c));
    }

    public void moveCaretForward() {
        moveCaret(0, 1, false);
    }

    private void moveCaret(int lines, int chars, boolean extend) {
        if (columns.isEmpty())
            return;
        int index = Math.min(Math.max(caretPosition.index + lines, 0), columns.size() - 1);
        int offset = caretPosition.offset + chars;
        int len = lengthOf((PageColumn) columns.get(index));
        if (offset < 0 && index > 0) {
            index--;
            offset = lengthOf((PageColumn) columns.get(index));
        } else if (offset > len && index < columns.size() - 1) {
            index++;
            offset = 0;
        }
        caretPosition = new Position(index, Math.max(0, Math.min(offset, lengthOf((PageColumn) columns.get(index)))));
        if (extend)
            selectRange(anchorPosition, caretPosition);
        else {
            anchorPosition = caretPosition;
            selectRange(caretPosition, caretPosition);
        }
        updateCaret();
    }

    private static int lengthOf(PageColumn col) {
        int n = 0;
        for (int i = 0; i < col.elements.size(); i++) {
            Object o = col.elements.get(i);
            n += o instanceof RootNode ? ((RootNode) o).getText().length() : 1;
        }
        return n;
    }

    protected void pageDown(KeyEvent e) {
        moveCaret(10, 0, e.isShiftDown());
    }

    protected void pageUp(KeyEvent e) {
        moveCaret(-10, 0, e.isShiftDown());
    }

    // Mouse ------------------------------------------------------------------------------

    protected void mousePressed(int x, int y, MouseEvent e) {
        if (e.isPopupTrigger()) {
            app.getPopupMenu().show(this, x, y);
            return;
        }
        requestFocus();
        app.setSelected(this);
        caretPosition = positionAt(new Point(x, y));
        if (e.isShiftDown())
            selectRange(anchorPosition, caretPosition);
        else {
            anchorPosition = caretPosition;
            selectRange(caretPosition, caretPosition);
        }
        updateCaret();
    }

    protected void mouseDragged(int x, int y, MouseEvent e) {
        caretPosition = positionAt(new Point(x, y));
        selectRange(anchorPosition, caretPosition);
        updateCaret();
    }

    protected void mouseReleased(int x, int y, MouseEvent e) {
        if (e.isPopupTrigger())
            app.getPopupMenu().show(this, x, y);
    }

    protected void mouseMoved(MouseEvent e) {
    }

    protected void mouseClicked(MouseEvent e) {
    }

    /**
     * A drag of the selected widget of this host: phase DRAG_START, DRAG_MOVE or DRAG_END at (x, y)
     * in this host's coordinates; with shadow the drag frame moves in its place.
     */
    public void onNotify(int phase, int x, int y, boolean shadow) {
        Object sel = app.getSelection();
        if (!(sel instanceof Widget) || ((Widget) sel).getParent() != this)
            return;
        Widget w = (Widget) sel;
        PageCursor cursor = new PageCursor(w);
        if (shadow) {
            if (dragFrame.getParent() != this)
                add(dragFrame, 0);
            if (phase == DRAG_START)
                dragFrame.setBounds(w.getBounds());
            dragFrame.setMode(DragFrame.MODE_INSET);
            if (phase != DRAG_END)
                cursor = new PageCursor(dragFrame);
        } else {
            dragFrame.setMode(DragFrame.MODE_PLAIN);
        }
        updateCursor(cursor, phase, x, y);
        if (phase == DRAG_END)
            dragFrame.setMode(DragFrame.MODE_NONE);
    }

    /** Moves or resizes the cursor's component; a widget's element follows in model units. */
    protected void updateCursor(PageCursor cursor, int phase, int x, int y) {
        Component target = cursor.target;
        if (phase == DRAG_START || dragStart == null) {
            dragOrigin = new Point(x, y);
            dragStart = target.getBounds();
            int h = app.getPixelSize() * 4;
            dragHandle = x >= dragStart.x + dragStart.width - h && y >= dragStart.y + dragStart.height - h ? 5 : 0;
            return;
        }
        cursor.origin = dragOrigin;
        cursor.start.setBounds(dragStart);
        cursor.handle = dragHandle;
        Rectangle r = cursor.boundsAt(x, y);
        if (dragHandle == 0)
            r.setLocation(snap(r.getLocation()));
        if (target instanceof Widget) {
            Widget w = (Widget) target;
            if (w.lockPosition || !w.movable) {
                r.x = dragStart.x;
                r.y = dragStart.y;
            } else {
                w.element.x = app.toUnits(r.x);
                w.element.y = app.toUnits(r.y);
            }
            if (w.lockSize || !w.resizable) {
                r.width = dragStart.width;
                r.height = dragStart.height;
            }
            if (w.lockAspect && dragStart.width > 0)
                r.height = r.width * dragStart.height / dragStart.width;
            int pix = app.getPixelSize();
            w.element.width = app.toUnits(r.width - pix * 2);
            w.element.height = app.toUnits(r.height - pix * 2);
        }
        target.setBounds(r);
        if (phase == DRAG_END) {
            dragStart = null;
            app.setModified();
        }
        repaint();
    }

    // Editing commands ---------------------------------------------------------------------

    /** The selected widget when it is one of this host's, else null. */
    private Widget selectedChild() {
        Object sel = app.getSelection();
        return sel instanceof Widget && ((Widget) sel).getParent() == this ? (Widget) sel : null;
    }

    /** Whether commands act on this host: it has selected text, or it is a view, not a widget. */
    public boolean isSelfTarget() {
        return highlight.isReady() || !(this instanceof Widget);
    }

    /** Sets an attribute of the selected widget of this host, else of the selected paragraphs. */
    public void setAttribute(String name, Object value) {
        Widget w = selectedChild();
        if (w != null)
            w.setAttribute(name, value);
        else
            setParagraphStyle(name, value);
    }

    /** The lines of the selection, or the caret's line. */
    private List selectedColumns() {
        List list = new ArrayList();
        int from = highlight.isReady() ? highlight.start.index : caretPosition.index;
        int to = highlight.isReady() ? highlight.end.index : caretPosition.index;
        for (int c = Math.max(from, 0); c <= to && c < columns.size(); c++)
            list.add(columns.get(c));
        return list;
    }

    private static String styleName(String key) {
        return key.startsWith(":") ? key.substring(1) : key;
    }

    /** Sets a style attribute (":name" or "name") of the paragraphs of the selection. */
    public void setParagraphStyle(String key, Object value) {
        List cols = selectedColumns();
        for (int i = 0; i < cols.size(); i++)
            ((PageColumn) cols.get(i)).entry.element.setAttribute(styleName(key), String.valueOf(value));
        app.setModified();
        onRefresh();
    }

    /** Sets a style attribute of the text runs of the selection. */
    public void setTextStyle(String key, Object value) {
        List cols = selectedColumns();
        for (int i = 0; i < cols.size(); i++) {
            List items = ((PageColumn) cols.get(i)).elements;
            for (int j = 0; j < items.size(); j++)
                if (items.get(j) instanceof RootNode)
                    ((RootNode) items.get(j)).content.setAttribute(styleName(key), String.valueOf(value));
        }
        app.setModified();
        onRefresh();
    }

    /** Sets a style attribute of the selected box. */
    public void setBoxStyle(String key, Object value) {
        setAttribute(styleName(key), value);
    }

    /** Whether this host groups other elements. */
    public boolean isGroup() {
        return false;
    }

    /** The selected text, one line of text a paragraph. */
    public String getSelectedText() {
        if (!highlight.isReady())
            return "";
        StringBuffer sb = new StringBuffer();
        PageRow last = null;
        for (int c = highlight.start.index; c <= highlight.end.index && c < columns.size(); c++) {
            PageColumn col = (PageColumn) columns.get(c);
            if (last != null && col.entry != last)
                sb.append('\n');
            last = col.entry;
            int offset = 0;
            for (int i = 0; i < col.elements.size(); i++) {
                Object o = col.elements.get(i);
                String t = o instanceof RootNode ? ((RootNode) o).getText() : " ";
                for (int k = 0; k < t.length(); k++, offset++) {
                    Position p = new Position(c, offset);
                    if (p.compareTo(highlight.start) >= 0 && p.compareTo(highlight.end) < 0)
                        sb.append(t.charAt(k));
                }
            }
        }
        return sb.toString();
    }

    /** The runs of text in the selection, or the run at the caret when none is selected. */
    public java.util.ArrayList getSelectedRoots() {
        java.util.ArrayList list = new java.util.ArrayList();
        if (!highlight.isReady()) {
            if (getOwner() instanceof RootNode)
                list.add(getOwner());
            return list;
        }
        for (int c = highlight.start.index; c <= highlight.end.index && c < columns.size(); c++) {
            PageColumn col = (PageColumn) columns.get(c);
            int offset = 0;
            for (int i = 0; i < col.elements.size(); i++) {
                Object o = col.elements.get(i);
                int len = o instanceof RootNode ? ((RootNode) o).getText().length() : 1;
                if (o instanceof RootNode && new Position(c, offset + len).compareTo(highlight.start) > 0
                        && new Position(c, offset).compareTo(highlight.end) < 0)
                    list.add(o);
                offset += len;
            }
        }
        return list;
    }

    /** The bounds of the selected text in this host, empty when none is selected. */
    public Rectangle getRect() {
        if (!highlight.isReady())
            return new Rectangle();
        Point a = positionOf(highlight.start), b = positionOf(highlight.end);
        PageColumn last = (PageColumn) columns.get(Math.min(highlight.end.index, columns.size() - 1));
        int right = a.y == b.y ? b.x : getContentWidth();
        return new Rectangle(Math.min(a.x, b.x), a.y, Math.max(right - Math.min(a.x, b.x), 1), b.y + last.height - a.y);
    }

    /**
     * Removes the selected text and what stands between; a selection over paragraphs joins the
     * first one's head to the last one's tail.
     */
    public void deleteSelection() {
        if (highlight.isReady()) {
            caretPosition = highlight.end;
            Object[] to = caretInRun();
            caretPosition = highlight.start;
            Object[] from = caretInRun();
            if (from != null && to != null) {
                RootNode a = (RootNode) from[0], b = (RootNode) to[0];
                int caret = ((Integer) from[1]).intValue();
                String head = a.content.text == null ? "" : a.content.text.substring(0, caret);
                String tail = b.content.text == null ? "" : b.content.text.substring(((Integer) to[1]).intValue());
                int first = rows.indexOf(a.row), last = rows.indexOf(b.row);
                int end = indexOfRun(b.row, b.content);
                List rest = new ArrayList(b.row.elements.subList(end + 1, b.row.elements.size()));
                if (a.content == b.content)
                    head += tail;
                else {
                    b.content.text = tail;
                    rest.add(0, b.row.elements.get(end));
                }
                List between = a.row.elements.subList(indexOfRun(a.row, a.content) + 1, a.row.elements.size());
                List dropped = new ArrayList(between);
                for (int r = first + 1; r <= last; r++)
                    dropped.addAll(((PageRow) rows.get(r)).elements);
                dropped.removeAll(rest);
                between.clear();
                a.row.elements.addAll(rest);
                rows.subList(first + 1, last + 1).clear();
                for (int i = 0; i < dropped.size(); i++)
                    if (dropped.get(i) instanceof Widget)
                        remove((Widget) dropped.get(i));
                a.content.text = head;
                textChanged(a.content, caret);
            }
        }
        highlight = new Highlight();
        repaint();
    }

    private static int indexOfRun(PageRow row, Block content) {
        int k = 0;
        while (!(row.elements.get(k) instanceof RootNode && ((RootNode) row.elements.get(k)).content == content))
            k++;
        return k;
    }

    public void clearContent() {
        deleteSelection();
    }

    /** Copies the selected widget's element, else the selected text. */
    public void copy() {
        Widget w = selectedChild();
        if (w != null)
            ElementClipboard.copy(w.toElement());
        else
            copyAs("txt");
    }

    /**
     * Puts the selection on the clipboard: the selected text, or the selected widget's element as
     * document text ("xml", "xdoc", "json"), as SVG ("svg"), as plain text ("txt"), as an image ("img") or
     * as an image data URI ("imguri").
     */
    public void copyAs(String format) {
        Widget w = selectedChild();
        java.awt.datatransfer.Transferable t;
        if (w == null)
            t = new java.awt.datatransfer.StringSelection(getSelectedText());
        else if (format.equals("txt"))
            t = new java.awt.datatransfer.StringSelection(w.getText());
        else if (format.startsWith("img")) {
            java.awt.image.BufferedImage img = DocElement.renderImage(w.toElement());
            t = format.equals("img") ? (java.awt.datatransfer.Transferable) new ImageSelection(img)
                    : new java.awt.datatransfer.StringSelection(GraphicsUtil.toPngDataUri(img));
        } else if (format.equals("svg"))
            t = new java.awt.datatransfer.StringSelection(GraphicsExporter.toSvgString(w.toElement()));
        else
            t = new java.awt.datatransfer.StringSelection(Converter.toText(w.toElement()));
        getToolkit().getSystemClipboard().setContents(t, null);
    }

    public void cut() {
        copy();
        delete();
    }

    /** Deletes the selected widget of this host, else the selected text. */
    public void delete() {
        Widget w = selectedChild();
        if (w != null) {
            removeWidget(w);
            app.setSelected(this);
        } else
            deleteSelection();
        app.setModified();
    }

    /** Pastes the clipboard's text: document text becomes a widget at the caret, other text is typed. */
    public void pasteClipboard() {
        try {
            Object data = getToolkit().getSystemClipboard().getData(java.awt.datatransfer.DataFlavor.stringFlavor);
            String text = String.valueOf(data);
            if (text.startsWith("<")) {
                Widget w = Widget.create(app, ImageLoader.parseShapeText(getDocument(), text));
                WidgetRegistry.register(app, w);
                insertAt(w, getInsertPoint());
            } else
                pasteText(text);
        } catch (Exception e) {
            com.hg.swing.Dialogs.showError(this, e);
        }
    }

    /** Replaces the selected text, or types at the caret; a widget replaces its whole text. */
    public void setText(String text) {
        pasteText(text);
    }

    public void pasteText(String text) {
        deleteSelection();
        insertText(text);
    }

    public void selectAll() {
        if (columns.isEmpty())
            return;
        PageColumn last = (PageColumn) columns.get(columns.size() - 1);
        anchorPosition = new Position(0, 0);
        caretPosition = new Position(last.index, lengthOf(last));
        selectRange(anchorPosition, caretPosition);
    }

    /** Selects this host for editing. */
    public void setActive(boolean active) {
        if (active) {
            app.setSelected(this);
            requestFocus();
        }
    }

    /**
     * Embeds the selected floating widget into the text at the caret, or floats the selected
     * inline widget over the page where it stands.
     */
    public void toggleFloat() {
        Widget w = selectedChild();
        if (w == null)
            return;
        if (widgets.remove(w)) {
            Object[] at = caretInRun();
            if (at == null) {
                widgets.add(w);
                return;
            }
            PageRow row = ((RootNode) at[0]).row;
            Block b = ((RootNode) at[0]).content;
            int i = ((Integer) at[1]).intValue();
            String text = b.text == null ? "" : b.text;
            b.text = text.substring(0, i);
            int k = indexOfRun(row, b);
            row.elements.add(k + 1, w);
            row.elements.add(k + 2, new RootNode(row, new Block(b, text.substring(i))));
        } else {
            for (int r = 0; r < rows.size(); r++)
                ((PageRow) rows.get(r)).elements.remove(w);
            widgets.add(w);
        }
        app.setModified();
        refresh();
    }

    /** The next occurrence of text after the caret becomes the selection; false when none is left. */
    public boolean find(String text) {
        for (int c = Math.max(caretPosition.index, 0); c < columns.size(); c++) {
            PageColumn col = (PageColumn) columns.get(c);
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < col.elements.size(); i++) {
                Object o = col.elements.get(i);
                line.append(o instanceof RootNode ? ((RootNode) o).getText() : " ");
            }
            int at = line.indexOf(text, c == caretPosition.index ? caretPosition.offset : 0);
            if (at >= 0 && text.length() > 0) {
                anchorPosition = new Position(c, at);
                caretPosition = new Position(c, at + text.length());
                selectRange(anchorPosition, caretPosition);
                updateCaret();
                return true;
            }
        }
        return false;
    }

    // Placing widgets ----------------------------------------------------------------------

    /** The caret's place, where a widget is inserted. */
    public Point getInsertPoint() {
        return positionOf(caretPosition);
    }

    /** A point of the parent's coordinates in this host's. */
    public Point toLocalPoint(Point p) {
        return new Point(p.x - getX(), p.y - getY());
    }

    /** The point moved to the snap grid. */
    public Point snap(Point p) {
        int g = app.getGridSize();
        return g <= 0 ? new Point(p) : new Point(Math.round((float) p.x / g) * g, Math.round((float) p.y / g) * g);
    }

    /** The height that content can take in this host. */
    public int getMaxHeight() {
        return Math.min(getContentHeight(), Integer.MAX_VALUE / 8);
    }

    /** Whether content is cut off at the bottom of this host. */
    public boolean hasOverflow() {
        return false;
    }

    /** Adds a widget at its bounds. */
    public void addChild(Widget w) {
        java.awt.Rectangle r = w.getBounds();
        w.element.x = app.toUnits(r.x);
        w.element.y = app.toUnits(r.y);
        attachWidget(w);
        app.setModified();
    }

    public void removeChild(Widget w) {
        removeWidget(w);
        app.setModified();
    }

    public void detach(SheetHost host) {
        removeWidget((Widget) host);
    }

    /** Adds a widget at a point of this host. */
    public void insertAt(Widget w, Point p) {
        w.setLocation(p);
        addChild(w);
    }

    /** Replaces the selected text with a widget, placed at the anchor. */
    public void replaceWith(Widget w) {
        deleteSelection();
        insertAt(w, anchor != null ? anchor : getInsertPoint());
    }

    /**
     * Places the content of a document, in a box of its own, at a point of this host; a document
     * of one element and no text places that element, in the widget of its kind.
     */
    public void placeDocument(DocumentContext doc, Point p) {
        DocElement box = new DocElement(getDocument());
        box.children.addAll(doc.primaryLayers);
        boolean noText = DocElement.isEmptyItem(box);
        box.children.addAll(doc.secondaryLayers);
        box.sizeMode = "autosize";
        box.layout();
        if (noText && doc.secondaryLayers.size() == 1)
            insertAt(Widget.create(app, (DocElement) doc.secondaryLayers.get(0)), p);
        else
            insertAt(WrapperNode.fromItem(app, box), p);
    }

    /** A wrapper holding a copy of the selected text, sized to it. */
    public WrapperNode toWrapper(boolean copy, boolean keepStyle) {
        return extractWrapper(getDocument(), copy, keepStyle);
    }

    /** A wrapper of a new element of document doc with the selected text. */
    public WrapperNode extractWrapper(DocumentContext doc, boolean copy, boolean keepStyle) {
        DocElement box = new DocElement(doc);
        DocElement.setText(box, getSelectedText());
        Rectangle r = getRect();
        box.width = app.toUnits(Math.max(r.width, 1));
        box.height = app.toUnits(Math.max(r.height, 1));
        WrapperNode w = WrapperNode.fromItem(app, box);
        w.setLocation(r.x, r.y);
        if (!copy)
            deleteSelection();
        return w;
    }

    /** Applies a named text style at the given scale; the view's runs are laid out again. */
    public void setStyle(String type, String styleName, int scale) {
        onRefresh();
    }

    /** Where a drop lands: the target's kind, such as a cell or the widget. */
    public static class Target {
    }

    /**
     * Pastes a transfer at p: a copied element or page as widgets, text as text.
     */
    public void pasteTransferable(java.awt.datatransfer.Transferable t, Point p) {
        try {
            if (t.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
                String text = String.valueOf(t.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor));
                if (text.startsWith("<"))
                    insertAt(Widget.create(app, ImageLoader.parseShapeText(getDocument(), text)), p);
                else
                    pasteText(text);
            }
        } catch (Exception e) {
            com.hg.swing.Dialogs.showError(this, e);
        }
    }

    /** A widget inside this host asks to be the selection. */
    public void selectHost(Widget w) {
        w.requestFocus();
        app.setSelected(w);
    }

    /** Clears the content of the selection (Delete in a grid with nothing selected). */
    public void applyCellAction() {
        deleteSelection();
    }

    /** Lays the content out again after a child changed size. */
    public void refreshLayout() {
        refresh();
    }

    /** The cursor over a grid's fill handle. */
    public static final java.awt.Cursor MOVE_CURSOR = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR);

    /** The kinds a grid cell can be made into, by index (ContainerNode.createControl). */
    public static final String[] BODY = { "arc", "rect", "polygon", "path", "stext", "if", "for", "while", "list", "",
            "pageset", "cross", "table", "grid", "img", "chart", "cdoc", "ext", "group", "formula", "textfield", "cell" };

    /** A side of a host, for where a dragged widget goes. */
    public static class Side {
    }

    /** Copies the selection to the system clipboard. */
    public void copyToClipboard() {
        copy();
    }

    /** The widget shows an embedded document. */
    public boolean isDocView(Widget w) {
        return w.element instanceof CdocView;
    }

    /** Pastes an embedded document as a widget at the insertion point. */
    public void pasteComponent(CdocView view) {
        insertAt(Widget.create(app, view), getInsertPoint());
    }

    // Drag and drop onto a surface that takes drops (new DropTarget(this, this)): nothing by default.

    public void dragEnter(java.awt.dnd.DropTargetDragEvent e) {
    }

    public void dragOver(java.awt.dnd.DropTargetDragEvent e) {
    }

    public void dropActionChanged(java.awt.dnd.DropTargetDragEvent e) {
    }

    public void dragExit(java.awt.dnd.DropTargetEvent e) {
    }

    public void drop(java.awt.dnd.DropTargetDropEvent e) {
        e.rejectDrop();
    }

    public void dragGestureRecognized(java.awt.dnd.DragGestureEvent e) {
    }

}
