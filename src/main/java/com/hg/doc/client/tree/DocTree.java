package com.hg.doc.client.tree;

import com.hg.util.HgException;
import com.report.doc.DocBrowser;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The browser's tree of server folders and files. Its hidden root holds one node, the server's
 * root folder; a folder's children are loaded when it is first expanded.
 */
public class DocTree extends JTree {
	public DocTree(DocBrowser browser) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		setModel(new DefaultTreeModel(root));
		root.add(new DocTreeNode(this, browser, new TreeItem(browser, "", "", true)));
		setRootVisible(false);
		expandPath(new TreePath(root));
		setShowsRootHandles(true);
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) {
				Object node = event.getPath().getLastPathComponent();
				if (node instanceof DocTreeNode && !((DocTreeNode) node).loaded) {
					try {
						((DocTreeNode) node).reload();
					} catch (HgException e) {
						com.hg.swing.Dialogs.showError(e);
					}
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
	}
}
