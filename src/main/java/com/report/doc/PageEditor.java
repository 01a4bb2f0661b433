package com.report.doc;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * The right side of a page document's Editor: the selected page on its paper, between the
 * document's back and front layers. elementEditor is the widget of the page itself.
 */
public class PageEditor extends JComponent {
    private final Editor editor;
    public Widget elementEditor;

    public PageEditor(Editor editor) {
        this.editor = editor;
        setLayout(null);
    }

    /** Shows a page for editing in place of the current one. */
    public void showPage(DocElement page) {
        if (elementEditor != null)
            remove(elementEditor);
        elementEditor = Widget.create(editor.app, page);
        elementEditor.movable = false;
        elementEditor.resizable = false;
        elementEditor.setVisible(!editor.backButton.isSelected() && !editor.frontButton.isSelected());
        add(elementEditor, 0);
        updateEditorBounds();
        repaint();
    }

    /** The page as edited. */
    public DocElement getPage() {
        return elementEditor.toElement();
    }

    /** Takes the editor's page layers as children again, after a document was loaded. */
    public void rebuildLayout() {
        removeAll();
        add(editor.frontPage);
        add(editor.backPage);
        if (elementEditor != null)
            add(elementEditor, 0);
        updateEditorBounds();
    }

    /** Sizes every layer and the page at the current zoom. */
    public void refreshAll() {
        editor.backPage.refresh();
        editor.frontPage.refresh();
        if (elementEditor != null)
            elementEditor.refresh();
        updateEditorBounds();
        repaint();
    }

    /** Places the layers and the page on the paper, and sizes this component around them. */
    public void updateEditorBounds() {
        PageRenderer style = editor.pageStyle;
        int pix = editor.app.getPixelSize();
        editor.placePage(editor.backPage);
        editor.placePage(editor.frontPage);
        if (elementEditor != null)
            elementEditor.setLocation(DocumentView.PAGE_MARGIN + style.getMarginLeft() - pix,
                    DocumentView.PAGE_MARGIN + style.getMarginTop() - pix);
        setPreferredSize(new Dimension(style.getPageWidth() + DocumentView.PAGE_MARGIN * 2,
                style.getPageHeight() + DocumentView.PAGE_MARGIN * 2));
        revalidate();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(UIManager.getColor("Label.background"));
        g2.fill(getVisibleRect());
        PageRenderer style = editor.pageStyle;
        int m = DocumentView.PAGE_MARGIN;
        style.drawPaper(g2, m, m);
        if (!editor.backPage.isVisible())
            paintLayer(g, editor.backPage);
        style.paintFrame(g2, m, m);
        if (editor.app.getGridSize() > 0)
            style.paintGrid(g2, m, m);
    }

    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (!editor.frontPage.isVisible())
            paintLayer(g, editor.frontPage);
    }

    private void paintLayer(Graphics g, Widget layer) {
        Graphics lg = g.create(layer.getX(), layer.getY(), layer.getWidth(), layer.getHeight());
        layer.paint(lg);
        lg.dispose();
    }
}
