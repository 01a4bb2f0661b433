package com.report.doc;

import com.hg.swing.Dialogs;
import com.hg.swing.Resource;
import com.hg.swing.XdataConsumer;
import com.hg.swing.xml.tree.XmlTree;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The data view: the XML data of the current document as a tree. Its nodes are dragged into the
 * page as data expressions of the component type chosen from the tree's popup menu (ComponentMenu's
 * codes), and moved or copied inside the tree while the view is editable. Above the tree is the
 * document's data source (app.sqlEditor); with doc.dbEnable, Run runs it and shows what it yields.
 */
public class EditorView extends JPanel implements MenuActionHandler, XdataConsumer {
	private final Application app;
	private final JScrollPane scroll = new JScrollPane();
	private int actionType = ComponentMenu.SMART_DRAG;
	private boolean editable = true;

	public EditorView(Application app) {
		super(new BorderLayout());
		this.app = app;
		add(scroll, BorderLayout.CENTER);
		JButton run = new JButton(Messages.get("doc.Run"), Resource.getIcon("run"));
		run.setEnabled(PathProvider.isDbEnabled());
		run.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					PathProvider.loadXdata(EditorView.this.app, EditorView.this);
				} catch (Exception ex) {
					Dialogs.showError(EditorView.this, ex);
				}
			}
		});
		JPanel source = new JPanel(new BorderLayout());
		source.add(new JScrollPane(app.sqlEditor), BorderLayout.CENTER);
		source.add(run, BorderLayout.EAST);
		add(source, BorderLayout.NORTH);
	}

	/** Shows the XML data of the document; an empty data element when it has none. */
	public void setDocument(DocumentContext doc) {
		accept(doc != null && doc.document != null ? doc.document.getRootElement()
				: DocumentHelper.createElement("xdata"));
	}

	/** Shows the data as a tree. */
	public void accept(Element root) {
		final XmlTree tree = new XmlTree(root);
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TreeTransferHandler(this));
		final ComponentMenu menu = new ComponentMenu(true, true);
		menu.addSmartDragItem();
		menu.setListener(this);
		tree.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					menu.show(tree, e.getX(), e.getY());
			}
		});
		scroll.setViewportView(tree);
	}

	public void handle(int code, String text, Icon icon) {
		actionType = code;
	}

	public int getActionType() {
		return actionType;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** The view of the current document, such as "table". */
	public String getDocumentView() {
		DocumentContext doc = app.getEditor() == null ? null : app.getEditor().getDocument();
		return doc == null ? "" : doc.getView();
	}

	/**
	 * The element text that a dragged node becomes: an element of the chosen type showing the
	 * expression of the node's path, named after the node. A smart drag gives a sub-document for a
	 * path in an xdoc (type 1), an HTML element for one in HTML (type 2), else a text.
	 */
	public String resolveSource(String path, int type, String name) {
		int code = actionType != ComponentMenu.SMART_DRAG ? actionType : type == 1 ? 18 : type == 2 ? 19 : 0;
		return Converter.toText(DocTransfer.createElement(app, code, "${" + path + "}", name));
	}
}
