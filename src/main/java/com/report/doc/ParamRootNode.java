package com.report.doc;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The root of the field tree: one child node a document parameter (TreeItem), in the order of
 * the document's paramDefaults.
 */
public class ParamRootNode extends DefaultMutableTreeNode {
	private DocumentContext document;

	public ParamRootNode() {
		super("");
	}

	public void setDocument(DocumentContext document) {
		this.document = document;
		setUserObject(document == null ? "" : document.getTitle());
	}

	/** Rebuilds the children from the document's parameters. */
	public void reload() {
		clearChildren();
		if (document == null)
			return;
		for (int i = 0; i < document.paramDefaults.size(); i++)
			add(new DefaultMutableTreeNode(document.paramDefaults.get(i), false));
	}

	public void clearChildren() {
		removeAllChildren();
	}
}
