/*
 * Shows a document's pages as a vertical strip of thumbnails and keeps the page editor in step
 * with the selected one. setDocument flattens the document's primary and secondary layers into the
 * pages list, and writeBack turns that list back into primary layers. Before the selection moves,
 * and before pages are saved, resized or rewritten, saveCurrentPage copies the editor's page back
 * into the list, because the editor may hold a changed version of the selected page. Each
 * thumbnail takes a slot whose height follows the page's aspect ratio at the visible width;
 * paintComponent, pageAt and mouseClicked all use that same geometry.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.swing.ComboBox;
import com.hg.swing.Resource;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public class PageThumbnails extends JComponent implements MouseListener, KeyListener,
        MouseMotionListener {

  private DocumentContext document;

  /**
   * Holds DocElement pages in display order; the selected entry is replaced by the editor's page
   * whenever saveCurrentPage runs.
   */
  public List pages;

  protected PageEditor editor;
  protected Editor app;

  /**
   * Indices into pages; the first entry is the page shown in the editor, and null means no page is
   * shown.
   */
  protected int[] selection = null;

  private static final int MARGIN = 8;

  public PageThumbnails(Editor app, PageEditor editor) {
    this.editor = editor;
    this.app = app;
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);

    setTransferHandler(new PageTransferHandler(this));
  }

  /**
   * Loads the pages of the given document.
   */
  public void setDocument(DocumentContext document) {
    // Each child of each primary layer becomes one page, then each secondary layer becomes one
    // more, all sized to the print area; an empty document still gets one blank page. The
    // selection is cleared without saving, since the editor's page belongs to the previous
    // document.
    this.document = document;
    pages = new ArrayList();
    for (int i = 0; i < this.document.primaryLayers.size(); i++) {
      DocParagraph layer = (DocParagraph)this.document.primaryLayers.get(i);
      for (int j = 0; j < layer.children.size(); j++) {
        Item b = (Item)layer.children.get(j);
        DocElement page = toPage(b);

        page.width = document.getLayout().getPrintArea().width;
        page.height = document.getLayout().getPrintArea().height;
        pages.add(page);
      }
    }
    for (int i = 0; i < this.document.secondaryLayers.size(); i++) {
      DocElement layer = (DocElement)this.document.secondaryLayers.get(i);
      DocElement page = toPage(layer);
      page.width = document.getLayout().getPrintArea().width;
      page.height = document.getLayout().getPrintArea().height;
      pages.add(page);
    }
    if (pages.size() == 0) {
      pages.add(newPage());
    }
    relayout();
    selection = null;
  }

  /**
   * A group holding exactly one element is unwrapped to that element, and a Cell2 to its content.
   * An element is used directly, and anything else gets a new empty page, with a lone Block placed
   * in it inside a new paragraph.
   */
  private DocElement toPage(Item b) {
    DocElement page;
    if (b instanceof Group && b.children.size() == 1 && b.children.get(0) instanceof DocElement) {
      page = (DocElement)b.children.get(0);
      // unwrap content element of a cell.
      if (page instanceof Cell2) {
        page = ((Cell2)page).unwrap();
      }
    } else if (b instanceof DocElement) {
      page = (DocElement)b;
    } else {
      page = new DocElement(b.context);
      page.parent = null;
      if (b instanceof Block) {
        DocParagraph p = new DocParagraph(b.context);
        p.children.add(b);
        page.children.add(p);
      }
    }
    return page;
  }

  public DocumentContext writeBack() {
    // Both layer lists are rebuilt: every page, including those that came from secondary layers,
    // goes back as one paragraph in the primary layers. The current page is saved first so the
    // editor's changes are included.
    document.secondaryLayers.clear();
    document.primaryLayers.clear();
    saveCurrentPage();

    for (int i = 0; i < pages.size(); i++) {
      DocParagraph p = new DocParagraph(document);
      p.children.add(pages.get(i));
      document.primaryLayers.add(p);
    }

    return document;
  }

  public void selectPage(int i) {
    setSelection(new int[]{i});
  }

  /**
   * Sets a new page if list is empty. Saves the current page and shows the first selected page.
   */
  public void setSelection(int[] selection) {
    if (pages.size() == 0) {
      pages.add(newPage());
    }
    // A null selection only clears the field, without saving the editor's page or changing what
    // the editor shows.
    if (selection != null) {
      saveCurrentPage();
      this.selection = selection;
      editor.showPage((DocElement)pages.get(getSelectedIndex()));
      repaint();
    } else {
      this.selection = null;
    }
  }

  private void saveCurrentPage() {
    if (selection != null) {
      pages.set(getSelectedIndex(), editor.getPage());
    }
  }

  public void applyPageSize(PageSize p) {
    // set document layout
    document.applyLayout(p);
    // save document layout to layers.
    document.backLayer.width = p.width;
    // The back and front layers take the full page size, while each page only gets the print area.
    document.backLayer.height = p.height;
    document.frontLayer.width = p.width;
    document.frontLayer.height = p.height;
    // save current page and apply layout to all pages.
    saveCurrentPage();
    for (int i = 0; i < pages.size(); i++) {
      DocElement page = (DocElement)pages.get(i);
      page.width = p.getPrintArea().width;
      page.height = p.getPrintArea().height;
    }
  }

  public Dimension getPreferredSize() {
    if (getParent() == null) {
      return new Dimension(0, 0);
    }
    // The size is taken from the enclosing scroll pane's viewport, so outside a viewport in a
    // JScrollPane the preferred size is zero.
    Container container = getParent().getParent();
    if (container == null || !(container instanceof JScrollPane)) {
      return new Dimension(0, 0);
    }
    JScrollPane pane = (JScrollPane)container;
    PageSize size = document.getLayout();
    Dimension d = pane.getViewport().getSize();
    int getRidOfWidthWhenOverflow = 0;
    // The scroll bar's width is subtracted only while the bar is hidden, so the computed height
    // stays the same whether or not it is shown.
    if (!pane.getVerticalScrollBar().isVisible()) {
      getRidOfWidthWhenOverflow = pane.getVerticalScrollBar().getWidth();
    }
    int w = d.width - getRidOfWidthWhenOverflow;
    // Example: a 200 px wide viewport, a bar 16 px wide and hidden, and a 600 by 800 page give w =
    // 184, h ≈ 245.3, and three pages a height of 736; width is left at 0.
    double h = w * ((double)size.height / (double)size.width);
    int height = (int)(h * pages.size());
    return new Dimension(0, height);
  }

  protected void paintComponent(Graphics g) {
    PageSize size = document.getLayout();
    Rectangle visible = getVisibleRect();
    int vw = visible.width;
    // Each page gets a slot vh high at the full visible width, and the thumbnail sits MARGIN
    // inside it on every side. For a 600 by 800 page at width 150: vh = 200, so the thumbnail is
    // 134 by 184.
    int vh = (int)(vw * ((double)size.height / (double)size.width));
    int thumbWidth = vw - 2 * MARGIN;
    int thumbHeight = vh - 2 * MARGIN;

    Graphics2D g2 = (Graphics2D)g;

    if (app.app.isDebug()) {
      GraphicsUtil.setRenderingHints(g2);
    }

    Rectangle vr = getVisibleRect();
    Color selectionColor = UIManager.getColor("Table.selectionBackground");
    if (selectionColor == null) {
      selectionColor = Color.LIGHT_GRAY;
    }
    Font enumerationFont = new Font(XFont.defaultFontName, Font.BOLD, thumbHeight / 8);
    boolean switchDocument = isSwitchDocument();
    JButton b = null;
    for (int i = 0; i < pages.size(); i++) {
      final Rectangle thumbRect = new Rectangle(MARGIN, i * vh + MARGIN, thumbWidth,
              thumbHeight);
      // Only thumbnails crossing the visible rectangle are painted; the selection highlight fills
      // the whole slot behind the white thumbnail.
      if (vr.intersects(thumbRect)) {
        if (isSelected(i)) {
          Rectangle selectionRect = new Rectangle(0, i * vh, vw, vh);
          g2.setColor(selectionColor);
          g2.fill(selectionRect);
        }
        g2.setColor(Color.WHITE);
        g2.fill(thumbRect);

        Graphics2D g2clip = (Graphics2D)g.create(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
        // The clipped copy is scaled from page units to the thumbnail. The back layer is painted
        // at the page origin, the page shifted by the layout's left and top margins, then the
        // front layer after undoing the shift.
        g2clip.scale(thumbWidth / (double)size.width, thumbHeight / (double)size.height);
        document.backLayer.paint(g2clip);
        g2clip.translate(document.getLayout().getLeft(), document.getLayout().getTop());
        DocElement page = (DocElement)pages.get(i);
        page.paint(g2clip);
        g2clip.translate(-document.getLayout().getLeft(), -document.getLayout().getTop());
        document.frontLayer.paint(g2clip);
        g2clip.dispose();

        g2.setColor(Color.BLACK);
        g2.draw(thumbRect);
        g2.setFont(enumerationFont);
        // In switch documents an edit button is printed in each thumbnail's bottom-right corner,
        // and the label shows the page name instead of its number.
        if (switchDocument) {
          if (b == null) {
            b = new JButton(Resource.getIcon("edit"));
            b.setSize(BUTTON_SIZE, BUTTON_SIZE);
          }
          Graphics bg = g2.create(thumbRect.x + thumbRect.width - BUTTON_SIZE - 2, thumbRect.y + thumbRect.height - BUTTON_SIZE - 2, BUTTON_SIZE, BUTTON_SIZE);
          b.print(bg);
          bg.dispose();
        }
        TextPainter.drawOutlinedText(g2, switchDocument ? page.name : String.valueOf(i + 1), thumbRect.x + 8,
                thumbRect.y + thumbHeight / 2 + thumbHeight / 16, Color.LIGHT_GRAY);
      }
    }
  }

  private boolean isSwitchDocument() {
    // A switch document is recognised by its source name starting with a bracketed localised
    // prefix followed by a colon.
    return document.sourceName.startsWith(new StringBuffer("[").append(com.hg.util.Messages.get("doc.CompSwitch")).append("]:").toString());
  }

  private boolean isSelected(int i) {
    if (selection != null) {
      for (int j = 0; j < selection.length; j++) {
        if (selection[j] == i) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * With no selection this is 0, and an index past the end is clamped to the last page.
   */
  public int getSelectedIndex() {
    int s = 0;
    if (selection != null) {
      s = selection[0];
    }
    if (s >= pages.size()) {
      s = pages.size() - 1;
    }
    return s;
  }

  private DocElement newPage() {
    DocElement page = new DocElement(document);
    page.parent = null;
    page.width = document.getLayout().getPrintArea().width;
    page.height = document.getLayout().getPrintArea().height;
    return page;
  }

  private void relayout() {
    if (getParent() != null) {
      getParent().doLayout();
    }
  }

  public void addNewPage() {
    insertPage(newPage());
  }

  public void insertPage(DocElement page) {
    // The page goes right after the selected one. selectPage first saves the editor into the old
    // index, which still holds the old page, then moves to the new one.
    pages.add(getSelectedIndex() + 1, page);
    relayout();
    selectPage(getSelectedIndex() + 1);
    app.app.updateViews();
    app.app.setModified();
  }

  public void deleteSelected() {
    List p = new ArrayList();
    // Expects a non-null selection. Pages are collected first and removed by object afterwards, so
    // removing one does not shift the indices still to be read; indices past the end are skipped.
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] < pages.size()) {
        p.add(pages.get(selection[i]));
      }
    }
    for (int i = 0; i < p.size(); i++) {
      pages.remove(p.get(i));
    }
    if (pages.size() == 0) {
      pages.add(newPage());
    }
    int last = getSelectedIndex();
    // The selection is cleared before selecting again so that saveCurrentPage does not write the
    // editor's deleted page over whichever page now fills its index.
    selection = null;
    relayout();
    selectPage(last);
    app.app.updateViews();
    app.app.setModified();
  }

  public int pageAt(Point p) {
    PageSize size = document.getLayout();
    Rectangle visible = getVisibleRect();
    int vw = visible.width;
    int x = vw;
    double vh = (int)(x * ((double)size.height / (double)size.width));
    // The slot height is rounded down as in painting. Example: vh = 200 and y = 450 give index 2,
    // and a point below the last slot maps to the last page.
    int index = (int)Math.floor(p.y / vh);
    if (index > pages.size() - 1) {
      index = pages.size() - 1;
    }
    return index;
  }

  private static final int BUTTON_SIZE = 24;

  public void mouseClicked(MouseEvent e) {
    if (isSwitchDocument()) {
      PageSize size = document.getLayout();
      Rectangle visible = getVisibleRect();
      int vw = visible.width;
      int x = vw;
      int vh = (int)(x * ((double)size.height / (double)size.width));
      for (int i = 0; i < pages.size(); i++) {
        // Rebuilds the edit button's rectangle for each slot with the offsets used in
        // paintComponent, so a click on a button renames that page.
        Rectangle r = new Rectangle(vw - MARGIN - BUTTON_SIZE - 2, i * vh + vh - MARGIN - BUTTON_SIZE - 2, BUTTON_SIZE, BUTTON_SIZE);
        if (r.contains(e.getPoint())) {
          renamePage(i);
          return;
        }
      }
    }
  }

  private void renamePage(int i) {
    DocElement page = (DocElement)pages.get(i);
    ComboBox box = ComboBox.create(
      new String[]{"", "true", "false"},
             page.name
      );
    int r = JOptionPane.showConfirmDialog(this, box, com.hg.util.Messages.get("swing.Rename"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (r == JOptionPane.OK_OPTION) {
      // If the renamed page is the one in the editor, reselecting it saves the editor's page and
      // shows it again.
      page.name = box.getSelectedItem().toString();
      if (i == getSelectedIndex()) {
        selectPage(i);
      }
    }
  }

  public void mousePressed(MouseEvent e) {
    // Any press selects the page under it; dragging then starts a move through the transfer
    // handler.
    selectPage(pageAt(e.getPoint()));
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  public void keyPressed(KeyEvent e) {
  }

  public void keyReleased(KeyEvent e) {
  }

  public int[] getSelection() {
    return selection;
  }

  public void mouseDragged(MouseEvent e) {
    getTransferHandler().exportAsDrag(this, e, TransferHandler.MOVE);
  }

  public void mouseMoved(MouseEvent e) {
  }

  public DocumentContext getDocument() {
    return document;
  }

  public Application getApplication() {
    return app.app;
  }

  public void refresh() {
    // The editor's page is saved before resizing, so it is resized too and then shown again
    // through selectPage.
    saveCurrentPage();
    for (int i = 0; i < pages.size(); i++) {
      DocElement page = (DocElement)pages.get(i);
      page.width = document.getLayout().getPrintArea().width;
      page.height = document.getLayout().getPrintArea().height;
    }
    selectPage(getSelectedIndex());
    repaint();
    app.app.updateViews();
  }
}
