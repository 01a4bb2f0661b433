/*
 * A Swing panel that keeps a library of reusable document elements in .xdoc files, lets the user
 * switch between several library files in a combo box, and shows the items as thumbnails in a
 * list. The constructor fills the combo from newline-separated paths. reloadDocument then opens
 * the selected file, rebuildItems flattens its layers into the shared items list, and refreshList
 * turns items into index-valued list entries. Add, replace, delete and background loading change
 * items and then call saveDocument, which writes one paragraph per item back to the file. toText
 * writes the combo state in the same format the constructor reads.
 */
package com.report.doc;

import com.hg.swing.BackgroundTask;
import com.hg.swing.Dialogs;
import com.hg.swing.ComboBox;
import com.hg.swing.BaseAction;
import com.hg.swing.ValueItem;
import com.hg.swing.ListPopupMenu;
import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.util.DataUri;
import com.hg.util.DateUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * The panel registers itself as mouse listener on the list, so a double left click inserts the
 * selected item into the current sheet.
 */
public class BaseLibraryPanel extends JPanel implements Applyable, MouseListener {
	protected Application editor;
	protected ShapeList list;
	private ComboBox fileCombo;
	private JButton closeButton;
	public JToolBar pathBar;
	protected JToolBar closeBar;
	private DocTransferHandler transferHandler;
	public JButton replaceButton;
	protected ListPopupMenu popupMenu;
	/**
	 * Thumbnail size in pixels; setScale changes only the width, so the height stays 48.
	 */
	public int thumbWidth = 48;
	public int thumbHeight = 48;
	protected DocumentContext document;
	/**
	 * Items shown in the list, in display order; each list entry stores its index here as a
	 * string, so refreshList must run after every change to keep entries and items aligned.
	 */
	protected List items = new ArrayList();
	public JToolBar mainToolBar;

