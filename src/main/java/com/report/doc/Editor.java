/*
 * Builds the page editing view: a split pane with a page thumbnail list and an add/delete toolbar
 * on the left, and on the right the scrolled page editor headed by the view's toolbar.
 * loadDocument binds a DocumentContext, rebuilds the back and front page layers, and creates the
 * page editor and thumbnails on the first load only, reusing them afterwards. saveDocument gathers
 * the pages back from the thumbnails and the layer views. Page size changes flow through
 * setPageSettings and applyPageGeometry, which re-place the layer widgets and lay out the scroll
 * pane again. handle turns add-menu commands into widgets that the thumbnails insert as pages.
 */
package com.report.doc;

import com.hg.swing.MenuButton;
import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.swing.WidgetEvent;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Page editor view with a page thumbnail list on the left and the page
 * editor on the right.
 */
public class Editor extends DocumentView implements MenuActionHandler {
    /**
     * Returned by getViewComponent; holds the thumbnail side and the editor scroll pane.
     */
    public JSplitPane splitPane  = new JSplitPane();

    public PageEditor pageEditor;
    public PageThumbnails thumbnails; //!< left side bar with page thumbnails
    private JScrollPane editorScroll; //!< scroll pane around pageEditor

    public JComponent getViewComponent() {
        return splitPane;
    }

    /**
     * Repaints the thumbnails only when the view is being suspended, and only once they exist.
     */
    public void setSuspended(boolean value) {
    	super.setSuspended(value);
    	if (value && thumbnails != null)
    	    thumbnails.repaint();
    }

    /**
     * Create a new Editor
     *
     * @param application the application context
     * @param document
     */
    public Editor(Application application, final DocumentContext document) {
        super(application, document);
        splitPane.setDividerSize(6);

        JPanel west = new JPanel(new BorderLayout());

        // toolbar with add and delete buttons
        ToolBar toolbar = new ToolBar();
        // The listeners read thumbnails when clicked, not when built, so they act on whatever list
        // loadDocument has set up.
        JButton b = new JButton(Resource.getIcon("add"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                thumbnails.addNewPage();
            }
        });
        b.setToolTipText(Messages.get("swing.Add"));
        toolbar.add(b);
        // Drop-down button whose ComponentMenu reports each pick back to handle, with this view as
        // the listener.
        MenuButton toolbarButton = new MenuButton(Messages.get("swing.Add"));
        ComponentMenu menu = new ComponentMenu(false, false);
        menu.setListener(this);
        toolbarButton.menu = menu;
        toolbar.add(toolbarButton);

