package com.hg.swing.xml.tree;

import javax.swing.JTree;

import org.dom4j.Element;

/**
 * A tree that shows an XML element with its attributes and child elements.
 */
public class XmlTree extends JTree {
	public XmlTree(Element root) {
		super(new XmlTreeNode(root));
	}
}