	/**
	 * filePath is either one path, or several paths each followed by a newline plus a final line
	 * with the selected index, e.g. "a.xdoc\nb.xdoc\n1" gives two entries with b.xdoc selected;
	 * inline-data paths are labelled "..." instead of a name.
	 */
	public BaseLibraryPanel(Application editor, String filePath) {
		this.editor = editor;
		fileCombo = new ComboBox();
		String[] pathList = filePath.split("\n");
		if(pathList.length > 1) {
			for(int i = 0; i < pathList.length - 1; i++) {
				fileCombo.addItem(new ValueItem(pathList[i], 
						ImageLoader.isInlineData(pathList[i]) ? "..." : PathProvider.stripXdocExt(pathList[i])));
			}
			// the last line holds the index of the selected path
			int index = NumberUtil.parseInt((Object) pathList[pathList.length - 1], 0);
			// An index past the last entry leaves the combo's default selection in place.
			if(index < fileCombo.getItemCount()) {
				fileCombo.setSelectedIndex(index);
			}
		}
		else {
			fileCombo.addItem(new ValueItem(pathList[0],
					ImageLoader.isInlineData(pathList[0]) ? "..." : PathProvider.stripXdocExt(pathList[0])));
		}
		// The list must exist before reloadDocument fills it, and the listener is attached only
		// after the entries are added, so filling the combo triggers no extra reloads.
		buildUi();
		fileCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reloadDocument();
			}
		});
		reloadDocument();
		// Files from the application's library directory are offered only when the panel starts
		// with exactly the default path.
		if(filePath.equals(getDefaultPath())) {
			loadLibFiles();
		}
	}

	private void loadLibFiles() {
		// Each regular file in the directory becomes an extra combo entry without being selected;
		// subdirectories are skipped and a missing directory adds nothing.
		File libDir = new File(DataUri.normalizePath(PathProvider.getAppDir()) + getLibDir());
		if (libDir.exists()) {
			File[] files = libDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					fileCombo.addItem(new ValueItem(files[i].getPath(), PathProvider.stripXdocExt(files[i].getPath())));
				}
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			// Only a left double click acts; the remaining listener methods do nothing.
			if (e.getClickCount() == 2) {
				insertSelectedIntoPage();
			}
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Requires a selected combo entry, since the selected item is cast and its value read
	 * directly.
	 */
	public String getSelectedPath() {
		return ((ValueItem) fileCombo.getSelectedItem()).value;
	}

	protected void buildUi() {
		mainToolBar = new ToolBar();
		mainToolBar.setRollover(true);
		mainToolBar.setFloatable(false);
		mainToolBar.add(new BaseAction(Messages.get("swing.Add"), Resource.getIcon("add"), this) {
			public void actionPerformed(ActionEvent e) {
				try {
					addFromSelection();
				} catch (HgException ex) {
					Dialogs.showError(ex);
				}
			}
		});
		// Kept in a final variable so the same action can also be bound to the Delete key below;
		// it always asks for confirmation.
		final BaseAction deleteAction = new BaseAction(Messages.get("swing.Delete"), Resource.getIcon("delete"),
				this) {
			public void actionPerformed(ActionEvent e) {
				removeSelected(false);
			}
		};
		mainToolBar.add(deleteAction);
		replaceButton = new JButton(Resource.getIcon("uplib"));
		replaceButton.setToolTipText(Messages.get("doc.Replace"));
		replaceButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					replaceSelected();
				} catch (HgException ex) {
					Dialogs.showError(ex);
				}
			}
		});
		mainToolBar.add(replaceButton);
		ToolBarUtil.addSpacer(mainToolBar);
		// Imports the chosen file into list position 0 through the transfer handler, starting the
		// chooser at the selected library path.
		mainToolBar.add(new BaseAction(Messages.get("doc.Import"), Resource.getIcon("imp"), this) {
			public void actionPerformed(ActionEvent e) {
				String file = PathProvider.chooseFile(editor, ImageLoader.getKnownExtensions(), getSelectedPath());
				if (file != null) {
					insertFile(file);
				}
			}
		});
		setLayout(new BorderLayout());
		add(mainToolBar, "North");
		// Thumbnails come through a provider built on this panel; the transfer handler supports
		// dragging items out and is reused by insertFile.
		list = new ShapeList(new CachedImageProvider(this));
		list.addMouseListener(this);
		transferHandler = new DocTransferHandler(this);
		list.setTransferHandler(transferHandler);
		list.setDragEnabled(true);
		add(new JScrollPane(list), "Center");
		pathBar = new JToolBar(Messages.get("swing.ToolBar"));
		pathBar.setFloatable(false);
		pathBar.setLayout(new BorderLayout());
		pathBar.setRollover(true);
		JButton openButton = new JButton(Resource.getIcon("open"));
		openButton.setToolTipText(Messages.get("swing.Open"));
		// Selects the chosen file if it is already in the combo, otherwise inserts it after the
		// current entry; the selection change reloads the document through the combo listener.
		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String file = PathProvider.chooseFile(editor, ImageLoader.getKnownExtensions(), getSelectedPath());
				if (file != null) {
					selectOrAddPath(file);
				}
			}
		});

		pathBar.add(openButton, BorderLayout.WEST);
		pathBar.add(fileCombo, BorderLayout.CENTER);
		closeButton = new JButton(Resource.getIcon("close"));
		closeButton.setToolTipText(Messages.get("swing.Close"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeSelected();
			}
		});
		closeBar = new JToolBar();
		closeBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		closeBar.setRollover(true);
		closeBar.setFloatable(false);
		closeBar.add(closeButton);
		closeBar.setBorder(BorderFactory.createEmptyBorder());
		pathBar.add(closeBar, BorderLayout.EAST);
		add(pathBar, BorderLayout.SOUTH);
		// The Delete key runs the same action as the toolbar button, including the confirmation.
		list.getActionMap().put("delete", deleteAction);
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		popupMenu = new ListPopupMenu();
		// The label is the copy text followed by the library name and .xdoc, e.g. lib.xdoc with
		// the default name.
		JMenuItem shareMenuItem = new JMenuItem(
				Messages.get("swing.Copy") + getLibName() + ".xdoc",
				Resource.getIcon("copy&xdoc"));
		shareMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shareAsXdoc();
			}
		});
		popupMenu.addSeparator();
		popupMenu.add(shareMenuItem);
		list.addMouseListener(popupMenu);
	}

	protected void insertFile(String fileName) {
		try {
			// Any exception from the import is shown in a dialog instead of being thrown.
			transferHandler.importFile(fileName, 0);
		} catch (Exception ex) {
			Dialogs.showError(this, ex);
		}
	}

	public boolean isReadOnly() {
		return false;
	}

	protected void openSelected() {
		editor.openFile(getSelectedPath(), getSelectedPath());
	}

	/**
	 * Builds a new document with one paragraph per selected item, tagged with the library
	 * directory as runTip, and copies it with the library name as suffix; nothing happens with an
	 * empty selection.
	 */
	protected void shareAsXdoc() {
		int[] selection = getSelectedIndices(false);
		if (selection.length > 0) {
			DocumentContext doc = new DocumentContext();
			doc.attributes.put("title", Messages.get("doc.Share") + getLibName());
			doc.attributes.put("runTip", getLibDir());
			doc.attributes.put("author", editor.author);
			doc.attributes.put("createDate", DateUtil.getCurrentDateTime());
			for (int i = 0; i < selection.length; i++) {
				DocParagraph para = new DocParagraph(doc);
				para.children.add(getElement(selection[i]));
				doc.primaryLayers.add(para);
			}
			PathProvider.copyDocumentWithSuffix(doc, getLibName());
		}
	}

	/**
	 * Inserting after the current entry and then advancing the selection by one selects the new
	 * entry; with no selection (-1) it lands at index 0.
	 */
	protected void selectOrAddPath(String fileName) {
		for (int i = 0; i < fileCombo.getItemCount(); i++) {
			if (((ValueItem) fileCombo.getItemAt(i)).value.equals(fileName)) {
				fileCombo.setSelectedIndex(i);
				return;
			}
		}
		fileCombo.insertItemAt(new ValueItem(fileName, ImageLoader.isInlineData(fileName) ? "..." :
				PathProvider.stripXdocExt(fileName)), fileCombo.getSelectedIndex() + 1);
		fileCombo.setSelectedIndex(fileCombo.getSelectedIndex() + 1);
	}

	/**
	 * Closing the last entry re-adds the default path and the library directory files, so the
	 * combo is not left empty for getSelectedPath.
	 */
	protected void closeSelected() {
		if (fileCombo.getSelectedIndex() != -1) {
			fileCombo.removeItemAt(fileCombo.getSelectedIndex());
		}
		if (fileCombo.getItemCount() == 0) {
			selectOrAddPath(getDefaultPath());
			loadLibFiles();
		}
	}

	protected String getDefaultPath() {
		return "lib.xdoc";
	}

	/**
	 * The document is opened off the UI thread; onFinished appends its layers to the current
	 * document, so loading the same source twice duplicates its items, then rebuilds, refreshes
	 * and saves.
	 */
	protected void loadUrl(final String url) {
		new BackgroundTask(editor) {
			private DocumentContext doc;

			public void doInBackground() throws Exception {
				doc = ImageLoader.openDoc(url);
			}

			public void onFinished() {
				// Loaded layers are appended to the current document and are not replaced.
				document.primaryLayers.addAll(doc.primaryLayers);
				document.secondaryLayers.addAll(doc.secondaryLayers);
				rebuildItems();
				refreshList();
				saveDocument();
			}
		}.start();
	}

	/**
	 * Parses the selected item's text form into a widget for the sheet's document and places it at
	 * the insert point, shifted up and left by one pixel size.
	 */
	protected void insertSelectedIntoPage() {
		int index = getSelectedIndex(false);
		if (index >= 0) {
			SheetHost sheet = editor.getSelection();
			Widget w = Widget.create(editor, ImageLoader
					.parseShapeText(sheet.getDocument(), (String) getElementData(index)));
			Point point = sheet.getInsertPoint();
			w.setLocation(point.x - editor.getPixelSize(), point.y - editor.getPixelSize());
			sheet.addChild(w);
		}
	}

	protected void reloadDocument() {
		try {
			fileCombo.setToolTipText(
					ImageLoader.isInlineData(getSelectedPath()) ? "..." : getSelectedPath());
			document = ImageLoader.openDocument(getSelectedPath(), "");
			setScale(document.getStyles().getScale());
		} catch (Exception ex) {
			// If the file cannot be opened, the list shows an empty document rather than the
			// previous file's items. The scale is only applied on success. A missing file starts
			// an empty library; any other failure is shown.
			if (!(ex instanceof FileNotFoundException)) {
				Dialogs.showError(this, ex);
			}
			document = new DocumentContext();
		}
		rebuildItems();
		refreshList();
	}

	/**
	 * Example: scale 1.5 gives thumbWidth 72 and a cell of 84 by 80, since the height stays 48.
	 */
	protected void setScale(double scale) {
		thumbWidth = (int) (48 * scale);
		list.setCellSize(thumbWidth + 12, thumbHeight + 32);
	}

	/**
	 * Wraps a paragraph in a parentless, autosized element named __blank, so text or multi-child
	 * content can be listed and saved as a single item.
	 */
	private DocElement wrapInBlock(DocParagraph para) {
		DocElement dele = new DocElement(para.context);
		dele.name = "__blank";
		dele.children.add(para);
		dele.parent = null;
		dele.sizeMode = "autosize";
		dele.invalidate();
		return dele;
	}

	/**
	 * Secondary layers come first, then one item per primary paragraph: a lone DocElement child is
	 * used as is, a lone Block only if its text is non-empty, and several children are wrapped;
	 * empty paragraphs and other lone children are dropped.
	 */
	protected void rebuildItems() {
		items.clear();
		items.addAll(document.secondaryLayers);
		for (int i = 0; i < document.primaryLayers.size(); i++) {
			DocParagraph para = (DocParagraph) document.primaryLayers.get(i);
			if (para.children.size() == 1) {
				if (para.children.get(0) instanceof DocElement) {
					items.add(para.children.get(0));
				} else if (para.children.get(0) instanceof Block) {
					if (((Block) para.children.get(0)).text.length() > 0) {
						items.add(wrapInBlock(para));
					}
				}
			} else if (para.children.size() > 1) {
				items.add(wrapInBlock(para));
			}
		}
	}

	/**
	 * When alert is true, the user is warned if nothing is selected, but -1 is still returned.
	 */
	public int getSelectedIndex(boolean alert) {
		int index = list.getSelectedIndex();
		if (alert) {
			if (index < 0) {
				Dialogs.showWarning(this, Messages
						.get("swing.PleaseSelect", Messages.get("doc.Data")));
			}
		}
		return index;
	}

	public int[] getSelectedIndices(boolean alert) {
		int[] index = list.getSelectedIndices();
		if (alert) {
			if (index.length == 0) {
				Dialogs.showWarning(this, Messages
						.get("swing.PleaseSelect", Messages.get("doc.Data")));
			}
		}
		return index;
	}

	/**
	 * Selected indices come back ascending, so each removal shifts later items down by one;
	 * subtracting i compensates, e.g. selection {1,3} removes positions 1 then 2. force skips the
	 * confirmation.
	 */
	protected void removeSelected(boolean force) {
		int[] index = getSelectedIndices(false);
		if (index.length > 0 && (force || Dialogs.confirmDelete(mainToolBar))) {
			for (int i = 0; i < index.length; i++) {
				items.remove(index[i] - i);
			}
			refreshList();
			saveDocument();
		}
	}

	protected String getLibDir() {
		return "lib";
	}

	protected String getLibName() {
		return "lib";
	}

	/**
	 * Inline-data sources are never written. Both layer lists are replaced by one paragraph per
	 * item, so items loaded from secondary layers are saved as primary paragraphs.
	 */
	protected void saveDocument() {
		if (!ImageLoader.isInlineData(getSelectedPath())) {
			try {
				DocumentContext doc = document;
				doc.attributes.put("runTip", getLibDir());
				document.sourceName = resolveSelectedPath();
				doc.secondaryLayers.clear();
				doc.primaryLayers.clear();
				for (int i = 0; i < items.size(); i++) {
					DocParagraph para = new DocParagraph(doc);
					para.children.add(items.get(i));
					doc.primaryLayers.add(para);
				}
				ImageLoader.saveDoc(doc, doc.sourceName);
			} catch (Exception ex) {
				Dialogs.showError(this, ex);
			}
		}
	}

	/**
	 * Absolute paths and paths starting with ./ are redirected to the same file name inside the
	 * application's library directory, and .xdoc is appended if missing; each change is written
	 * back into the selected combo entry, e.g. ./shapes becomes appDir/lib/shapes.xdoc.
	 */
	protected String resolveSelectedPath() {
		String path = ((ValueItem) fileCombo.getSelectedItem()).value;
		if (!FileUtils.isRelativePath(path) || path.startsWith("./")) {
			path = PathProvider.getAppDir() + "/" + getLibDir() + "/" +
					FileUtils.getFileName(path);
			((ValueItem) fileCombo.getItemAt(fileCombo
					.getSelectedIndex())).value = path;
			fileCombo.setToolTipText(path);
		}
		if (!path.endsWith(".xdoc")) {
			path += ".xdoc";
			((ValueItem) fileCombo.getItemAt(fileCombo
					.getSelectedIndex())).value = path;
			fileCombo.setToolTipText(path);
		}
		return path;
	}

	/**
	 * With a ready highlight, the highlighted content is wrapped; a widget sheet is converted
	 * directly; otherwise everything is selected, or the parent widget is marked selected, before
	 * wrapping. A wrapper whose only child is a DocElement is unwrapped so no extra level is
	 * stored.
	 */
	protected Object buildSelectedObject() {
		SheetHost sheet = editor.getSelection();
		Widget widget;
		if (sheet.highlight.isReady()) {
			widget = sheet.toWrapper(true, true);
		} else {
			if (sheet instanceof Widget) {
				return ImageLoader.toDocNodeDirect(document, ((Widget) sheet).toElement());
			} else {
				if (!(sheet.getParent() instanceof Widget)) {
					sheet.selectAll();
				} else {
					((Widget) sheet.getParent()).selected = true;
				}
				widget = sheet.toWrapper(true, true);
			}
		}
		DocItem item = widget.toElement();
		if (item.children.size() == 1) {
			if (item.children.get(0) instanceof DocElement) {
				item = (DocItem) item.children.get(0);
			}
		}
		((DocElement) item).invalidate();
		return ImageLoader.toDocNodeDirect(document, (DocElement) item);
	}

	/**
	 * Inserts before the selected list entry, or appends when nothing is selected; saves,
	 * refreshes, then calls the onAdded hook.
	 */
	public void addFromSelection() throws HgException {
		Object data = buildSelectedObject();
		int index = getSelectedIndex(false);
		if (index < 0) {
			index = items.size();
		}
		items.add(index, data);
		saveDocument();
		refreshList();
		onAdded(data);
	}

	protected void onAdded(Object data) {
	}

	/**
	 * Warns when nothing is selected and asks for confirmation before overwriting the item in
	 * place.
	 */
	public void replaceSelected() throws HgException {
		int index = getSelectedIndex(true);
		if (index >= 0) {
			if (JOptionPane.showConfirmDialog(mainToolBar,
					Messages.get("doc.ReplaceConfirm"),
					Messages.get("doc.Replace"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

				Object data = buildSelectedObject();
				items.set(index, data);
				saveDocument();
				refreshList();
				onReplaced(data);
			}
		}
	}

	protected void onReplaced(Object data) {
	}

	/**
	 * The entry's value is its index into items, as set by refreshList.
	 */
	public BufferedImage getImage(Object v) {
		return renderThumbnail(Integer.parseInt(((ValueItem) v).value));
	}

	/**
	 * The image is one pixel larger than the thumbnail in each direction and filled white. Cdoc
	 * and web items draw their loaded thumbnail with a type icon at the top left; if no picture is
	 * available, a DocElement is painted scaled to fit.
	 */
	public BufferedImage renderThumbnail(int index) {
		BufferedImage image = new BufferedImage(thumbWidth + 1, thumbHeight + 1,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) image.getGraphics();
		GraphicsUtil.setRenderingHints(g);
		Rectangle r = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.WHITE);
		g.fill(r);
		BufferedImage pic = null;
		if (items.get(index) instanceof CdocView) {
			CdocView cdocImage = (CdocView) items.get(index);
			if (cdocImage.thumbnail == null) {
				cdocImage.loadImage();
			}
			pic = cdocImage.thumbnail;
			if (pic != null) {
				GraphicsUtil.drawFitted(g, pic, thumbWidth, thumbHeight);
				g.drawImage(Resource.getIcon(DocUtils.getIconName(cdocImage)).getImage(), null, null);
			}
		} else if (items.get(index) instanceof WebContentElement) {
			WebContentElement webImage = (WebContentElement) items.get(index);
			if (webImage.thumbnail == null) {
				webImage.loadImage();
			}
			pic = webImage.thumbnail;
			if (pic != null) {
				GraphicsUtil.drawFitted(g, pic, thumbWidth, thumbHeight);
				g.drawImage(Resource.getIcon("http").getImage(), null, null);
			}
		}
		if (pic == null && items.get(index) instanceof DocElement) {
			DocElement de = (DocElement) items.get(index);
			double scale;
			// The scale is set by the side that would overflow: a 200x100 element in a 48x48 cell
			// has ratio 2 > 1, so scale 0.24 gives 48x24, centered with a 12 pixel vertical
			// offset.
			if ((double) de.width / de.height > (double) thumbWidth / thumbHeight) {
				scale = (double) thumbWidth / de.width;
			} else {
				scale = (double) thumbHeight / de.height;
			}
			// The child graphics is clipped to the thumbnail area and disposed before the icon is
			// drawn on the outer graphics.
			Graphics2D g2 = (Graphics2D) g.create(0, 0, thumbWidth, thumbHeight);
			g2.translate((thumbWidth - (int)(de.width * scale)) / 2, (thumbHeight - (int)(de.height * scale)) / 2);
			g2.scale(scale, scale);
			de.paint(g2);
			g2.dispose();
			ImageIcon anno = iconFor(de);
			if (anno != null) {
				g.drawImage(anno.getImage(), null, null);
			}
		}
		g.dispose();
		return image;
	}

	/**
	 * Types are tested in order, so an element matching several gets the first key; unmatched
	 * types get no icon.
	 */
	private ImageIcon iconFor(DocElement elem) {
		String key = null;
		if (elem instanceof DictElement) {
			key = "dic";
		} else if (elem instanceof ItemDb) {
			key = "switch";
		} else if (elem instanceof LogoData) {
			key = "group";
		} else if (elem instanceof WebContentElement) {
			key = "html";
		} else if (elem instanceof CrossTab) {
			key = "crosstable";
		} else if (elem instanceof PageSetBlock) {
			key = "pageset";
		} else if (elem instanceof Group) {
			key = "table";
		} else if (elem instanceof LoopBlock) {
			key = "for";
		} else if (elem instanceof ColumnFormat) {
			key = "textfield";
		} else if (elem instanceof TarElement) {
			key = "if";
		} else if (elem instanceof WhileBlock) {
			key = "while";
		}
		if (key != null) {
			return Resource.getIcon(key);
		}
		return null;
	}

	/**
	 * For blank-target items, a name of the form __blank:label shows label; otherwise the first
	 * child's text is shown, cut to 20 characters plus "...", or with "..." added when more
	 * children follow. Other items show their own name.
	 */
	protected String labelFor(Object v) {
		String name = ((DocElement) v).name;
		if (ImageLoader.isBlankTarget((DocElement) v)) {
			if (name.startsWith("__blank:")) {
				name = name.substring("__blank:".length());
			} else {
				if (((DocElement) v).children.size() > 0) {
					name = ((DocElement) v).children.get(0).toString();
				} else {
					name = "";
				}
				if (name.length() > 20) {
					name = name.substring(0, 20) + "...";
				} else if (((DocElement) v).children.size() > 1) {
					name += "...";
				}
			}
		}
		return name;
	}

	/**
	 * The previous selected indices are restored as numbers, so after an insert or removal they
	 * can point at different items.
	 */
	protected void refreshList() {
		int[] indices = list.getSelectedIndices();
		Object[] listData = new Object[items.size()];
		for (int i = 0; i < items.size(); i++) {
			listData[i] = new ValueItem(String.valueOf(i), labelFor(items.get(i)));
		}
		list.setListData(listData);
		list.setSelectedIndices(indices);
	}

	/**
	 * A null entry is replaced by a new empty element for the current document.
	 */
	protected DocElement getElement(int index) {
		DocElement object = (DocElement) items.get(index);
		if (object == null) {
			object = new DocElement(document);
		}
		return object;
	}

	protected Object getElementData(int index) {
		return Converter.toText(getElement(index));
	}

	/**
	 * Changes items only; the caller must refresh the list and save.
	 */
	public void insertElement(int index, DocElement object) {
		items.add(index, object);
	}

	// open paths one per line, followed by the selected index
	public String toText() {
		// Inline-data entries are not written, so the selected index is reduced by the omitted
		// entries before it, e.g. entries a, inline, b with b selected produce "a\nb\n1".
		int offset = 0;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < fileCombo.getItemCount(); i++) {
			if (!ImageLoader.isInlineData(((ValueItem) fileCombo.getItemAt(i)).value)) {
				buf.append(((ValueItem) fileCombo.getItemAt(i)).value).append("\n");
			} else if (i < fileCombo.getSelectedIndex()) {
				offset++;
			}
		}
		buf.append(fileCombo.getSelectedIndex() - offset);
		return buf.toString();
	}

}
