package com.report.doc;

import com.hg.util.XmlUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * A document parameter: its name and default value, the kind of input that asks for it, and
 * the texts shown with it.
 */
public class TreeItem {
	public String name = "";
	public String value = "";
	/** kind of input: text, date, list, ... */
	public String type = "";
	/** choices, one a line */
	public String options = "";
	/** how the value is shown, as for a field */
	public String format = "";
	public String label = "";
	public String description = "";
	public String tip = "";
	private String text = "";

	public TreeItem() {
	}

	public TreeItem(String name, String value) {
		this.name = name;
		this.value = value;
		updateText();
	}

	public String getLabel() {
		return label.length() > 0 ? label : name;
	}

	/**
	 * Rebuilds the text shown for the parameter from its label or name.
	 */
	public void updateText() {
		text = getLabel();
	}

	public TreeItem copy() {
		TreeItem item = new TreeItem(name, value);
		item.type = type;
		item.options = options;
		item.format = format;
		item.label = label;
		item.description = description;
		item.tip = tip;
		item.updateText();
		return item;
	}

	public String toString() {
		return text;
	}

	/**
	 * Parameters as "name=value" lines, the form that ThumbnailElement.parseParams reads.
	 */
	public static String toText(Map params) {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = params.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			sb.append(sb.length() > 0 ? "\n" : "").append(key).append('=').append(XmlUtil.attEncode(String.valueOf(params.get(key))));
		}
		return sb.toString();
	}
}
