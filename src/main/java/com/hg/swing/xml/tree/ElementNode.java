package com.hg.swing.xml.tree;

import org.dom4j.Element;

/**
 * The user object of a tree node that shows an XML element.
 */
public class ElementNode {
	public final Element element;

	public ElementNode(Element element) {
		this.element = element;
	}

	public String toString() {
		String text = element.getTextTrim();
		return element.elements().isEmpty() && text.length() > 0 ? element.getName() + ": " + text : element.getName();
	}
}
