/*
 * Renders a tree node whose user object is a TreeItem with its label, an icon chosen by its input
 * kind and a tool tip. Other nodes keep the default rendering.
 */
package com.report.doc;

import com.hg.swing.Resource;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a parameter of the field tree with its label and the icon of its input kind.
 */
public class TreeItemRenderer extends DefaultTreeCellRenderer {
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object o = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (o instanceof TreeItem) {
			TreeItem item = (TreeItem) o;
			setText(item.getLabel());
			// An empty type falls back to the "textfield" icon. A type such as "date" asks for
			// "input_date".
			setIcon(Resource.getIcon(item.type.length() > 0 ? "input_" + item.type : "textfield"));
			setToolTipText(item.tip.length() > 0 ? item.tip : item.name);
		}
		return this;
	}
}
