package com.hg.swing.xml.tree;

import org.dom4j.Attribute;

/**
 * The user object of a tree node that shows an XML attribute.
 */
public class AttributeNode {
	public final Attribute attribute;

	public AttributeNode(Attribute attribute) {
		this.attribute = attribute;
	}

	public String toString() {
		return "@" + attribute.getName() + "=" + attribute.getValue();
	}
}
