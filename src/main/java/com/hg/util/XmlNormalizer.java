package com.hg.util;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.VisitorSupport;

/**
 * Moves every element of a data document out of its namespace, so that XPath expressions with
 * plain names select them.
 */
public class XmlNormalizer extends VisitorSupport {
	public void visit(Element element) {
		if (element.getNamespaceURI().length() > 0)
			element.setQName(QName.get(element.getName()));
		List declared = new ArrayList(element.declaredNamespaces());
		for (int i = 0; i < declared.size(); i++)
			element.remove((Namespace) declared.get(i));
	}
}
