package com.hg.swing.xml.tree;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A tree node over an XML element or attribute. An element's node has a child for each of its
 * attributes, then for each child element, in document order.
 */
public class XmlTreeNode extends DefaultMutableTreeNode {

	public XmlTreeNode(Element element) {
		super(new ElementNode(element));
		refresh();
	}

	public XmlTreeNode(Attribute attribute) {
		super(new AttributeNode(attribute), false);
	}

	/**
	 * Builds the children again from the element, after the element has changed.
	 */
	public void refresh() {
		if (!(getUserObject() instanceof ElementNode)) return;
		removeAllChildren();
		Element element = ((ElementNode) getUserObject()).element;
		for (Iterator it = element.attributeIterator(); it.hasNext();) {
			add(new XmlTreeNode((Attribute) it.next()));
		}
		for (Iterator it = element.elementIterator(); it.hasNext();) {
			add(new XmlTreeNode((Element) it.next()));
		}
	}
}
