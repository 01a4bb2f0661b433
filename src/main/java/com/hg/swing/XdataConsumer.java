package com.hg.swing;

import org.dom4j.Element;

/**
 * Takes the root element of loaded data.
 */
public interface XdataConsumer {
	void accept(Element root);
}
