package com.report.doc;

import com.hg.swing.PropertyItem;
import com.hg.swing.PropertyPanel;
import com.hg.swing.TextArea;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

/**
 * The parameters of an embedded document, a web content or an extension type: one row a
 * parameter (TreeItem), whose text is the "param" property, one name=value line each.
 */
public class ParamPanel extends JPanel {
	private final PropertyPanel propertyPanel = new PropertyPanel();

	public ParamPanel(Application app) {
		super(new BorderLayout());
		add(propertyPanel, BorderLayout.CENTER);
	}

	public void setParams(List params) {
		propertyPanel.propertyItems.clear();
		for (int i = 0; params != null && i < params.size(); i++) {
			TreeItem item = (TreeItem) params.get(i);
			propertyPanel.addProperty(new PropertyItem(item.name, item.getLabel(), new TextArea(item.value)));
		}
		propertyPanel.build();
	}

	public String getParamText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < propertyPanel.propertyItems.size(); i++) {
			PropertyItem item = (PropertyItem) propertyPanel.propertyItems.get(i);
			if (i > 0)
				sb.append("\n");
			sb.append(item.name).append("=").append(XmlUtil.attEncode(item.getValue()));
		}
		return sb.toString();
	}

	/** The "param" property's text, for the property panel. */
	public String getValue() {
		return getParamText();
	}

	/** Shows the values of a "param" text in the rows of the same names. */
	public void setValue(String text) {
		HashMap values = new HashMap();
		ThumbnailElement.parseParams(values, text == null ? "" : text);
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			propertyPanel.setValue(name, (String) values.get(name));
		}
	}

	public PropertyPanel getPropertyPanel() {
		return propertyPanel;
	}
}
