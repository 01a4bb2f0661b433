/*
 * Edits a report document in a scrollable Swing view that shows the body either as pages laid out
 * in a grid or as one continuous strip. Saved element coordinates are continuous: the page index
 * times the full page height, plus the offset inside the page. positionPage converts grid screen
 * positions into that form, and placeContinuousPage converts them back, so every change of zoom,
 * column count or mode makes that round trip. Text rows are reflowed into columns, pageRanges
 * groups the columns into pages, and layoutRows puts inline widgets on their page. The back and
 * front layers are full-page widgets that two toggle buttons show one at a time, and helper
 * methods add page numbers, watermarks, logos, titles and barcodes to the back layer under fixed
 * names, replacing any earlier one.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.doc.XFont;

import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;
import com.hg.util.TextUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DocumentView extends SheetHost {
  /**
   * Space in pixels left of and above the first page. The grid and caret arithmetic below
   * subtracts it before dividing by the page pitch.
   */
  public static final int PAGE_MARGIN = 28;
  /**
   * Gap between pages in the page grid.
   */
  public static final int PAGE_GAP = 10;

  /**
   * Element currently selected in the view; isFormSelected tests whether it is a
   * WebContentElement.
   */
  public ThumbnailElement selection;

  public boolean modified = false;
  /**
   * Full-page widget for the back layer. It is hidden unless backButton is selected, and while it
   * is visible the grid is not recomputed.
   */
  public Widget backPage;
  public Widget frontPage;
  /**
   * Widget for the body layer. It is never added as a child component; paintComponent paints it on
   * every visible page, inset by the page margins.
   */
  public Widget attachmentPage;
  /**
   * The two toggles are kept mutually exclusive by toggleBackPage and toggleFrontPage, which click
   * the other one off before showing their own layer.
   */
  public JToggleButton backButton;
  public JToggleButton frontButton;
  /**
   * Flag that callers set and read through setSuspended and isSuspended.
   */
  private boolean suspended = false;
  /**
   * True only while setZoom moves the slider, so the slider's listener does not call setZoom again
   * with a value rounded to a step of 25.
   */
  private boolean updatingZoom = false;

  protected JToolBar toolBar;
  protected JTextField zoomField;
  protected JSlider zoomSlider;
  /**
   * Undo history bound to this view; refreshController stops it.
   */
  public UndoHistory controller = new UndoHistory(this);

  protected DocumentContext document;

  /**
   * Page metrics in pixels at the current scale (page size, margins, full content size), rebuilt
   * by each loadDocument from the document's layout.
   */
  protected PageRenderer pageStyle;

  /**
   * Scroll pane that wraps this view. getViewComponent returns it, so it is the component to place
   * in a container.
   */
  private JScrollPane scrollPane;
  /**
   * Whether to display pages in a grid. When {@code true}, the document is displayed in multiple pages arranged in rows.
   * When {@code false}, content flows continuously without page breaks and widgets are positioned at absolute coordinates.
   */
  private boolean gridMode = true;
  /**
   * Number of columns in the page grid view layout.
   */
  private int columnCount = 1;
  /**
   * Number of rows in the page grid view layout.
   */
  private int rowCount = 0;
  /**
   * Horizontal offset in pixels of the page grid.
   */
  private int leftOffset = 0;
  /**
   * Total height in pixels of the continuous (non-grid) content layout.
   */
  private int contentHeight = 0;

  /**
   * Returns the scroll pane rather than this view, so scrolling and the viewport size used by
   * relayout work.
   */
  public JComponent getViewComponent() {
    return scrollPane;
  }

  public boolean isSuspended() {
    return suspended;
  }

  /**
   * Only stores the flag; nothing in this class reads it except isSuspended.
   */
  public void setSuspended(boolean suspended) {
    this.suspended = suspended;
  }

  /**
   * Saves the document and loads it again so every widget is rebuilt from element coordinates
   * under the new mode; nothing happens when the mode is unchanged.
   */
  public void setGridMode(boolean mode) {
    if (gridMode != mode) {
      DocumentContext doc = saveDocument();
      gridMode = mode;
      loadDocument(doc);
    }
  }

  public double getZoom() {
    return document.scale;
  }


  /**
   * A value of zero or below becomes 0.25, the slider's lowest step.
   */
  public void setZoom(double value) {
    if (value <= 0) value = 0.25;
    // When the scale is unchanged, as it is when loadDocument passes the document's own scale, the
    // layout block is skipped and only the controls are updated.
    if (value != document.scale) {
      document.scale = value;
      // The elements take their places, in model units, while the old layout still holds; the
      // widgets go to those places at the new scale, and refreshAll lays them out on the pages.
      positionPages(false);
      app.setScale(value);
      // In grid mode each widget moves to its continuous position in pixels at the new scale;
      // refreshAll then ends with layoutAllPages, which maps those positions onto the grid.
      for (int i = 0; gridMode && i < widgets.size(); i++) {
        Widget w = (Widget) widgets.get(i);
        w.setLocation(app.toPixels(w.element.x), app.toPixels(w.element.y));
      }
      refreshAll();
    }
    // The controls are updated even when the zoom is unchanged, so a corrected value shows in
    // them. The slider's listener ignores changes made here, so the value is kept as given.
    updatingZoom = true;
    zoomSlider.setValue((int) (value * 100));
    updatingZoom = false;
    // The field shows the percentage cut to an integer, for example 1.255 shows as 125.
    zoomField.setText(String.valueOf((int) (value * 100)));
    repaint();
  }

  /**
   * The controls used by setZoom are built before loadDocument runs, because loadDocument calls
   * setZoom, which writes to the slider and the text field.
   */
  public DocumentView(Application a, DocumentContext doc) {
    super(a);
    // The application scale must match the document before any pixel conversion happens in
    // loadDocument.
    app.setScale(doc.scale);
    scrollPane = new JScrollPane(this);
    // Scrolls 20 pixels per wheel or arrow step instead of the default single pixel.
    scrollPane.getVerticalScrollBar().setUnitIncrement(20);
    backButton = new JToggleButton(Resource.getIcon("back"));
    backButton.setToolTipText(Messages.get("doc.EditBack"));
    backButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        toggleBackPage();
      }
    });

    frontButton = new JToggleButton(Resource.getIcon("front"));
    frontButton.setToolTipText(Messages.get("doc.EditFront"));
    frontButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        toggleFrontPage();
      }
    });

    toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    ToolBarUtil.addSeparator(toolBar);
    toolBar.add(backButton);
    toolBar.add(frontButton);
    toolBar.setBorder(BorderFactory.createEmptyBorder());
    ToolBarUtil.addSeparator(toolBar);

    zoomField = new JTextField("100");
    zoomField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        // Text that cannot be parsed counts as 100, so for example "abc" gives a zoom of 1.0.
        setZoom(NumberUtil.parseDouble(zoomField.getText(), 100.0) / 100.0);
      }
    });
    zoomField.setHorizontalAlignment(JTextField.RIGHT);
    ToolBarUtil.setFixedSize(zoomField, 40, 24);
    toolBar.add(zoomField);
    toolBar.add(new JLabel("%"));
    // The slider runs from 25 to 250 percent, matching the 0.25 floor in setZoom.
    zoomSlider = new JSlider();
    zoomSlider.setMaximum(250);
    zoomSlider.setMinimum(25);
    zoomSlider.setValue(100);
    zoomSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (updatingZoom)
          return;
        // Dividing and multiplying by 25 rounds the value down to a step of 25, so 137 gives 125
        // and a zoom of 1.25.
        int i = zoomSlider.getValue() / 25;
        i *= 25;
        setZoom(i / 100.0);
      }
    });
    ToolBarUtil.setFixedSize(zoomSlider, 120, 28);
    toolBar.add(zoomSlider);
    ToolBarUtil.addSeparator(toolBar);

    JButton b = new JButton(Resource.getIcon("txt&xmlatt"));
    b.setToolTipText(Messages.get("doc.EditDocAtt"));
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        app.showAttachmentDialog();
      }
    });
    toolBar.add(b);
    // The toolbar sits at the top edge, starting at PAGE_MARGIN, inside the strip above the first
    // page; loadDocument adds it only in grid mode.
    toolBar.setBounds(PAGE_MARGIN, PAGE_MARGIN - PAGE_MARGIN, toolBar.getPreferredSize().width, PAGE_MARGIN);
    toolBar.setCursor(Cursor.getDefaultCursor());
    loadDocument(doc);
    initComponent();
    // Registers this view as the listener of its own drop target, so drop below receives the
    // drops.
    new java.awt.dnd.DropTarget(this, this);
  }

  /**
   * A drop: a file is loaded in the background and placed at the point (LoadDocumentTask), element
   * texts become widgets there, and text goes in where the point is.
   */
  public void drop(java.awt.dnd.DropTargetDropEvent e) {
    // The drop is accepted as a copy before the data is read, and every branch ends by reporting
    // success or failure through dropComplete.
    e.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
    java.awt.datatransfer.Transferable t = e.getTransferable();
    try {
      if (t.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
        List files = (List) t.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
        // Only the first dropped file is used. It loads in a background task that places the
        // result at the drop point.
        new LoadDocumentTask(this, this, ((java.io.File) files.get(0)).getPath(), e.getLocation()).start();
      } else if (t.isDataFlavorSupported(DocFlavors.elementFlavor)) {
        String[] texts = (String[]) t.getTransferData(DocFlavors.elementFlavor);
        // Each transferred text is parsed into an element, wrapped in a widget, registered with
        // the application and inserted at the same drop point.
        for (int i = 0; i < texts.length; i++) {
          Widget w = Widget.create(app, ImageLoader.parseShapeText(getDocument(), texts[i]));
          WidgetRegistry.register(app, w);
          insertAt(w, e.getLocation());
        }
      } else {
        // Caret and anchor are both moved to the drop point first, so the pasted content lands
        // there and not at the previous caret.
        caretPosition = positionAt(e.getLocation());
        anchorPosition = caretPosition;
        pasteTransferable(t, e.getLocation());
      }
      e.dropComplete(true);
    } catch (Exception ex) {
      e.dropComplete(false);
      Dialogs.showError(this, ex);
    }
  }

  /**
   * Takes the paper size from a layer element that has just been released and lays the front, back
   * and body layers out again on it.
   */
  protected void applyPageGeometry(int width, int height) {
    pageStyle.pageSize.width = width;
    pageStyle.pageSize.height = height;
    placePage(frontPage);
    placePage(backPage);
    layoutAttachmentPage();
    onRefresh();
    scrollPane.repaint();
  }

  /**
   * Runs after the button's state has already changed, so isSelected is the new state.
   */
  protected void toggleFrontPage() {
    frontPage.setVisible(frontButton.isSelected());
    frontPage.active = frontButton.isSelected();
    // On release the paper takes the size the front layer's element holds, which may have been
    // changed while the layer was edited.
    if (!frontButton.isSelected()) {
      applyPageGeometry(frontPage.element.width, frontPage.element.height);
    } else {
      if (backButton.isSelected()) {
        // Clicking the back button turns the back layer off through toggleBackPage, which applies
        // its geometry, before the front layer is shown.
        backButton.doClick();
      }
      // Selection is set again because the click above runs the other toggle, which repaints and
      // may change focus.
      frontButton.setSelected(true);
      placePage(frontPage);
    }
    app.setSelected((SheetHost) frontPage);
    repaint();
  }

  /**
   * The layer's element gets the paper size in model units, while the widget is placed over the
   * first page with a border of one pixel size on each side. For example, a 600 by 800 page with a
   * pixel size of 1 gets bounds 27, 27, 602, 802.
   */
  protected void placePage(Widget item) {
    // The layer's element is the paper, which the toggles apply when the layer is released.
    item.element.setBounds(0, 0, pageStyle.pageSize.width, pageStyle.pageSize.height);
    item.setBounds(leftOffset + PAGE_MARGIN - app.getPixelSize(),
      PAGE_MARGIN - app.getPixelSize(),
      pageStyle.getPageWidth() + app.getPixelSize() * 2,
      pageStyle.getPageHeight() + app.getPixelSize() * 2);
  }

  /**
   * Mirror of toggleFrontPage for the back layer: the state has already changed, the front layer
   * is clicked off first, and the paper takes the back element's size on release.
   */
  protected void toggleBackPage() {
    backPage.setVisible(backButton.isSelected());
    backPage.active = backButton.isSelected();
    if (!backButton.isSelected()) {
      applyPageGeometry(backPage.element.width, backPage.element.height);
    } else {
      if (frontButton.isSelected()) {
        frontButton.doClick();
      }
      backButton.setSelected(true);
      placePage(backPage);
    }
    app.setSelected((SheetHost) backPage);
    repaint();
  }

  public void setPageSettings(PageSize size) {
    setPageSettings(size, true);
  }

  /**
   * With updateAttachments false only the size is stored and the view repainted; the layers keep
   * their old bounds until something lays them out again.
   */
  public void setPageSettings(PageSize size, boolean updateAttachments) {
    pageStyle.pageSize = size;
    if (updateAttachments) {
      placePage(frontPage);
      placePage(backPage);
      layoutAttachmentPage();
      onRefresh();
    }
    repaint();
  }

  /**
   * Rebuilds every child component and widget list from the document. The layers, rows and free
   * widgets are created in that order, and the layout runs only once the view has a width.
   */
  public void loadDocument(DocumentContext doc) {
    document = doc;
    setZoom(document.scale);
    pageStyle = new PageRenderer(app, document.getLayout());

    // removeAll also drops the toolbar and the inline editor, so both are added back below.
    removeAll();


    document.backLayer.name = "back";
    // The body layer widget is created before the back and front layers and laid out after them,
    // once pageStyle and the layers exist.
    createAttachmentPage();

    // BackPageView turns a click on the visible back layer into a click of backButton, which
    // leaves back-layer editing.
    backPage = new BackPageView(this, app, document.backLayer);
    backPage.movable = false;
    backPage.selectable = false;
    placePage(backPage);
    backPage.setVisible(false);
    add(backPage);
    // Both layers start hidden with their buttons released, whatever state the previous document
    // left.
    backButton.setSelected(false);

    document.frontLayer.name = "front";
    frontPage = new MarginFrame(app, document.frontLayer);
    frontPage.movable = false;
    frontPage.selectable = false;
    placePage(frontPage);
    frontPage.setVisible(false);
    add(frontPage);
    frontButton.setSelected(false);

    layoutAttachmentPage();

    if (gridMode)
      add(toolBar);
    if (inlineEditor != null)
      add(inlineEditor);

    // Inline widgets found in the rows are registered as pages through addPage while their rows
    // are built.
    rows.clear();
    overlays.clear();
    if (doc.primaryLayers.size() > 0) {
      for (int i = 0; i < doc.primaryLayers.size(); i++) {
        PageRow row = new PageRow(app, (DocParagraph) doc.primaryLayers.get(i));
        rows.add(row);

        for (int j = 0; j < row.elements.size(); j++) {
          Object obj = row.elements.get(j);
          if (obj instanceof Widget)
            addPage((Widget) obj);
        }
      }
    } else {
      // A document with no paragraphs still gets one row holding a RootNode, so the caret and the
      // reflow always have a row to work with.
      PageRow row = new PageRow(app, new DocParagraph(doc));
      row.elements.add(new RootNode(row));
      rows.add(row);
    }

    // Free widgets come from the secondary layers, whose coordinates are continuous;
    // layoutAllPages moves them onto the grid.
    widgets.clear();
    for (int i = 0; i < doc.secondaryLayers.size(); i++) {
      Widget w = Widget.create(app, ((DocElement) doc.secondaryLayers.get(i)));
      attachWidget(w);
    }
    // Before the view has a width, this layout is left to the first setBounds call, which sees an
    // old width of 0 and does the same steps.
    if (getWidth() > 0) {
      reflowContent();
      relayout();
      layoutAllPages();
      repaint();
    }
    app.updateViews();
  }

  /**
   * The body layer widget is free to move and resize, unlike the back and front layers, which are
   * neither movable nor selectable.
   */
  protected void createAttachmentPage() {
    attachmentPage = new Widget(app, document.bodyLayer);
    attachmentPage.lockPosition = false;
    attachmentPage.lockSize = false;
  }

  /**
   * Covers the text area of the first page (the full width and height inside the margins) with a
   * border of one pixel size.
   */
  protected void layoutAttachmentPage() {
    attachmentPage.setBounds(leftOffset + PAGE_MARGIN - app.getPixelSize(),
        PAGE_MARGIN - app.getPixelSize(), pageStyle.getFullWidth() + app.getPixelSize() * 2,
        pageStyle.getFullHeight() + app.getPixelSize() * 2);
  }

  /**
   * Distance in pixels between the body layer's edge and its text: padding plus the spacing before
   * and after, converted from model units.
   */
  private int getAttachmentInset() {
    return app.toPixels(document.bodyLayer.padding + document.bodyLayer.spacingBefore + document.bodyLayer.spacingAfter);
  }

  /**
   * Inset on both sides, so a full width of 520 with an inset of 10 leaves 500 for the text.
   */
  protected int getContentWidth() {
    return pageStyle.getFullWidth() - getAttachmentInset() * 2;
  }

  /**
   * Continuous mode shifts content by one pixel size, matching the border the grid mode places
   * around each page widget.
   */
  protected int getGridOffset() {
    return gridMode ? 0 : app.getPixelSize();
  }

  protected int getOffsetX() {
    return getGridOffset();
  }

  /**
   * Moves the caret to the column whose entry holds the given paragraph, then scrolls so the caret
   * sits at the top-left of a viewport-sized rectangle.
   */
  public void scrollToPage(DocParagraph selectedPage) {
    Position pos = new Position();
    for (int i = 0; i < columns.size(); i++) {
      PageColumn col = (PageColumn) columns.get(i);
      if (col.entry.element == selectedPage) {
        pos.index = i;
        break;
      }
    }
    caretPosition = pos;
    try {
      Point p = positionOf(caretPosition);
      Rectangle r = scrollPane.getViewport().getViewRect();
      scrollRectToVisible(new Rectangle(p.x, p.y, r.width, r.height));
      // The properties panel shows the owner of the caret when it is a RootNode or a widget.
      Object node = getOwner();
      if (node instanceof RootNode || node instanceof Widget)
        app.showProperties(node);
      app.select(currentColumn().entry);
    } catch (Exception e) {

    }
  }

  /**
   * {@inheritDoc}
   */
  public void setBounds(int x, int y, int width, int height) {
    // The width is read before super.setBounds changes it, because a previous width of 0 marks the
    // first layout.
    int oldWidth = getWidth();
    super.setBounds(x, y, width, height);
    // The grid is recomputed only in grid mode with a document loaded and the back layer hidden;
    // while the back layer is edited, the view keeps its single-page layout.
    if (gridMode && (document != null) && (backPage != null) && !backPage.isVisible()) {
      // pages positioned on grid
      int newCols = (int) Math.floor((double) (scrollPane.getViewport().getWidth() - scrollPane.getVerticalScrollBar().getWidth() - PAGE_MARGIN * 2) / (pageStyle.getPageWidth() + PAGE_GAP));
      if (newCols == 0)
        newCols = 1;
      if (oldWidth == 0) { // first layout
        reflowContent();
        relayout();
        layoutAllPages();
      } else if (newCols != columnCount) {
        //page columns must be recalculated
        snapPages();
        relayout();
        layoutAllPages();
      }
    } else {
      // In continuous mode, or while the back layer is shown, text is reflowed only when the width
      // really changed.
      if (oldWidth != width) {
        reflowContent();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void onRefresh() {
    super.onRefresh();
    relayout();
  }

  protected void onResize() {
    super.onResize();
    relayout();
  }

  protected void onRowAdded(PageRow row) {
    super.onRowAdded(row);
    relayout();
  }

  /**
   * Sets columnCount, rowCount and the preferred size from the viewport, then makes the scroll
   * pane lay out again so its scrollbars match.
   */
  private void relayout() {
    if (gridMode) {
      if ((document == null) || backPage.isVisible())
        return;

      double w = scrollPane.getViewport().getWidth() - scrollPane.getVerticalScrollBar().getWidth() - PAGE_MARGIN * 2;
      // A page that does not fit with its gap still gets one column; leftOffset is always 0 in
      // both cases.
      if (w > pageStyle.getPageWidth() + PAGE_GAP) {
        columnCount = (int) Math.floor(w / (pageStyle.getPageWidth() + PAGE_GAP));
        leftOffset = 0;
      } else {
        leftOffset = 0;
        columnCount = 1;
      }
      // ensureRows runs before rowCount is taken, so pages that hold only free widgets are
      // counted. For example, 5 ranges on 2 columns give 3 rows.
      ensureRows();
      if (columnCount <= 0)
        columnCount = 1;
      rowCount = (int) Math.ceil((double) pageRanges.size() / (double) columnCount);
      // Fixes the preferred size to the value computed now, so the parent's layout uses the new
      // grid.
      setPreferredSize(getPreferredSize());
      getParent().doLayout();
    } else {
      updateContentHeight();
      getParent().doLayout();
    }
  }

  /**
   * Height in continuous mode: the bottom of the last column, or the lowest widget bottom if that
   * is lower, plus a border of two pixel sizes. With no columns the old value is kept.
   */
  private void updateContentHeight() {
    if (columns.size() > 0) {
      PageColumn last = (PageColumn) columns.get(columns.size() - 1);
      contentHeight = last.top + last.height;
      for (int i = 0; i < widgets.size(); i++) {
        Widget w = (Widget) widgets.get(i);
        if (w.getY() + w.getHeight() > contentHeight)
          contentHeight = w.getY() + w.getHeight();
      }
      contentHeight += app.getPixelSize() * 2;
    }
  }

  /**
   * In grid mode: one margin on the left, plus each column's page and gap, by two margins plus
   * each row's page and gap. For example, 600 by 800 pages on 2 columns and 3 rows give 1248 by
   * 2486.
   */
  public Dimension getPreferredSize() {
    if (gridMode) {
      return new Dimension(PAGE_MARGIN + columnCount * (pageStyle.getPageWidth() + PAGE_GAP),
        PAGE_MARGIN * 2 + rowCount * (pageStyle.getPageHeight() + PAGE_GAP));
    } else {
      // Continuous mode adds half the visible height below the content, so the last lines can be
      // scrolled up toward the middle of the view.
      return new Dimension(pageStyle.getFullWidth(), contentHeight + getVisibleRect().height / 2);
    }
  }

  /**
   * Adds empty page ranges until every page that holds a widget exists.
   */
  private void ensureRows() {
    // Largest continuous y among the widget tops. A page index is derived from each widget's grid
    // position and multiplied by the full page height, as in positionPage.
    int all = 0;
    for (int i = 0; i < widgets.size(); i++) {
      Widget w = (Widget) widgets.get(i);
      int cur = ((w.getY() - (PAGE_MARGIN + pageStyle.getMarginTop()))
          / (pageStyle.getPageHeight() + PAGE_GAP) * columnCount +
          (w.getX() - (PAGE_MARGIN + leftOffset + pageStyle.getMarginLeft())) /
          (pageStyle.getPageWidth() + PAGE_GAP)) * pageStyle.getFullHeight() +
          (w.getY() - (PAGE_MARGIN + pageStyle.getMarginTop())) % (pageStyle.getPageHeight() + PAGE_GAP);
      if (cur > all)
        all = cur;
    }

    // Missing pages get the range (-1, -1), which layoutRows and paintComponent treat as a page
    // with no text columns. For example, a top at 2112 with a full height of 700 needs ceil(3.02)
    // = 4 pages.
    if (Math.ceil((double) all / (double) pageStyle.getFullHeight()) > pageRanges.size()) {
      for (int i = pageRanges.size(); i < Math.ceil((double) all / (double) pageStyle.getFullHeight()); i++) {
        pageRanges.add(new Point(-1, -1));
      }
    }
  }

  /**
   * Moves widgets on screen to their continuous positions; it must be followed by layoutAllPages
   * to put them back on a grid.
   */
  public void snapPages() {
    positionPages(true);
  }

  public void positionPages(boolean snap) {
    if (gridMode) {
      for (int i = 0; i < widgets.size(); i++) {
        Widget w = (Widget) widgets.get(i);
        positionPage(w, snap);
      }
    }
  }

  /**
   * Converts a widget's grid screen position into continuous coordinates. For example, with 2
   * columns, 600 by 800 pages, margins of 40 left and 50 top, and a full height of 700, a widget
   * at 700, 900 is offset 632, 822 from the first page's content. That is page 1 * 2 + 1 = 3, at x
   * 632 % 610 = 22 and y 3 * 700 + 822 % 810 = 2112.
   */
  private void positionPage(Widget w, boolean snap) {
    if (gridMode) {
      Point p = new Point();
      p.x = (w.getX() - (PAGE_MARGIN + leftOffset + pageStyle.getMarginLeft())) % (pageStyle.getPageWidth() + PAGE_GAP);
      p.y = ((w.getY() - (PAGE_MARGIN + pageStyle.getMarginTop())) / (pageStyle.getPageHeight() + PAGE_GAP) * columnCount +
          (w.getX() - (PAGE_MARGIN + leftOffset + pageStyle.getMarginLeft())) / (pageStyle.getPageWidth() + PAGE_GAP)) * pageStyle.getFullHeight() +
        (w.getY() - (PAGE_MARGIN + pageStyle.getMarginTop())) % (pageStyle.getPageHeight() + PAGE_GAP);
      // One pixel size is added here and subtracted again in placeContinuousPage, so a round trip
      // returns the widget to the same screen point.
      p.x += app.getPixelSize();
      p.y += app.getPixelSize();
      // With snap true the widget itself moves to the continuous point, which placeContinuousPage
      // expects to read from its location.
      if (snap) {
        w.setLocation(p);
      } else {
        // With snap false the widget stays where it is on screen; only the element gets the
        // continuous coordinates, in model units, ready for saving.
        w.element.x = app.toUnits(p.x);
        w.element.y = app.toUnits(p.y);
        // Oriented boxes recompute their orientation from the new element coordinates.
        if (w instanceof OrientedBox)
          ((OrientedBox) w).applyOrientation();
      }
    }
  }

  /** The point moved to the snap grid as it is painted over its page, so that a widget placed there has its content on the grid. */
  public Point snap(Point p) {
    if (!gridMode)
      return super.snap(p);
    // Pages repeat every page size plus PAGE_GAP, starting one pixel size above and left of the
    // first page's paper.
    int pageW = pageStyle.getPageWidth() + PAGE_GAP, pageH = pageStyle.getPageHeight() + PAGE_GAP;
    int x0 = leftOffset + PAGE_MARGIN - app.getPixelSize(), y0 = PAGE_MARGIN - app.getPixelSize();
    // floorDiv keeps points above or left of the first page on page -1 instead of rounding toward
    // page 0. For example, with a 610 pitch and an origin of 27, x 700 falls on the page at 637,
    // and 63 is snapped relative to it.
    Point page = new Point(x0 + Math.floorDiv(p.x - x0, pageW) * pageW, y0 + Math.floorDiv(p.y - y0, pageH) * pageH);
    Point s = super.snap(new Point(p.x - page.x, p.y - page.y));
    s.translate(page.x, page.y);
    return s;
  }

  /**
   * Moves all widgets from document coordinates onto the page grid.
   */
  public void layoutAllPages() {
    // Each widget's current location is taken as continuous coordinates and moved onto the grid;
    // inline widgets in the text are then placed by layoutRows.
    if (gridMode) {
      for (int i = 0; i < widgets.size(); i++) {
        Widget w = (Widget) widgets.get(i);
        placeContinuousPage(w);
      }
      layoutRows();
    }
  }

  /**
   * Inverse of positionPage. The page index is y divided by the full height, its column is the
   * index modulo columnCount and its row is the index divided by it. For example, 22, 2112 with a
   * height of 700 and 2 columns is page 3, column 1, row 1, which gives 700, 900 on screen.
   */
  protected void placeContinuousPage(Widget w) {
    if (gridMode) {
      Point p = new Point();
      p.x = w.getY() / pageStyle.getFullHeight() % columnCount * (pageStyle.getPageWidth() + PAGE_GAP) + PAGE_MARGIN + leftOffset + pageStyle.getMarginLeft() + w.getX();
      p.y = w.getY() / pageStyle.getFullHeight() / columnCount * (pageStyle.getPageHeight() + PAGE_GAP) + PAGE_MARGIN + pageStyle.getMarginTop() + w.getY() % pageStyle.getFullHeight();
      p.x -= app.getPixelSize();
      p.y -= app.getPixelSize();
      w.setLocation(p);
    }
  }

  /** Edits a widget's content in the way of its kind: a grid its current cell. */
  public void edit(Widget w) {
    // Grid-like panels edit their current cell; other widgets use their own edit, and all are
    // refreshed afterwards.
    if (w instanceof SheetPanel)
      ((SheetPanel) w).editCurrentCell();
    else
      w.edit();
    w.refresh();
  }

  /**
   * The widget's location must be in continuous coordinates when it is passed in, because it is
   * mapped straight onto the grid.
   */
  public void addWidget(Widget item) {
    super.attachWidget(item);
    placeContinuousPage(item);
  }

  /**
   * After the text is reflowed, grid mode adds pages for widgets beyond the text and places inline
   * widgets; continuous mode only recomputes the height.
   */
  protected void reflowContent() {
    super.reflowContent();
    if (gridMode) {
      ensureRows();
      layoutRows();
    } else {
      updateContentHeight();
    }
  }

  /**
   * Places each inline widget on the page that holds its column. The page origin is found from the
   * page index with the same pitch as placeContinuousPage, and the widget's x follows the advances
   * of what precedes it in the column.
   */
  private void layoutRows() {
    Point page = new Point();
    for (int i = 0; i < pageRanges.size(); i++) {
      Point r = (Point) pageRanges.get(i);
      // Pages added by ensureRows have no columns and are skipped.
      if (r.x < 0)
        continue;

      page.x = i % columnCount * (pageStyle.getPageWidth() + PAGE_GAP) + PAGE_MARGIN + leftOffset + pageStyle.getMarginLeft();
      page.y = i / columnCount * (pageStyle.getPageHeight() + PAGE_GAP) + PAGE_MARGIN + pageStyle.getMarginTop();
      for (int c = r.x; c <= r.y && c < columns.size(); c++) {
        PageColumn col = (PageColumn) columns.get(c);
        int left = col.left;
        for (int k = 0; k < col.elements.size(); k++) {
          Object obj = col.elements.get(k);
          if (obj instanceof Widget) {
            Widget w = ((Widget) obj);
            w.layingOut = true;
            int vshift = 0;
            // The shift raises the widget within the column: with a column 30 high and a widget 20
            // high, "top" raises it by 10 and "center" by 5; other values leave it on the column's
            // top edge.
            if (w.element.verticalAlign != null) {
              if (w.element.verticalAlign.equals("top")) {
                vshift = col.height - w.getHeight();
              } else if (w.element.verticalAlign.equals("center")) {
                vshift = (col.height - w.getHeight()) / 2;
              }
            }
            ((Widget) obj).placeAt(page.x + left, page.y + col.top - vshift, col.height);
            ((Widget) obj).layingOut = false;
            // Neighbouring widgets overlap by their two borders of one pixel size each, so the
            // next one starts at the width minus two pixel sizes.
            left += ((Widget) obj).getWidth() - app.getPixelSize() * 2;
          } else if (obj instanceof RootNode) {
            left += ((RootNode) obj).getAdvance();
          }
        }
      }
    }
  }

  /**
   * Writes the view's state back into the document and returns it. Before the view has a width
   * nothing is written, and the document is returned as last loaded.
   */
  public DocumentContext saveDocument() {
    if (document != null && getWidth() > 0) {
      document.attributes.put("scale", String.valueOf(document.scale));
      // The SQL text is taken from the application's editor, so restoreDocument puts it back into
      // the editor after reloading.
      document.sourceSql = app.sqlEditor.getText();
      document.applyLayout(pageStyle.pageSize);
      document.backLayer = (DocElement) backPage.toElement();
      document.frontLayer = (DocElement) frontPage.toElement();
      document.bodyLayer = (DocElement) attachmentPage.toElement();
      document.primaryLayers.clear();
      document.secondaryLayers.clear();
      for (int i = 0; i < rows.size(); i++) {
        document.primaryLayers.add(((PageRow) rows.get(i)).toBlock());
      }

      // Element coordinates are set to continuous values before the widgets are converted; widgets
      // stay where they are on screen.
      positionPages(false);

      for (int i = 0; i < widgets.size(); i++) {
        Widget item = (Widget) widgets.get(i);
        // Overlay pages are views of other widgets and are not saved as secondary layers.
        if (!(item instanceof OverlayPage)) {
          document.secondaryLayers.add(item.toElement());
        }
      }
    }
    return document;
  }

  protected int getContentHeight() {
    // In grid mode a page's text height is the full height minus the body inset above and below.
    if (gridMode) {
      return pageStyle.getFullHeight() - getAttachmentInset() * 2;
    } else
      return super.getContentHeight();
  }

  protected void paintComponent(Graphics aGraphics) {
    Graphics2D canvas = (Graphics2D) aGraphics;

    // Rendering hints are set only when the application asks for high quality.
    if (app.isHighQuality()) {
      GraphicsUtil.setRenderingHints(canvas);
    }

    // 1. Frames
    if (document != null) {
      // Continuous mode: white background, then background widgets, text columns and foreground
      // widgets, each drawn only when it meets the visible rectangle, and a dashed line at the
      // layout's right edge.
      if (!gridMode) {
        super.paintComponent(aGraphics);
        canvas.setColor(Color.WHITE);
        Rectangle r = scrollPane.getViewport().getViewRect();
        canvas.fill(r);
        app.setPageRange(1, 1);

        // 1a. Background items
        for (int i = 0; i < widgets.size(); i++) {
          Widget w = (Widget) widgets.get(i);
          if (!r.intersects(w.getBounds()) || !w.isBackground())
            continue;
          // For oriented boxes the element is painted directly at the widget's content origin, one
          // pixel size inside its border, before the widget paints itself.
          if (w instanceof OrientedBox)
            ((HorizontalRule) ((OrientedBox) w).element).paintAt((Graphics2D) aGraphics, w.getX() + app.getPixelSize(), w.getY() + app.getPixelSize());

          w.paint(aGraphics.create(w.getX(), w.getY(), w.getWidth(), w.getHeight()));
        }
        // 1b. Columns
        for (int j = 0; j < columns.size(); j++) {
          PageColumn col = (PageColumn) columns.get(j);
          // Columns are drawn one pixel size in from the left and below their top, matching the
          // offset from getGridOffset.
          if (r.intersects(new Rectangle(app.getPixelSize(), col.top + app.getPixelSize(), getWidth(), col.height))) {
            col.paintColumn(canvas, app.getPixelSize(), col.top + app.getPixelSize(), selectedPart(col));
          }
        }

        // 1c. Foreground items
        for (int i = 0; i < widgets.size(); i++) {
          Widget w = (Widget) widgets.get(i);
          if (!r.intersects(w.getBounds()) || w.isBackground())
            continue;
          if (w instanceof OrientedBox)
            ((HorizontalRule) ((OrientedBox) w).element).paintAt(
              (Graphics2D) aGraphics,
              w.getX() + app.getPixelSize(),
              w.getY() + app.getPixelSize());

          w.paint(aGraphics.create(w.getX(),
            w.getY(),
            w.getWidth(),
            w.getHeight()));
        }

        canvas.setColor(Color.GRAY);
        canvas.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE,
          BasicStroke.JOIN_BEVEL, 0, new float[] { 2 }, 0f));
        // Dashed gray line marking the right edge of the layout width, drawn down past the content
        // by a screen's height.
        canvas.drawLine(document.getLayout().getWidth() + app.getPixelSize() * 2, 0,
          document.getLayout().getWidth() + app.getPixelSize() * 2,
          contentHeight + getVisibleRect().height);
      } // end if (!gridMode)
      else {
        //Paint frames
        canvas.setColor(UIManager.getColor("Label.background"));
        Rectangle r = scrollPane.getViewport().getViewRect();
        canvas.fill(r);
        // The first visible page number comes from the top of the viewport. For example, r.y 1700
        // with an 800 page, a 10 gap and 2 columns is row 2, so page 5.
        app.setPageRange(r.y / (pageStyle.getPageHeight() + PAGE_GAP) * columnCount + 1, pageRanges.size());
        document.pageNumber = r.y / (pageStyle.getPageHeight() + PAGE_GAP) * columnCount + 1;
        document.pageCount = pageRanges.size();
        // While the back layer is edited, only the first page is drawn, with that layer, its frame
        // and the snap grid.
        if (backPage.isVisible()) {
          pageStyle.drawPaper(canvas,
            leftOffset + PAGE_MARGIN,
            PAGE_MARGIN);

          backPage.paint(aGraphics.create(leftOffset + PAGE_MARGIN - app.getPixelSize(),
            PAGE_MARGIN - app.getPixelSize(),
            pageStyle.getPageWidth() + app.getPixelSize() * 2,
            pageStyle.getPageHeight() + app.getPixelSize() * 2));

          pageStyle.paintFrame(canvas,
            leftOffset + PAGE_MARGIN,
            PAGE_MARGIN);

          if (app.getGridSize() > 0) {
            pageStyle.paintGrid(canvas,
              leftOffset + PAGE_MARGIN,
              PAGE_MARGIN);
          }
        } else if (!frontPage.isVisible()) {
          for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
              if (r.intersects(leftOffset + PAGE_MARGIN + j * (pageStyle.getPageWidth() + PAGE_GAP),
                PAGE_MARGIN + i * (pageStyle.getPageHeight() + PAGE_GAP),
                pageStyle.getPageWidth(),
                pageStyle.getPageHeight()) && i * columnCount + j < pageRanges.size()) {

                Point range = (Point) pageRanges.get(i * columnCount + j);
                pageStyle.drawPaper(canvas,
                  leftOffset + PAGE_MARGIN + j * (pageStyle.getPageWidth() + PAGE_GAP),
                  PAGE_MARGIN + i * (pageStyle.getPageHeight() + PAGE_GAP));

                if (backPage != null) {
                  backPage.paint(aGraphics.create(leftOffset + PAGE_MARGIN + j * (pageStyle.getPageWidth() + PAGE_GAP) - app.getPixelSize(),
                    PAGE_MARGIN + i * (pageStyle.getPageHeight() + PAGE_GAP) - app.getPixelSize(),
                    pageStyle.getPageWidth() + app.getPixelSize() * 2,
                    pageStyle.getPageHeight() + app.getPixelSize() * 2));
                }
                if (attachmentPage != null) {
                  // The body layer is offset by the page margins, so its frame covers the text
                  // area rather than the paper.
                  attachmentPage.paint(aGraphics.create(leftOffset + PAGE_MARGIN + pageStyle.getMarginLeft() + j * (pageStyle.getPageWidth() + PAGE_GAP) - app.getPixelSize(),
                    PAGE_MARGIN + pageStyle.getMarginTop() + i * (pageStyle.getPageHeight() + PAGE_GAP) - app.getPixelSize(),
                    pageStyle.getFullWidth() + app.getPixelSize() * 2,
                    pageStyle.getFullHeight() + app.getPixelSize() * 2));
                }

                pageStyle.paintFrame(canvas,
                  leftOffset + PAGE_MARGIN + j * (pageStyle.getPageWidth() + PAGE_GAP),
                  PAGE_MARGIN + i * (pageStyle.getPageHeight() + PAGE_GAP));

                // Paint background items
                for (int k = 0; k < widgets.size(); k++) {
                  Widget w = (Widget) widgets.get(k);
                  if (!r.intersects(w.getBounds()) || !w.isBackground())
                    continue;

                  if (w instanceof OrientedBox) {
                    ((HorizontalRule) ((OrientedBox) w).element).paintAt((Graphics2D) aGraphics, w.getX() + app.getPixelSize(), w.getY() + app.getPixelSize());
                  }

                  w.paint(aGraphics.create(w.getX(), w.getY(), w.getWidth(), w.getHeight()));
                }

                // Pages added only for widgets (range x of -1) get no text and no fill lines.
                if (range.x >= 0) {
                  for (int c = range.x; c <= range.y && c < columns.size(); c++) {
                    PageColumn col = (PageColumn) columns.get(c);
                    // Columns are drawn at the page origin plus the margins and the body inset,
                    // the same offsets positionOf uses for the caret.
                    col.paintColumn(canvas,
                      pageStyle.getMarginLeft() + leftOffset + PAGE_MARGIN + j * (pageStyle.getPageWidth() + PAGE_GAP) + getAttachmentInset(),
                      col.top + pageStyle.getMarginTop() + PAGE_MARGIN + i * (pageStyle.getPageHeight() + PAGE_GAP) + getAttachmentInset(),
                      selectedPart(col));
                  }
                  // The fill lines need the body layer's "paintBackground" attribute to equal
                  // "true" and a background colour set.
                  if ("true".equals(attachmentPage.element.getAttribute("paintBackground")) && attachmentPage.element.background != null) {
                    canvas.setColor(attachmentPage.element.background);
                    int ypos = 0, used = 0;
                    int x = pageStyle.getMarginLeft() + leftOffset + PAGE_MARGIN + j * (pageStyle.getPageWidth() + PAGE_GAP) + getAttachmentInset();
                    int w = getContentWidth();
                    // A line is drawn under each column of the page. ypos keeps the last column's
                    // height and used the total height of the columns.
                    for (int c = range.x; c <= range.y && c < columns.size(); c++) {
                      PageColumn col = (PageColumn) columns.get(c);
                      ypos = col.height;
                      used += ypos;
                      canvas.draw(new Line2D.Double(
                        x,
                        PAGE_MARGIN + pageStyle.getMarginTop() + i * (pageStyle.getPageHeight() + PAGE_GAP) + getAttachmentInset() + col.top + ypos,
                        x + w,
                        PAGE_MARGIN + pageStyle.getMarginTop() + i * (pageStyle.getPageHeight() + PAGE_GAP) + getAttachmentInset() + col.top + ypos));
                    }
                    // Lines repeat at the last column's height until the next one would reach the
                    // page's text height. For example, three columns of 20 on a height of 200 add
                    // lines at 80, 100 and so on up to 180.
                    if (ypos > 0) {
                      int pageHeight = pageStyle.getFullHeight() - app.toPixels((double) (attachmentPage.element.spacingBefore + attachmentPage.element.spacingAfter)) * 2;
                      while (used + ypos < pageHeight) {
                        used += ypos;
                        // draw fill line
                        canvas.draw(new Line2D.Double(
                          x,
                          PAGE_MARGIN + pageStyle.getMarginTop() + i * (pageStyle.getPageHeight() + PAGE_GAP) + getAttachmentInset() + used,
                          x + w,
                          PAGE_MARGIN + pageStyle.getMarginTop() + i * (pageStyle.getPageHeight() + PAGE_GAP) + getAttachmentInset() + used));
                      }
                    }
                  }
                }
                //  Paint items
                for (int k = 0; k < widgets.size(); k++) {
                  Widget w = (Widget) widgets.get(k);
                  if (!r.intersects(w.getBounds()) || w.isBackground())
                    continue;

                  if (w instanceof OrientedBox) {
                    ((HorizontalRule) ((OrientedBox) w).element).paintAt((Graphics2D) aGraphics, w.getX() + app.getPixelSize(), w.getY() + app.getPixelSize());
                  }

                  w.paint(aGraphics.create(w.getX(), w.getY(), w.getWidth(), w.getHeight()));
                }

                if (frontPage != null) {
                  frontPage.paint(aGraphics.create(leftOffset + PAGE_MARGIN + j * (pageStyle.getPageWidth() + PAGE_GAP) - app.getPixelSize(),
                    PAGE_MARGIN + i * (pageStyle.getPageHeight() + PAGE_GAP) - app.getPixelSize(),
                    pageStyle.getPageWidth() + app.getPixelSize() * 2,
                    pageStyle.getPageHeight() + app.getPixelSize() * 2));
                }
                if (app.getGridSize() > 0) {
                  pageStyle.paintGrid(canvas,
                    leftOffset + PAGE_MARGIN + j * (pageStyle.getPageWidth() + PAGE_GAP),
                    PAGE_MARGIN + i * (pageStyle.getPageHeight() + PAGE_GAP));
                }
              } // end paint only if intersects
            } // end for j
          } // end for i
        } else {
          // front page is visible:
          pageStyle.drawPaper(canvas,
            leftOffset + PAGE_MARGIN,
            PAGE_MARGIN);

          frontPage.paint(aGraphics.create(leftOffset + PAGE_MARGIN - app.getPixelSize(),
            PAGE_MARGIN - app.getPixelSize(),
            pageStyle.getPageWidth() + app.getPixelSize() * 2,
            pageStyle.getPageHeight() + app.getPixelSize() * 2));

          pageStyle.paintFrame(canvas,
            leftOffset + PAGE_MARGIN,
            PAGE_MARGIN);

          if (app.getGridSize() > 0) {
            pageStyle.paintGrid(canvas,
              leftOffset + PAGE_MARGIN,
              PAGE_MARGIN);
          }
        }
      }
      // Set back thin line:
      canvas.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
    }
  }

  /**
   * Takes the scale from the application, refreshes every layer and widget at it, and then runs
   * the full layout: reflow, grid sizing and placement on the grid.
   */
  public void refreshAll() {
    document.scale = app.getScale();
    backPage.refresh();
    frontPage.refresh();
    attachmentPage.refresh();

    for (int i = 0; i < widgets.size(); i++) {
      Widget w = (Widget) widgets.get(i);
      w.refresh();
    }
    for (int i = 0; i < overlays.size(); i++) {
      Widget w = (Widget) overlays.get(i);
      w.refresh();
    }
    // The elements in the text take the new zoom too, before the lines are laid out around them.
    for (int i = 0; i < rows.size(); i++) {
      List items = ((PageRow) rows.get(i)).elements;
      for (int j = 0; j < items.size(); j++)
        if (items.get(j) instanceof Widget)
          ((Widget) items.get(j)).refresh();
    }
    // Reflow comes first so the columns have heights, relayout then sets the grid, and
    // layoutAllPages uses that grid.
    reflowContent();
    relayout();
    layoutAllPages();
  }

  /**
   * Turns a view point into document coordinates in which pages are stacked at page height, the
   * form columnAt expects. For example, with 2 columns, 600 by 800 pages, margins of 40 and 50 and
   * an inset of 5, the point 700, 900 is page 3 at x 672 % 610 - 45 = 17 and y 3 * 800 + 62 - 55 =
   * 2407.
   */
  protected Position positionAt(Point p) {
    if (gridMode) {
      Point pos = new Point(p.x - leftOffset - PAGE_MARGIN, p.y - PAGE_MARGIN);
      int page = pos.y / (pageStyle.getPageHeight() + PAGE_GAP) * columnCount +
        pos.x / (pageStyle.getPageWidth() + PAGE_GAP);
      pos.x = pos.x % (pageStyle.getPageWidth() + PAGE_GAP) - pageStyle.getMarginLeft() - getAttachmentInset();
      pos.y = page * pageStyle.getPageHeight() + pos.y % (pageStyle.getPageHeight() + PAGE_GAP) - pageStyle.getMarginTop() - getAttachmentInset();
      return super.positionAt(pos);
    }
    return super.positionAt(p);
  }

  /**
   * A y beyond the last page is clamped to the last page. Within the page, column heights (plus
   * the top of column 0) are summed until they reach y, and the column reached last is returned; a
   * page with range -1 returns null.
   */
  protected PageColumn columnAt(Point pos) {
    if (gridMode) {
      int pg = pos.y / pageStyle.getPageHeight();
      if (pg >= pageRanges.size())
        pg = pageRanges.size() - 1;
      Point range = (Point) pageRanges.get(pg);
      int y = pos.y % pageStyle.getPageHeight();
      PageColumn col = null;
      int s = 0;
      for (int c = range.x; c <= range.y && c < columns.size() && c >= 0; c++) {
        col = (PageColumn) columns.get(c);
        if (c == 0)
          s += col.top;
        s += col.height;
        if (s >= y)
          break;
      }
      return col;
    } else {
      return super.columnAt(pos);
    }
  }

  /**
   * Converts document position to absolute position on the view.
   * @param p position in the document
   * @return Point
   */
  public Point positionOf(Position p) {
    if (gridMode) {
      Point r = null;
      int all = 0;
      // Finds the page whose range holds the caret's column index; with no match the first page's
      // origin is used with the last range examined.
      for (int i = 0; i < pageRanges.size(); i++) {
        r = (Point) pageRanges.get(i);
        if (p.index >= r.x && p.index <= r.y) {
          all = i;
          break;
        }
      }
      Point page = new Point();
      page.x = all % columnCount * (pageStyle.getPageWidth() + PAGE_GAP) + pageStyle.getMarginLeft() + leftOffset + PAGE_MARGIN + getAttachmentInset();
      page.y = all / columnCount * (pageStyle.getPageHeight() + PAGE_GAP) + pageStyle.getMarginTop() + PAGE_MARGIN + getAttachmentInset();
      // getLocationOf gives the caret's offset from the page's first column, which is added to the
      // page's text origin.
      Point pc = getLocationOf(p, r.x);
      page.x += pc.x;
      page.y += pc.y;
      return page;
    } else
      return super.positionOf(p);
  }

  /**
   * Without an inline editor the view itself takes the keyboard focus; with one, the editor is
   * placed as a caret one pixel wide and as high as the current column.
   */
  protected void updateCaret() {
    if (inlineEditor == null)
      requestFocus();
    if (inlineEditor != null) {
      // the caret comes back from a box whose text borrowed it
      if (inlineEditor.getParent() != this)
        add(inlineEditor);
      try {
        Point p = positionOf(caretPosition);
        inlineEditor.setBounds(p.x, p.y, 1, currentColumn().height);
        // No scrolling while a layer is edited, since only the first page is shown then.
        if (!backButton.isSelected() && !frontButton.isSelected())
          scrollRectToVisible(inlineEditor.getBounds());
        Object node = getOwner();
        if (node instanceof RootNode || node instanceof Widget)
          app.showProperties(node);
        app.select(currentColumn().entry);
      } catch (Exception e) {

      }
    }
  }

  /**
   * After an element is renamed, the data references to it in the document's attributes
   * ("${old}", "${old.field}") take the new name. kind is 4 for elements that hold rows (lists,
   * tables, groups) and 3 for the others; both are renamed alike.
   */
  public void renameReferences(String oldName, String newName, int kind) {
    DocumentContext doc = getDocument();
    // Nothing happens without a document, with an empty or missing old name, or when the names are
    // equal.
    if (doc == null || oldName == null || oldName.length() == 0 || oldName.equals(newName))
      return;
    // The search covers the paragraphs, free elements and the back, front and body layers, and
    // only those that are Items.
    List roots = new ArrayList(doc.primaryLayers);
    roots.addAll(doc.secondaryLayers);
    roots.add(doc.backLayer);
    roots.add(doc.frontLayer);
    roots.add(doc.bodyLayer);
    for (int i = 0; i < roots.size(); i++)
      if (roots.get(i) instanceof Item)
        renameIn((Item) roots.get(i), oldName, newName);
  }

  /**
   * Rewrites "${old}" and "${old." in every string attribute, then recurses into child Items. For
   * example, "${order.sum} of ${order}" becomes "${sale.sum} of ${sale}". "${orders}" passes the
   * indexOf test but matches neither pattern, so it is left as is.
   */
  private static void renameIn(Item item, String oldName, String newName) {
    HashMap map = item.toMap();
    for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (e.getValue() instanceof String && ((String) e.getValue()).indexOf("${" + oldName) >= 0) {
        String v = TextUtils.replace((String) e.getValue(), "${" + oldName + "}", "${" + newName + "}");
        item.setAttribute((String) e.getKey(), TextUtils.replace(v, "${" + oldName + ".", "${" + newName + "."));
      }
    }
    for (int i = 0; i < item.children.size(); i++)
      if (item.children.get(i) instanceof Item)
        renameIn((Item) item.children.get(i), oldName, newName);
  }

  /**
   * Creates an empty document on first use, so the helpers below work before any document is
   * loaded.
   */
  public DocumentContext getOrCreateDocument() {
    if (document == null)
      document = new DocumentContext();
    return document;
  }

  /**
   * The back layer gets the same style as the body.
   */
  public void setStyle(String type, String styleName, int scale) {
    super.setStyle(type, styleName, scale);
    backPage.setStyle(type, styleName, scale);
  }

  public void onNotify(int button, int x, int y, boolean shadow) {
    // The notification goes to the body unless the back or front layer has focus; in that case it
    // acts on that layer.
    if (!backPage.hasFocus() && !frontPage.hasFocus()) {
      super.onNotify(button, x, y, shadow);
    } else {
      Widget pg = backPage.hasFocus() ? backPage : frontPage;
      PageCursor pageCursor = new PageCursor(pg);
      // In shadow mode the drag frame covers the page minus its pixel border and is used as the
      // cursor target in inset mode.
      if (shadow) {
        Rectangle r = pg.getBounds();
        r.width -= app.getPixelSize() * 2;
        r.height -= app.getPixelSize() * 2;
        r.x += app.getPixelSize();
        r.y += app.getPixelSize();
        dragFrame.setBounds(r);
        pageCursor = new PageCursor(dragFrame);
        dragFrame.setMode(DragFrame.MODE_INSET);
      } else {
        dragFrame.setMode(DragFrame.MODE_PLAIN);
      }
      updateCursor(pageCursor, button, x, y);

      // Whatever the cursor update did, the paper takes the layer element's size, and the layer
      // goes back to the first page's origin.
      pageStyle.pageSize.width = pg.element.width;
      pageStyle.pageSize.height = pg.element.height;
      pg.setLocation(leftOffset + PAGE_MARGIN - app.getPixelSize(), PAGE_MARGIN - app.getPixelSize());
      repaint();
    }
  }

  /**
   * Moves the view down one screen, but no further than the bottom. For example, a height of 3000,
   * a screen of 700 and a top at 2500 gives 2300.
   */
  protected void pageDown(KeyEvent e) {
    Rectangle r = getVisibleRect();
    Dimension size = getSize();
    if (r.y + r.height < size.height)
      r.y += r.height;
    else
      r.y = size.height - r.height;

    scrollRectToVisible(r);
    // The caret goes to the top-left of the new screen; Shift extends the selection from the
    // anchor, and without Shift the anchor moves along.
    caretPosition = positionAt(r.getLocation());
    if (e.isShiftDown())
      selectRange(caretPosition, anchorPosition);
    else {
      anchorPosition = caretPosition;
      selectRange(caretPosition, caretPosition);
    }
    updateCaret();
  }

  /**
   * Moves the view up one screen, stopping at the top; the caret and selection follow as in
   * pageDown.
   */
  protected void pageUp(KeyEvent e) {
    Rectangle r = getVisibleRect();
    if (r.y - r.height > 0)
      r.y -= r.height;
    else
      r.y = 0;
    scrollRectToVisible(r);
    caretPosition = positionAt(r.getLocation());
    if (e.isShiftDown())
      selectRange(caretPosition, anchorPosition);
    else {
      anchorPosition = caretPosition;
      selectRange(caretPosition, caretPosition);
    }
    updateCaret();
  }

  /**
   * Counts pages added only for widgets by ensureRows as well.
   */
  public int getPageCount() {
    return pageRanges.size();
  }

  public void refreshController() {
    controller.stop();
  }

  /**
   * Because the rectangles are fixed at PAGE_MARGIN, only the first page's margin strips react;
   * other clicks go to the body's handling.
   */
  protected void mouseClicked(MouseEvent e) {
    // A click in the top or in the bottom margin strip of the first page opens back layer editing.
    if (document != null && gridMode && ((new Rectangle(PAGE_MARGIN, PAGE_MARGIN,
        pageStyle.getPageWidth(), pageStyle.getMarginTop())).contains(e.getPoint())
        || (new Rectangle(PAGE_MARGIN, PAGE_MARGIN + pageStyle.getPageHeight()
            - app.toPixels(document.getLayout().getBottom()),
            pageStyle.getPageWidth(),
            app.toPixels(document.getLayout().getBottom()))).contains(e.getPoint()))) {
      // While the back layer is shown, BackPageView handles its own clicks by clicking the same
      // button, which turns editing off again.
      backButton.doClick();
      backPage.requestFocus();
    } else {
      super.mouseClicked(e);
    }
  }

  protected void onRowChanged(PageRow row, String propertyName, Object prop) {
    super.onRowChanged(row, propertyName, prop);
    // A change of the "heading" property refreshes the whole application, not only this view.
    if (propertyName.equals("heading")) {
      app.refresh();
    }
  }

  /**
   * Replaces the back or the front layer with the one of the given document.
   * @param doc DocumentContext
   * @param toBack boolean
   */
  public void applyDocumentState(DocumentContext doc, boolean toBack) {
    // The current state is saved first so other edits survive; the new layer is sized to the
    // current paper before the document is reloaded.
    DocumentContext current = saveDocument();
    if (toBack) {
      current.backLayer = doc.backLayer;
      current.backLayer.setBounds(0, 0, current.getLayout().width, current.getLayout().height);
    } else {
      current.frontLayer = doc.frontLayer;
      current.frontLayer.setBounds(0, 0, current.getLayout().width, current.getLayout().height);
    }
    loadDocument(current);
  }

  /** Lays the document out again on its page size. */
  public void applyLayout() {
    // Only the document is updated and the view repainted; widgets are not moved.
    document.applyLayout(pageStyle.pageSize);
    repaint();
  }

  public PageSize getDocumentPageSettings() {
    return getOrCreateDocument().getLayout();
  }

  /**
   * Replaces the back-layer widget named "page" with a new text element; an empty grammar only
   * removes the old one.
   */
  public void addPageNumber(String grammar) {
    Widget number = findNamedItem("page");
    if (number != null)
      backPage.removeWidget(number);
    if (grammar.length() > 0) {
      // When the back layer's condition is "page>1", the tokens are rewritten, so "$[page] of
      // $[pages]" becomes "$[page-1] of $[pages-1]".
      if (hasMultiplePages())
        grammar = TextUtils.replaceAll(grammar, new String[] { "$[page]", "$[pages]" }, new String[] { "$[page-1]", "$[pages-1]" });
      DocElement e = new DocElement(getOrCreateDocument());
      e.name = "page";
      e.background = null;
      DocElement.setText(e, grammar);
      e.width = 240;
      e.height = 24;
      // The box is 240 by 24, centred across the paper (on a 600-wide page, x is 180) and placed 8
      // units below the start of the bottom margin.
      e.x = (this.getDocumentPageSettings().width - e.width) / 2;
      e.y = this.getDocumentPageSettings().height - this.getDocumentPageSettings().getBottom() + 8;
      Widget w = new Widget(app, e);
      // The number is centred in its box: align is a style of its paragraphs, not of the box.
      for (int i = 0; i < e.children.size(); i++)
        ((Item) e.children.get(i)).setAttribute("align", "center");
      backPage.attachWidget(w);

    }
    repaint();
  }

  /**
   * Replaces the "page" widget with a gray bar 4 high whose pageText is the page fraction, counted
   * as in addPageNumber when the condition applies.
   */
  public void addPageFraction() {
    Widget bar = findNamedItem("page");
    if (bar != null)
      backPage.removeWidget(bar);

    DocElement e = new DocElement(getOrCreateDocument());
    e.name = "page";
    e.background = Color.LIGHT_GRAY;
    e.borderColor = Color.black;
    // The bar is at least 96 wide. On a narrower page it starts left of the paper, for example at
    // -8 on a page 80 wide.
    e.width = Math.max(getDocumentPageSettings().getWidth(), 96);
    e.height = 4;
    if (hasMultiplePages())
      e.setAttribute("pageText", "$[(page-1)/(pages-1)]");
    else
      e.setAttribute("pageText", "$[page/pages]");
    e.setAttribute("layer", "2");
    e.x = (this.getDocumentPageSettings().width - e.width) / 2;
    e.y = this.getDocumentPageSettings().height - this.getDocumentPageSettings().getBottom() + 8;

    Widget bar2 = new Widget(app, e);
    backPage.attachWidget(bar2);

    repaint();
  }

  public void addTextWatermark(String shape, boolean multiply) {
    // look for watermark:
    Widget watermark = findNamedItem("watermark");
    if (watermark != null)
      backPage.removeWidget(watermark);
    // The shape's bounds give its aspect ratio when it is scaled to the page.
    Rectangle r = ShapeConverter.parse(shape).getBounds();
    PathShape path = new PathShape(getOrCreateDocument());
    path.name = "watermark";
    path.background = null;
    path.borderColor = ColorUtil.parseColor("#f0f0f0", Color.LIGHT_GRAY);
    path.path = shape;
    // In multiply mode the path becomes a filled square 80 narrower than the page, with a "repeat"
    // attribute of "10" and a page-number text centred in it. For example, on a page 600 wide the
    // path is 520 by 520 and the text 208 by 208 at 156, 156.
    if (multiply) {
      if (hasMultiplePages())
        path.setAttribute("pageText", "$[(page-1)/(pages-1)]");
      else
        path.setAttribute("pageText", "$[page/pages]");
      path.width = this.getDocumentPageSettings().getWidth() - 80;
      path.height = path.width;
      path.background = path.borderColor;
      path.setAttribute("repeat", "10");

      ChartComponent t = new ChartComponent(getOrCreateDocument());
      t.fontName = XFont.titleFontName;
      t.background = null;
      t.foreground = ColorUtil.parseColor("#f0f0f0", Color.LIGHT_GRAY);
      if (hasMultiplePages())
        t.text = "$[page-1]";
      else
        t.text = "$[page]";
      t.width = path.width * 2 / 5;
      t.height = t.width;
      t.x = (path.width - t.width) / 2;
      t.y = (path.height - t.height) / 2;

      path.children.add(t);
    } else {
      // Otherwise the path keeps the shape's aspect ratio: a shape 200 by 50 on a path 520 wide
      // gets a height of 130.
      path.width = this.getDocumentPageSettings().getWidth() - 80;
      path.height = (int) ((double) r.height * (double) path.width / (double) r.width);
    }
    // Either way the watermark is centred on the paper.
    path.x = (this.getDocumentPageSettings().width - path.width) / 2;
    path.y = (this.getDocumentPageSettings().height - path.height) / 2;

    backPage.attachWidget(new PathDialog(app, path));

    repaint();
  }

  /**
   * True when the back layer's "condition" attribute is exactly "page>1".
   */
  private boolean hasMultiplePages() {
    return backPage.element.getAttribute("condition").equals("page>1");
  }

  /**
   * Replaces the watermark with a square page-number text half as wide as the paper, centred on
   * it, in the title font and a light gray.
   */
  public void addTitleWatermark() {
    // look for watermark:
    Widget watermark = findNamedItem("watermark");
    if (watermark != null)
      backPage.removeWidget(watermark);

    ChartComponent c = new ChartComponent(getOrCreateDocument());
    c.name = "watermark";
    c.fontName = XFont.titleFontName;
    c.background = null;
    c.foreground = ColorUtil.parseColor("#f0f0f0", Color.LIGHT_GRAY);
    if (hasMultiplePages())
      c.text = "$[page-1]";
    else
      c.text = "$[page]";

    c.width = this.getDocumentPageSettings().getWidth() / 2;
    c.height = c.width;

    c.x = (this.getDocumentPageSettings().width - c.width) / 2;
    c.y = (this.getDocumentPageSettings().height - c.height) / 2;

    TextShape2 text = new TextShape2(app, c);
    backPage.attachWidget(text);

    repaint();
  }

  /**
   * Replaces the watermark with the image scaled to the page width, drawn over white and then
   * covered with white at alpha 192 of 255, which lightens it.
   */
  public void addImageWatermark(String filePath) {
    // look for watermark:
    Widget watermark = findNamedItem("watermark");
    if (watermark != null)
      backPage.removeWidget(watermark);

    BufferedImage image = GraphicsUtil.resolveImage(getOrCreateDocument(), filePath);
    image = GraphicsUtil.scaleToFit(image, this.getDocumentPageSettings().getWidth());
    // add white background
    BufferedImage asimg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = asimg.getGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, asimg.getWidth(), asimg.getHeight());

    g.drawImage(image, 0, 0, null);
    g.setColor(new Color(255, 255, 255, 192));
    g.fillRect(0, 0, asimg.getWidth(), asimg.getHeight());
    g.dispose();

    ImageElement e = new ImageElement(getOrCreateDocument());
    e.name = "watermark";
    // The faded image is embedded as a PNG data URI, so the element does not depend on the file
    // afterwards.
    e.src = GraphicsUtil.toPngDataUri(asimg);
    e.rotation = -45;
    e.width = asimg.getWidth();
    e.height = asimg.getHeight();

    e.x = (this.getDocumentPageSettings().width - e.width) / 2;
    e.y = (this.getDocumentPageSettings().height - e.height) / 2;

    ImageWatermark t = new ImageWatermark(app, e);
    backPage.attachWidget(t);

    repaint();
  }

  /**
   * An empty text only removes the old watermark; otherwise the text is rotated by -45 in a box 80
   * narrower than the paper and a quarter as high, centred on it.
   */
  public void addTextWatermarkFrom(String text) {
    // look for watermark:
    Widget watermark = findNamedItem("watermark");
    if (watermark != null)
      backPage.removeWidget(watermark);
    if (text.length() > 0) {

      ChartComponent c = new ChartComponent(getOrCreateDocument());
      c.name = "watermark";
      c.fontName = XFont.titleFontName;
      c.background = null;
      c.foreground = ColorUtil.parseColor("#f0f0f0", Color.LIGHT_GRAY);
      c.text = text;
      c.rotation = -45;
      c.width = this.getDocumentPageSettings().getWidth() - 80;
      c.height = c.width / 4;

      c.x = (this.getDocumentPageSettings().width - c.width) / 2;
      c.y = (this.getDocumentPageSettings().height - c.height) / 2;

      TextShape2 t = new TextShape2(app, c);
      backPage.attachWidget(t);

    }
    repaint();
  }

  /**
   * Returns the first back-layer widget with the given name, or null; only the back layer is
   * searched.
   */
  private Widget findNamedItem(String name) {
    Widget w = null;
    for (int i = 0; i < backPage.widgets.size(); i++) {
      if (((Widget) backPage.widgets.get(i)).getName().equals(name)) {
        w = (Widget) backPage.widgets.get(i);
        break;
      }
    }
    return w;
  }

  /**
   * The logo element keeps a reference to the file path; an empty path only removes the old logo.
   */
  public void addLogoImage(String filePath) {
    Widget logopic = findNamedItem("logo");
    if (logopic != null)
      backPage.removeWidget(logopic);
    if (filePath.length() > 0) {
      ImageElement logo = new ImageElement(getOrCreateDocument());
      logo.name = "logo";
      logo.width = 200;
      logo.height = 60;
      logo.x = 8;
      logo.y = 8;
      logo.fitMode = "adjustleft";
      logo.src = filePath;
      ImageWatermark w = new ImageWatermark(app, logo);
      backPage.attachWidget(w);
    }
    repaint();
  }

  /**
   * Unlike addLogoImage, the image is read now and embedded as PNG data; if that fails an error
   * dialog is shown and no logo is added.
   */
  public void addLogoFromData(String filePath) {
    Widget logopic = findNamedItem("logo");
    if (logopic != null)
      backPage.removeWidget(logopic);
    if (filePath.length() > 0) {

      try {
        BufferedImage bi = GraphicsUtil.resolveImage(getOrCreateDocument(), filePath);
        String data = GraphicsUtil.toPngDataUri(bi);
        LogoData logo = new LogoData(getOrCreateDocument());
        logo.name = "logo";
        logo.width = 200;
        logo.height = 60;
        logo.x = 8;
        logo.y = 8;
        logo.fitMode = "adjustleft";
        logo.imageData = data;
        ShapeTextBox w = new ShapeTextBox(app, logo);
        backPage.attachWidget(w);

      } catch (Exception e) {
        Dialogs.showError(app, e);
      }
    }
    repaint();
  }

  /**
   * An empty alignment removes the title. An existing title only changes its alignment; otherwise
   * a new one is made as wide as the paper, 24 high, at the left margin and 28 above the bottom
   * edge.
   */
  public void setTitle(String align) {
    Widget title = findNamedItem("title");
    if (align.length() > 0) {
      if (title == null) {
        DocElement e = new DocElement(getOrCreateDocument());
        e.name = "title";
        e.width = this.getDocumentPageSettings().getWidth();
        e.height = 24;
        e.x = this.getDocumentPageSettings().getLeft();
        e.y = this.getDocumentPageSettings().getHeight() - 28;
        e.verticalAlign = "bottom";
        e.border = "00010000";
        DocElement.setText(e, "$[$m.title]");
        Widget w = new Widget(app, e);
        w.setAttribute("align", align);
        backPage.attachWidget(w);
      } else {
        title.setAttribute("align", align);
      }
    } else {
      if (title != null)
        backPage.removeWidget(title);
    }
    repaint();
  }

  /**
   * Keeps the current layers and layout and takes only the SQL and the document field from the
   * given one; the editor is set after loading because saveDocument reads it.
   */
  public void restoreDocument(DocumentContext doc) {
    DocumentContext current = saveDocument();
    current.sourceSql = doc.sourceSql;
    current.document = doc.document;
    loadDocument(current);
    app.sqlEditor.setText(current.sourceSql);
  }

  public boolean isFormSelected() {
    if (selection != null && selection instanceof WebContentElement)
      return true;
    return false;
  }

  /**
   * An empty title only removes the old barcode; otherwise an 80 by 80 barcode is added with the
   * encoding as its text and the title followed by ",8" in its "data" attribute.
   */
  public void addBarcode(String title, String encoding) {
    Widget bar = findNamedItem("barcode");
    if (bar != null)
      backPage.removeWidget(bar);
    if (title.length() > 0) {
      BarcodeData d = new BarcodeData(getOrCreateDocument());
      d.name = "barcode";
      d.codeType = "QRCode";
      d.text = encoding;
      d.width = 80;
      d.height = 80;
      d.setAttribute("data", title + ",8");
      BarcodePage w = new BarcodePage(app, d);
      backPage.attachWidget(w);
    }
    repaint();
  }

  public void addOverlayPage(Widget widget) {
    OverlayPage ref = new OverlayPage(this);
    attachWidget(ref);
    // The overlay is removed and added again at index 0, which Swing paints on top of the other
    // children.
    remove(ref);
    add(ref, 0);
    ref.setTarget(widget);
  }
}
