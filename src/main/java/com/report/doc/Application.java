package com.report.doc;

import com.hg.swing.Dialogs;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.StreamUtil;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The designer's main panel: the file tool bar, the view of the current document (a DocumentView,
 * or an Editor for page documents), the place of the property panel and the status bar. It also
 * holds the zoom and the selection that the views and widgets share.
 */
public class Application extends JPanel implements PageScale {
    /** The frame that shows this designer; null when it is embedded in a dialog. */
    public JFrame frame;
    public String author = System.getProperty("user.name", "");
    public final StatusBar statusBar = new StatusBar();
    public final NativeChooser pathChooser = new NativeChooser();
    /** The data source of the current document (its sourceSql). */
    public final JTextComponent sqlEditor = new JTextArea(3, 0);
    /** The style brush: its button copies a style to the next selection. */
    public final StyleBrushTool toolbar = new StyleBrushTool(this);
    private final javax.swing.undo.UndoManager textUndo = new javax.swing.undo.UndoManager();
    /** Where the property panel goes, beside the view. */
    public final JPanel propertyPane = new JPanel(new BorderLayout());
    /** The properties of the selection, or of the document when nothing is selected. */
    public final FilterFactory propertyPanel = new FilterFactory(this);
    /** The field tree: the document's parameters, dragged into the page as fields. */
    public final DocTree fieldTree = new DocTree(this);
    /** Imports built-in parameters, or makes them from the document's placeholders and inputs. */
    public final InnerParamMenu paramMenu = new InnerParamMenu(this);
    /** The XML data of the document as a tree, dragged into the page as data expressions. */
    public final EditorView dataView = new EditorView(this);

    /** Opens the image filters (FilterMenu) for the selected element. */
    public final JButton filterButton = new JButton(Resource.getIcon("filter"));
    private final ToolBar fileBar = new ToolBar();
    /** Alignment, indents, heading and the other paragraph formats of the paragraph at the caret. */
    public final ParagraphToolBar paragraphBar = new ParagraphToolBar(this);
    private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    private DocumentView view;
    private SheetHost selection;
    private Object target;
    private EditPopupMenu popupMenu;
    private ImageLibraryPanel imageLibrary;
    private String title = "";
    private String filePath = "";
    private double scale = 1.0;
    private boolean editable = true;

