package com.report.doc;

import com.hg.util.JsonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The JSON form of .xdoc: each node is an object whose "type" is its tag and "children" its
 * child nodes; a run's text is "text"; the other members are its attributes. The root is the
 * xdoc node, e.g. {"type":"xdoc","children":[{"type":"body","children":[...]}]}.
 */
public class JsonDocParser {

	public static DocumentContext parse(String json) {
		return Converter.fromXml(toElement((Map) JsonUtil.parse(json), "xdoc"));
	}

	private static Element toElement(Map node, String defaultTag) {
		Object type = node.get("type");
		Element e = DocumentHelper.createElement(type == null ? defaultTag : type.toString());
		for (Iterator it = node.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = entry.getKey().toString();
			if (key.equals("children")) {
				List children = (List) entry.getValue();
				for (int i = 0; i < children.size(); i++) {
					e.add(toElement((Map) children.get(i), "rect"));
				}
			} else if (key.equals("text") && e.getName().equals("text")) {
				e.setText(entry.getValue().toString());
			} else if (!key.equals("type") && entry.getValue() != null) {
				e.addAttribute(key, entry.getValue().toString());
			}
		}
		return e;
	}
}