        b = new JButton(Resource.getIcon("delete"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                thumbnails.deleteSelected();
            }
        });
        b.setToolTipText(Messages.get("swing.Delete"));
        toolbar.add(b);

        west.add(toolbar, BorderLayout.NORTH);
        // thumbnails and pageEditor are built in loadDocument; this constructor wraps them and
        // then calls applyPageGeometry, which uses pageEditor, so both must already exist here.
        west.add(new JScrollPane(thumbnails ), BorderLayout.CENTER);
        ToolBarUtil.decorate(west);
        // A divider at 200 pixels gives the thumbnail column its starting width.
        splitPane.setDividerLocation(200);
        splitPane.setLeftComponent(west);

        editorScroll = new JScrollPane(pageEditor);
        // Scrolls 20 pixels per arrow click or wheel notch.
        editorScroll.getVerticalScrollBar().setUnitIncrement(20);
        editorScroll.setBorder(BorderFactory.createEmptyBorder());
        // The view's zoom and layer buttons head the page editor.
        editorScroll.setColumnHeaderView(toolBar);
        splitPane.setRightComponent(editorScroll);

        // The initial geometry comes from the document's layout.
        PageSize layout = document.getLayout();
        applyPageGeometry(layout.width, layout.height);
    }

    public void snapPages() {
    }

    public void repaint() {
        pageEditor.repaint();
    }

    /**
     * Sets the zoom factor and updates the zoom controls.
     */
    public void setZoom(double z) {
        // A zero or negative zoom falls back to 25 percent. The model and editor refresh only when
        // the scale actually changes, but the slider and field are always resynced; e.g. z = 1.5
        // shows 150 in both.
        if (z <= 0.0)
            z = 0.25;
        if (z != document.scale) {
            document.scale = z;
            app.setScale(z);
            pageEditor.refreshAll();
        }
        zoomSlider.setValue((int) (100 * z));
        zoomField.setText(String.valueOf((int) (100 * z)));
    }

    public void loadDocument(DocumentContext document) {
        this.document = document;
        // A newly loaded document takes the application's current scale rather than any stored
        // one.
        this.document.scale = app.getScale();
        // pageStyle is rebuilt for the new layout; placePage and onNotify read their page size
        // from it.
        pageStyle = new PageRenderer(app, document.getLayout());
        // Both layers start hidden, fixed in size and position, with their buttons cleared; the
        // back layer is a ToggleButtonView, so clicking it clicks the back button.
        this.document.backLayer.name = "back";
        backPage = new ToggleButtonView(this, app, this.document.backLayer);
        backPage.resizable = false;
        backPage.movable = false;
        backPage.setVisible(false);
        backButton.setSelected(false);

        this.document.frontLayer.name = "front";
        frontPage = new MarginFrame(app, this.document.frontLayer);
        frontPage.resizable = false;
        frontPage.movable = false;
        frontPage.setVisible(false);
        // Creates attachmentPage, whose element saveDocument stores as bodyLayer.
        createAttachmentPage();
        frontButton.setSelected(false);

        // Created once; later loads reuse the same editor and thumbnail list and only rebuild them
        // for the new document.
        if (pageEditor == null) {
            pageEditor = new PageEditor(this);
            thumbnails = new PageThumbnails(this, pageEditor);
        }
        pageEditor.rebuildLayout();
        thumbnails.setDocument(document);
        // Shows the first page after each load.
        thumbnails.selectPage(0);
    }

    public void setPageSettings(PageSize layout) {
    	super.setPageSettings(layout);
        // The model is updated first so that the thumbnails and placePage read the new layout.
        document.applyLayout(layout);
        thumbnails.refresh();
        placePage(backPage);
        placePage(frontPage);
        applyPageGeometry(layout.width, layout.height);
    }
    /**
     * Collects the document from the thumbnails and the page layers.
     */
    public DocumentContext saveDocument() {
        // The thumbnails supply the document with its pages; the three layers are then replaced by
        // the elements of the layer views, so edits in those views win over whatever writeBack
        // returned.
        DocumentContext document = thumbnails.writeBack();
        document.backLayer = (DocElement) backPage.toElement();
        document.frontLayer = (DocElement) frontPage.toElement();
        document.bodyLayer = (DocElement) attachmentPage.toElement();
        return document;
    }

    /**
     * Places a page layer at the page origin, enlarged by the handle size.
     */
    protected void placePage(Widget page) {
        // The layer element covers the whole page in model units, while the widget sits at offset
        // 28 less the handle size and grows by that size on each side; e.g. pad 4 puts it at (24,
        // 24), 8 pixels wider and taller than the rendered page.
        int pad = app.getPixelSize();
        PageSize layout = document.getLayout();
        page.element.setBounds(0, 0, layout.width, layout.height);
        page.setBounds(28 - pad, 28 - pad,
                pageStyle.getPageWidth() + pad * 2,
                pageStyle.getPageHeight() + pad * 2);
    }

    protected void applyPageGeometry(int pageWidth, int pageHeight) {
    	super.applyPageGeometry(pageWidth, pageHeight);
        // After the base class applies the size, the editor bounds change, so the scroll pane is
        // laid out again to update its scroll bars.
        pageEditor.updateEditorBounds();
        editorScroll.doLayout();
        editorScroll.repaint();
    }

    // MenuActionHandler ----------------------------------------------------------

    /**
     * Add elements
     */
    public void handle(int command, String param, Icon icon) {
        // The application creates the widget from the command code. The listed codes only get
        // defaults; 16 asks for an image and sizes the widget to it; 18 asks for a file with a
        // known image extension and records its format; any other code is inserted as created. A
        // cancelled chooser still inserts the widget, just without a source.
        Widget node = app.createWidget(command);

        switch (command) {
        case 5:
        case 17:
        case 22:
        case 6:
        case 8:
        case 4:
        	node.applyDefaults();
        	break;
        case 16:
           	String filename = app.chooseImage();
           	if (filename != null) {
               	node.setAttribute("src", filename);
               	// scale content
               	node.element.sizeMode = "autosize";
               	node.element.layout();
               	node.setSize(
                           app.toPixels((double) node.element.width) + app.getPixelSize() * 2,
                           app.toPixels((double) node.element.height) + app.getPixelSize() * 2);

               	node.element.sizeMode = "normal";
           	}
            break;
        case 18:
        	String filter = PathProvider.chooseFile(app, ImageLoader.getKnownExtensions(), "");
        	if (filter != null) {
            	node.setAttribute("src", filter);
            	node.setAttribute("format", DocExporter2.formatOf(filter));
        	}
        	break;
        }

        thumbnails.insertPage(node.element);
    }

    public void onNotify(int dragAction, int isoid, int pageNumber, boolean ctrlMove) {
        // Acts only while the back or front layer has focus; the back layer wins if both do.
        if (backPage.hasFocus() || frontPage.hasFocus()) {
            Widget node;
            if (backPage.hasFocus()) {
                node = backPage;
            } else {
                node = frontPage;
            }
            PageCursor pc = new PageCursor(node);
            // With ctrl held, the drag frame is laid over the layer, shrunk by the handle size on
            // every side, and the cursor drives it in inset mode; otherwise the cursor drives the
            // layer widget directly.
            if (ctrlMove) {
                Rectangle r = node.getBounds();
                r.width -= app.getPixelSize() * 2;
                r.height -= app.getPixelSize() * 2;
                r.x += app.getPixelSize();
                r.y += app.getPixelSize();
                dragFrame.setBounds(r);
                pc = new PageCursor(dragFrame);
                dragFrame.setMode(DragFrame.MODE_INSET);
            } else {
                dragFrame.setMode(DragFrame.MODE_PLAIN);
            }
            updateCursor(pc, dragAction, isoid, pageNumber);
            // The rendered page size follows the layer element's new size, and the layer is pinned
            // back to the page origin, so a drag resizes it but never moves it.
            pageStyle.pageSize.width = node.element.width;
            pageStyle.pageSize.height = node.element.height;
            node.setLocation(28 - app.getPixelSize(),
                    28 - app.getPixelSize());

            editorScroll.repaint();
        }
    }
    /**
     * The element editor is only visible while neither the back nor the
     * front page is selected.
     */
    @Override
    protected void toggleFrontPage() {
    	// Reads both button states before the base class toggles, hiding the element editor
    	// whenever either layer is selected.
    	pageEditor.elementEditor.setVisible(!backButton.isSelected() && !frontButton.isSelected());
    	super.toggleFrontPage();
    }
    @Override
    protected void toggleBackPage() {
    	pageEditor.elementEditor.setVisible(!backButton.isSelected() && !frontButton.isSelected());
    	super.toggleBackPage();
	}

    public void addOverlayPage(Widget page) {
    	// Posted to the event queue rather than added here: the widget takes the selection when the
    	// event reaches it.
    	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WidgetEvent(page));
    }
}
