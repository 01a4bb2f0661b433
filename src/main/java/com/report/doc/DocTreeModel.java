package com.report.doc;

import javax.swing.tree.DefaultTreeModel;

/**
 * The model of the field tree: the parameters of the designer's current document under one root.
 */
public class DocTreeModel extends DefaultTreeModel {
	public DocTreeModel(Application app) {
		super(new ParamRootNode());
		setDocument(app.getEditor() == null ? null : app.getEditor().getDocument());
	}

	public void setDocument(DocumentContext doc) {
		ParamRootNode root = (ParamRootNode) getRoot();
		root.setDocument(doc);
		root.reload();
		nodeStructureChanged(root);
	}
}