    public Application() {
        super(new BorderLayout());
        split.setResizeWeight(1.0);
        split.setRightComponent(propertyPane);
        propertyPane.add(propertyPanel.mainPanel, BorderLayout.CENTER);
        javax.swing.JTabbedPane sidePanels = new javax.swing.JTabbedPane();
        javax.swing.JToolBar paramBar = new javax.swing.JToolBar();
        JButton addParam = new JButton(Resource.getIcon("add"));
        addParam.setToolTipText(Messages.get("doc.Param"));
        addParam.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editParam(null);
            }
        });
        paramBar.add(addParam);
        paramMenu.changeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fieldTree.setDocument(view.getDocument());
            }
        };
        paramBar.add(paramMenu);
        fieldTree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                Object node = fieldTree.getLastSelectedPathComponent();
                if (e.getClickCount() == 2 && node instanceof javax.swing.tree.DefaultMutableTreeNode
                        && ((javax.swing.tree.DefaultMutableTreeNode) node).getUserObject() instanceof TreeItem)
                    editParam((TreeItem) ((javax.swing.tree.DefaultMutableTreeNode) node).getUserObject());
            }
        });
        JPanel params = new JPanel(new BorderLayout());
        params.add(paramBar, BorderLayout.NORTH);
        params.add(new javax.swing.JScrollPane(fieldTree), BorderLayout.CENTER);
        sidePanels.addTab(Messages.get("doc.Param"), params);
        sidePanels.addTab(Messages.get("doc.Data"), dataView);
        sidePanels.addTab(Messages.get("doc.ImageLibrary"), imageLibrary = new ImageLibraryPanel(this, ImageLibraryPanel.defaultName));
        sidePanels.addTab(Messages.get("doc.CompLib"), new CompLibraryPanel(this, CompLibraryPanel.defaultPath));
        sidePanels.addTab(Messages.get("doc.ShapeLibrary"), new ShapePreview(this, ShapePreview.DEFAULT_FILE_NAME));
        sidePanels.addTab(Messages.get("doc.StyleLib"), new StyleLibPanel(this, StyleLibPanel.styleFile));
        sidePanels.setPreferredSize(new java.awt.Dimension(240, 320));
        propertyPane.add(sidePanels, BorderLayout.NORTH);
        JPanel bars = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
        bars.add(fileBar);
        bars.add(((EditPopupMenu) getPopupMenu()).createToolBar());
        // the element menu's keys work wherever the focus is in the designer
        for (java.awt.Component c : getPopupMenu().getComponents())
            if (c instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) c).getAccelerator() != null) {
                Action action = ((javax.swing.JMenuItem) c).getAction();
                getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(((javax.swing.JMenuItem) c).getAccelerator(), action);
                getActionMap().put(action, action);
            }
        filterButton.setToolTipText(Messages.get("doc.Filter"));
        filterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new FilterMenu(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        selection.setBoxStyle(":filter", ((javax.swing.JMenuItem) e.getSource()).getName());
                    }
                }).show(filterButton, 0, filterButton.getHeight());
            }
        });
        bars.add(filterButton);
        JPanel top = new JPanel(new BorderLayout());
        top.add(bars, BorderLayout.NORTH);
        // a row of its own: it is too wide to follow the other bars
        top.add(paragraphBar, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
        addCommand("new", "swing.New", KeyEvent.VK_N, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (confirmSave())
                    openFile(title, "");
            }
        });
        addCommand("open", "swing.Open", KeyEvent.VK_O, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                open();
            }
        });
        final JButton recent = new JButton(Resource.getIcon("recent"));
        recent.setToolTipText(Messages.get("swing.Recent"));
        recent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showRecentFiles(recent);
            }
        });
        fileBar.add(recent);
        addCommand("save", "swing.Save", KeyEvent.VK_S, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        addCommand("saveas", "swing.SaveAs", 0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveAs();
            }
        });
        addCommand("print", "swing.Print", KeyEvent.VK_P, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                print("");
            }
        });
        addCommand("mail", "doc.SendMail", 0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new SendMailDialog(Application.this).loadSettings();
            }
        });
        addCommand("browser", "doc.Browser", 0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DocBrowser.openWindow();
            }
        });
        addCommand("close", "swing.Close", KeyEvent.VK_W, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (frame != null && confirmClose())
                    frame.setVisible(false);
            }
        });
    }

    /** A tool bar button, and a Ctrl key for it when key is not 0. */
    private void addCommand(String name, String labelKey, int key, final ActionListener listener) {
        Action action = new AbstractAction(null, Resource.getIcon(name)) {
            public void actionPerformed(ActionEvent e) {
                listener.actionPerformed(e);
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, Messages.get(labelKey));
        fileBar.add(action);
        if (key != 0) {
            getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                    KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK), name);
            getActionMap().put(name, action);
        }
    }

    // Documents ---------------------------------------------------------------------------

    /** Opens a file or URL, or a new document when uri is empty. */
    public void openFile(String title, String uri) {
        this.title = title == null ? "" : title;
        try {
            DocumentContext doc = uri == null || uri.length() == 0 ? new DocumentContext() : ImageLoader.openDoc(uri);
            filePath = uri == null ? "" : uri;
            if (filePath.length() > 0)
                AppSettings.addRecentFile(filePath);
            setDocument(doc);
        } catch (Exception e) {
            // a start keeps a window to work in: a new document, as without a file
            if (view == null)
                setDocument(new DocumentContext());
            Dialogs.showError(this, e);
        }
    }

    /** Shows a document in the view that its kind asks for. */
    public void setDocument(DocumentContext doc) {
        switchEditor(DocumentContext.TYPE_PAGE.equals(doc.getView()) ? new Editor(this, doc) : new DocumentView(this, doc));
        sqlEditor.setText(doc.sourceSql == null ? "" : doc.sourceSql);
        fieldTree.setDocument(doc);
        dataView.setDocument(doc);
        showProperties(null);
    }

    /** Replaces the current view. */
    public void switchEditor(DocumentView newView) {
        if (view != null)
            view.refreshController();
        view = newView;
        selection = newView;
        view.controller.start();
        view.setEnabled(editable);
        int divider = split.getDividerLocation();
        Group table = tableOf(view.getDocument());
        sheetView = table == null ? null : new SheetView(this, view, table);
        split.setLeftComponent(sheetView != null ? sheetView : view.getViewComponent());
        if (divider > 0)
            split.setDividerLocation(divider);
        revalidate();
        updateTitle();
        updateViews();
    }

    public DocumentView getEditor() {
        return view;
    }

    /** The current document, with the view's edits written into it. */
    public DocumentContext getDocument() {
        if (sheetView != null)
            sheetView.table.commitToTable();
        return view == null ? null : view.saveDocument();
    }

    public String getDataFile() {
        return filePath;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        if (view != null)
            view.setEnabled(editable);
    }

    public void setModified() {
        if (view != null)
            view.controller.start();
        if (view != null && !view.modified) {
            view.modified = true;
            updateTitle();
        }
    }

    public boolean isModified() {
        return view != null && view.modified;
    }

    private void updateTitle() {
        if (frame != null)
            frame.setTitle(title + (filePath.length() > 0 ? " - " + filePath : "") + (isModified() ? " *" : ""));
    }

    public void setActive(boolean active) {
        if (active && view != null)
            view.requestFocusInWindow();
    }

    private boolean confirmSave() {
        if (!isModified())
            return true;
        int r = JOptionPane.showConfirmDialog(this, Messages.get("doc.SaveChanges"), title,
                JOptionPane.YES_NO_CANCEL_OPTION);
        return r == JOptionPane.NO_OPTION || (r == JOptionPane.YES_OPTION && save());
    }

    /** Offers to save changes; true when the designer may close. */
    public boolean confirmClose() {
        if (!confirmSave())
            return false;
        if (view != null)
            view.refreshController();
        AppSettings.save();
        return true;
    }

    public void open() {
        JFileChooser chooser = PathProvider.createFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && confirmSave())
            openFile(title, chooser.getSelectedFile().getPath());
    }

    private void showRecentFiles(JComponent button) {
        final JPopupMenu pop = new JPopupMenu();
        PathProvider.addMenuItems(AppSettings.recentFiles, pop, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String path = ((JComponent) e.getSource()).getToolTipText();
                if (confirmSave())
                    openFile(title, path);
            }
        }, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AppSettings.recentFiles.remove(Integer.parseInt(((JComponent) e.getSource()).getName()));
                pop.setVisible(false);
            }
        });
        pop.show(button, 0, button.getHeight());
    }

    /**
     * Saves to the current .xdoc file, or asks for a file: also for a document opened from the
     * repository ("./" while connected), which saveDoc cannot write back. False when nothing was saved.
     */
    public boolean save() {
        boolean fromRepository = filePath.startsWith(ImageLoader.localPrefix) && ImageLoader.archiveSource != null
                && ImageLoader.archiveSource.isConnected();
        if (filePath.toLowerCase().endsWith(".xdoc") && !fromRepository)
            return saveAs(filePath);
        return saveAs();
    }

    public boolean saveAs() {
        JFileChooser chooser = PathProvider.createFileChooser();
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return false;
        String path = chooser.getSelectedFile().getPath();
        if (path.indexOf('.', path.lastIndexOf(File.separatorChar) + 1) < 0)
            path += ".xdoc";
        return saveAs(path);
    }

    /**
     * Writes the document in the format of the file's extension. Saving as .xdoc makes that file
     * the current one; other formats are exports.
     */
    public boolean saveAs(String path) {
        try {
            ImageLoader.saveDoc(getDocument(), path);
        } catch (Exception e) {
            Dialogs.showError(this, e);
            return false;
        }
        if (path.toLowerCase().endsWith(".xdoc")) {
            filePath = path;
            view.modified = false;
            AppSettings.addRecentFile(path);
            updateTitle();
        }
        return true;
    }

    /**
     * Prints the document through a PrinterJob: with an empty path to a printer chosen in the print
     * dialog, else as PostScript into the file at path.
     */
    public void print(String path) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new PageRenderer(getDocument()));
        OutputStream out = null;
        try {
            if (path.length() > 0) {
                StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                        DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript");
                out = new FileOutputStream(path);
                job.setPrintService(factories[0].getPrintService(out));
                job.print();
            } else if (job.printDialog()) {
                job.print();
            }
        } catch (Exception e) {
            Dialogs.showError(this, e);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                }
        }
    }

    // Selection -------------------------------------------------------------------------------

    public SheetHost getSelection() {
        return selection;
    }

    /** Makes a surface the selected one and shows its properties. */
    public void setSelected(SheetHost host) {
        SheetHost old = selection;
        selection = host;
        if (old != null && old != host)
            old.repaint();
        if (host != null)
            host.repaint();
        showProperties(host instanceof Widget ? host : null);
    }

    public void clearSelection() {
        setSelected(null);
    }

    /** Shows the properties of an element, a paragraph or a widget in the property panel. */
    public void showProperties(Object target) {
        this.target = target;
        if (view != null)
            propertyPanel.setTarget(target);
    }

    /** The element, paragraph or widget whose properties are shown. */
    public Object getTarget() {
        return target;
    }

    /** Shows the paragraph that the caret entered in the paragraph tool bar. */
    public void select(Object entry) {
        if (entry instanceof PageRow)
            paragraphBar.restoreState((PageRow) entry);
    }

    // Views -------------------------------------------------------------------------------

    /** Lays the current view out again. */
    public void refresh() {
        if (view != null) {
            // widgets return to continuous coordinates first, as setZoom has them before refreshAll
            view.snapPages();
            view.refreshAll();
        }
    }

    /** Brings the status bar and panels up to date with the view. */
    public void updateViews() {
        if (view instanceof Editor)
            setPageRange(((Editor) view).thumbnails.getSelectedIndex() + 1, ((Editor) view).thumbnails.pages.size());
        else if (view != null)
            setPageRange(1, view.getPageCount());
        repaint();
    }

    public void setPageRange(int first, int count) {
        statusBar.setPage(first, count);
    }

    // Geometry ----------------------------------------------------------------------------

    /** The zoom: pixels per model unit. */
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int toPixels(double units) {
        return (int) Math.round(units * scale);
    }

    public int toUnits(int pixels) {
        return (int) Math.round(pixels / scale);
    }

    /** The width of the frame around a widget, in pixels, where its handles are. */
    public int getPixelSize() {
        return 4;
    }

    /** The snap grid in pixels, 0 for none: while "Snap to grid" (alignGrid, a yes or no) is on, the shape editor's step of 10. */
    public int getGridSize() {
        return AppSettings.getBoolean("alignGrid", false) ? 10 : 0;
    }

    /** The unit that lengths are shown in: 2 cm, 3 inch, otherwise pixels. */
    public int getUnitType() {
        return AppSettings.getInt("unit", 0);
    }

    /** The size of a character cell of the default font at the zoom. */
    public java.awt.Dimension getCharSize() {
        java.awt.FontMetrics fm = getFontMetrics(new java.awt.Font(com.hg.doc.XFont.defaultFontName,
                java.awt.Font.PLAIN, Math.max(1, toPixels(com.hg.doc.XFont.defaultFontSize))));
        return new java.awt.Dimension(fm.charWidth('M'), fm.getHeight());
    }

    /** The widget of the current view whose element has that name, or null. */
    public Widget findWidget(String name) {
        return view == null ? null : findWidget(view.widgets, name);
    }

    private static Widget findWidget(java.util.List widgets, String name) {
        for (int i = 0; i < widgets.size(); i++) {
            Widget w = (Widget) widgets.get(i);
            Widget found = name.equals(w.getName()) ? w : findWidget(w.widgets, name);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The font families that documents can use. */
    public String[] getFontNames() {
        return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    public boolean isHighQuality() {
        return true;
    }

    public boolean isDebug() {
        return false;
    }

    // Commands ----------------------------------------------------------------------------

    /** Ends a pending edit of a text field, so the model holds it before a dialog opens. */
    public void commitEdits() {
        java.awt.Component c = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (c instanceof javax.swing.JFormattedTextField)
            try {
                ((javax.swing.JFormattedTextField) c).commitEdit();
            } catch (java.text.ParseException e) {
            }
    }

    /** Whether to use the platform's file dialog: where asked for, on a Mac. */
    public boolean useNative(boolean preferred) {
        return preferred && System.getProperty("os.name", "").startsWith("Mac");
    }

    /** Asks for an image file; null when cancelled. */
    public String chooseImage() {
        return PathProvider.chooseFile(this, new String[] {"$img"}, "");
    }

    /** The image library side panel, where images are chosen from. */
    public ImageLibraryPanel getImageLibrary() {
        return imageLibrary;
    }

    /** The undo steps of text typed in fields. */
    public javax.swing.undo.UndoManager getTextUndo() {
        return textUndo;
    }

    /** The element menu: cut, copy, paste and the other editing commands. */
    public JPopupMenu getPopupMenu() {
        if (popupMenu == null)
            popupMenu = new EditPopupMenu(this);
        return popupMenu;
    }

    /** Opens a document in the designer, in the format given or the one its name implies. */
    public DocumentContext openDocument(String path, String format) {
        try {
            DocumentContext doc = ImageLoader.openDocument(path, format);
            filePath = path;
            setDocument(doc);
            return doc;
        } catch (Exception e) {
            Dialogs.showError(this, e);
            return null;
        }
    }

    /** The view shown: the sheet view of a table document, else the document's view. */
    public java.awt.Component getActiveView() {
        return sheetView != null ? sheetView : (java.awt.Component) view;
    }

    /** The sheet view of the current table document; null for other documents. */
    private SheetView sheetView;

    /**
     * The table of a document whose view is a table (a sheet): its floating table, or the table
     * of its first paragraph.
     */
    private static Group tableOf(DocumentContext doc) {
        if (!DocumentContext.TYPE_TABLE.equals(doc.getView()))
            return null;
        for (int i = 0; i < doc.secondaryLayers.size(); i++)
            if (doc.secondaryLayers.get(i) instanceof Group)
                return (Group) doc.secondaryLayers.get(i);
        if (doc.primaryLayers.size() > 0 && doc.primaryLayers.get(0) instanceof DocParagraph) {
            DocParagraph p = (DocParagraph) doc.primaryLayers.get(0);
            if (p.children.size() > 0 && p.children.get(0) instanceof Group)
                return (Group) p.children.get(0);
        }
        return null;
    }

    /** The designer always designs: mode 0. */
    public int getMode() {
        return 0;
    }

    /** Whether widgets show their size while they are dragged. */
    public boolean showDimensions() {
        return AppSettings.getBoolean("showDimensions", true);
    }

    /** A target is done: the style brush, while it is on, paints its style on the selection. */
    public void finish() {
        toolbar.applyStyle();
    }

    /** Shows a widget's changed element; modified marks the document changed. */
    public void updateWidget(Widget widget, boolean modified) {
        widget.repaint();
        if (modified)
            setModified();
    }

    /** Whether embedded documents open in the system's viewer rather than in the designer. */
    public boolean usesExternalViewer() {
        return AppSettings.getBoolean("externalViewer", false);
    }

    /** A distortion picked in its dialog, "" for none; null when cancelled. */
    public String pickValue(SelectionHandler field) {
        DistortDialog dialog = new DistortDialog(this);
        dialog.setLocationRelativeTo(field);
        return dialog.showDialog();
    }

    /** A rectangle layout ("flex:...") edited in its dialog; null when cancelled. */
    public String resolveLink(String spec) {
        return new FlexDialog(this).edit(spec);
    }

    /** A value typed in an input dialog that starts from the field's value; null when cancelled. */
    public String inputValue(ValueInputAction field) {
        return Dialogs.prompt(field, Messages.get("doc.a.Value"), field.getValue());
    }

    /** Asks for a shape file; null when cancelled. */
    public String chooseShape(String path) {
        return PathProvider.chooseFile(this, new String[] {"svg"}, PathProvider.getAppDir() + "/shape");
    }

    /** Asks for a text and selects its next occurrence in the view. */
    public void find() {
        String text = Dialogs.prompt(this, Messages.get("swing.Search"), "");
        if (text != null && view != null && !view.find(text))
            statusBar.showMessage(Messages.get("swing.NotFound", text));
    }

    /** Edits a document parameter in its dialog; with null, adds new ones until one is not continued. */
    public void editParam(TreeItem param) {
        FormFieldDialog dialog = new FormFieldDialog(this);
        dialog.setLocationRelativeTo(this);
        if (param != null) {
            dialog.field = param;
            dialog.loadField();
            if (dialog.confirmed)
                setModified();
        } else {
            do {
                dialog.prepareNew();
                if (dialog.confirmed) {
                    view.getDocument().paramDefaults.add(dialog.field);
                    setModified();
                }
            } while (dialog.continued);
        }
        view.getDocument().reloadValues();
        fieldTree.setDocument(view.getDocument());
    }

    /** Edits the attributes of the selection (box, paragraph and text) in a dialog. */
    public void editAttributes() {
        AttributeDialog dialog = new AttributeDialog(this);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /** Edits the attributes of the document's body. */
    public void showAttachmentDialog() {
        setSelected(view);
        editAttributes();
    }

    /**
     * A new widget of a component type code (ComponentMenu's codes) for the current document; a
     * table has four rows and four columns, in the sizes that a table's rows and columns get.
     */
    public Widget createWidget(int type) {
        if (type != 15)
            return Widget.create(this, DocTransfer.createElement(this, type, "", null));
        Group table = new Group(view.getDocument());
        table.setSpan(4, 4);
        return Widget.create(this, table);
    }

    /** The text of a file or URL; null when it cannot be read. */
    public String readSource(String source) {
        try {
            return StreamUtil.readAll(new InputStreamReader(ImageLoader.openStream(source), "utf-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Edits the document behind an element (a web element's template, an embedded document) in a
     * designer of its own, in a modal dialog; the edits are written into doc when it closes.
     */
    public void attachSource(DocumentContext doc, DocElement source) {
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), doc.sourceName,
                java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        Application designer = new Application();
        designer.setDocument(doc);
        dialog.getContentPane().add(designer);
        dialog.setSize(800, 600);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        designer.getDocument();
        designer.getEditor().refreshController();
        dialog.dispose();
    }

    /** The status bar: a message and the page indicator. */
    public static class StatusBar extends JPanel {
        private final JLabel message = new JLabel(" ");
        private final JLabel page = new JLabel();

        StatusBar() {
            super(new BorderLayout());
            add(message, BorderLayout.CENTER);
            add(page, BorderLayout.EAST);
        }

        public void showMessage(String text) {
            message.setText(text);
        }

        void setPage(int first, int count) {
            page.setText(first + "/" + count + " ");
        }

        public String getPageText() {
            return page.getText().trim();
        }
    }

    /** The platform's file dialog. */
    public class NativeChooser {
        /** Asks for a file of one of the extensions, starting in dir; null when cancelled. */
        public String chooseFile(final String[] extensions, String dir) {
            Frame owner = frame != null ? frame : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, Application.this);
            FileDialog fd = new FileDialog(owner);
            fd.setDirectory(dir);
            fd.setFilenameFilter(new FilenameFilter() {
                public boolean accept(File d, String name) {
                    for (int i = 0; i < extensions.length; i++)
                        if (name.toLowerCase().endsWith("." + extensions[i]))
                            return true;
                    return false;
                }
            });
            fd.setVisible(true);
            return fd.getFile() == null ? null : new File(fd.getDirectory(), fd.getFile()).getPath();
        }
    }
}
