/*
 * Holds each node of DocTree as a TreeItem and loads a folder's children on demand. DocTree calls
 * reload before a folder first expands. reload asks the browser's connection for the sub-folders,
 * then the files, adds a node for each, and tells the tree model. getDetailPanel builds a panel
 * for the node: a read-only table of the folder's files, or a file's listing values and a
 * document's parameters, plus an upload or download button. The package-private loaded flag is
 * shared with DocTree, and selectNewChild reads the name that TreeItem.addChild stores.
 */
package com.hg.doc.client.tree;

import com.hg.swing.Dialogs;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.report.doc.DocBrowser;
import com.report.doc.ServerClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A node of the browser's tree; its user object is the TreeItem of a server folder or file. A
 * folder's children are loaded from the server by reload.
 */
public class DocTreeNode extends DefaultMutableTreeNode {
	/**
	 * These keys of the server's listing rows serve both as the folder table's column names and as
	 * the labels of a file's info grid.
	 */
	private static final String[] FILE_FIELDS = {"NAME", "SIZE", "DATE"};
	private final DocTree tree;
	private final DocBrowser browser;
	/**
	 * It is set at the start of reload, before any server call, so a folder whose listing failed
	 * or that had no connection is not listed again on later expansions.
	 */
	boolean loaded = false;

	public DocTreeNode(DocTree tree, DocBrowser browser, TreeItem item) {
		super(item);
		this.tree = tree;
		this.browser = browser;
	}

	private TreeItem item() {
		return (TreeItem) getUserObject();
	}

	/**
	 * Answering by the item's kind rather than by child count lets a folder that has not been
	 * loaded still show an expand handle.
	 */
	public boolean isLeaf() {
		return !item().folder;
	}

	/**
	 * Lists the folder's sub-folders and files on the server again; without a connection the
	 * folder is left empty.
	 */
	public void reload() throws HgException {
		// Old children are dropped first, so calling reload again does not duplicate nodes.
		removeAllChildren();
		loaded = true;
		ServerClient client = browser.connection;
		TreeItem item = item();
		try {
			if (item.folder && client.isConnected()) {
				List dirs = client.listDir(item.path);
				for (int i = 0; i < dirs.size(); i++) {
					// Sub-folders are added before files, so they come first under the node.
					add(new DocTreeNode(tree, browser, item.child((String) ((Map) dirs.get(i)).get("NAME"), true)));
				}
				List files = client.listFiles(item.path, 0, Integer.MAX_VALUE, "");
				for (int i = 0; i < files.size(); i++) {
					Map row = (Map) files.get(i);
					TreeItem file = item.child((String) row.get("NAME"), false);
					// The listing row is kept on the item so that getDetailPanel can show SIZE and
					// DATE without asking the server again.
					file.row = row;
					add(new DocTreeNode(tree, browser, file));
				}
			}
		} catch (Exception e) {
			// Any failure is handed on as an HgException, and the children added before it stay.
			throw new HgException(e);
		} finally {
			((DefaultTreeModel) tree.getModel()).nodeStructureChanged(this);
		}
	}

	/**
	 * Selects the child that TreeItem.addChild made last.
	 */
	public void selectNewChild() throws HgException {
		String name = item().newChild;
		// A null newChild skips the loop. The new folder has a node only after a reload, so that
		// has to run between addChild and this call. If two children share the name, the last one
		// ends up selected.
		for (int i = 0; name != null && i < getChildCount(); i++) {
			DocTreeNode child = (DocTreeNode) getChildAt(i);
			if (child.item().name.equals(name)) {
				TreePath path = new TreePath(child.getPath());
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
			}
		}
	}

	/**
	 * A folder shows its files with an upload button; a file shows its size and date, the
	 * parameters of a document, and a download button.
	 */
	public Component getDetailPanel() throws HgException {
		final TreeItem item = item();
		JPanel panel = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The root item's empty path shows as " /".
		panel.add(new JLabel(" /" + item.path), BorderLayout.NORTH);
		panel.add(buttons, BorderLayout.SOUTH);
		// Without a connection the panel has only the path label and an empty button row.
		if (!browser.connection.isConnected()) {
			return panel;
		}
		try {
			if (item.folder) {
				// A folder's detail table is filled from a fresh server listing, not from the
				// node's children.
				panel.add(new JScrollPane(table(browser.connection.listFiles(item.path, 0, Integer.MAX_VALUE, ""), FILE_FIELDS)),
					BorderLayout.CENTER);
				buttons.add(button(Messages.get("doc.Upload"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						upload(item);
					}
				}));
			} else {
				JPanel info = new JPanel(new GridLayout(0, 2));
				for (int i = 0; i < FILE_FIELDS.length; i++) {
					info.add(new JLabel(FILE_FIELDS[i]));
					// A file item without a listing row shows empty values; a key missing from the
					// row shows as "null" through String.valueOf.
					info.add(new JLabel(item.row == null ? "" : String.valueOf(item.row.get(FILE_FIELDS[i]))));
				}
				JPanel center = new JPanel(new BorderLayout());
				center.add(info, BorderLayout.NORTH);
				// Only names ending in ".xdoc" get a parameter table; the "./" prefix marks the
				// path as one on the server.
				if (item.name.endsWith(".xdoc")) {
					center.add(new JScrollPane(table(browser.connection.loadParams("./" + item.path),
						new String[] {"NAME", "TYPE", "VALUE"})), BorderLayout.CENTER);
				}
				panel.add(center, BorderLayout.CENTER);
				buttons.add(button(Messages.get("doc.Download"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						download(item);
					}
				}));
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
		return panel;
	}

	/**
	 * Copies each row map's values for the given keys into a grid, so a missing key gives a null
	 * cell. Disabling the table makes it display-only.
	 */
	private static JTable table(List rows, String[] fields) {
		Object[][] data = new Object[rows.size()][fields.length];
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < fields.length; j++) {
				data[i][j] = ((Map) rows.get(i)).get(fields[j]);
			}
		}
		JTable table = new JTable(data, fields);
		table.setEnabled(false);
		return table;
	}

	private static JButton button(String text, ActionListener action) {
		JButton button = new JButton(text);
		button.addActionListener(action);
		return button;
	}

	private void upload(TreeItem item) {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(browser) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			try {
				InputStream in = new FileInputStream(file);
				try {
					// The upload target is the chosen file's name inside this folder; for folder
					// "a" and file "x.xdoc" the path is "a/x.xdoc".
					browser.loadDocument(in, item.child(file.getName(), false).path);
				} finally {
					// The local stream is closed whether loadDocument succeeds or fails.
					in.close();
				}
				// The selection is refreshed only after a load that did not throw.
				browser.reloadSelected();
			} catch (Exception e) {
				Dialogs.showError(browser, e);
			}
		}
	}

	private void download(TreeItem item) {
		JFileChooser chooser = new JFileChooser();
		// The save dialog is preset to the server file's own name.
		chooser.setSelectedFile(new File(item.name));
		if (chooser.showSaveDialog(browser) == JFileChooser.APPROVE_OPTION) {
			try {
				browser.connection.downloadFile(new FileOutputStream(chooser.getSelectedFile()), item.path);
			} catch (Exception e) {
				Dialogs.showError(browser, e);
			}
		}
	}
}
