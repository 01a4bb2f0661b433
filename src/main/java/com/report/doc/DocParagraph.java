package com.report.doc;

import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;

/**
 * A paragraph: text runs and inline elements in a line flow.
 */
public class DocParagraph extends Item {
	/** "left", "center", "right" or "justify" */
	public String align;
	/** 0 for body text, 1 and up for headings */
	public int headingLevel;
	public int indent, rightIndent;
	/** starts on a new page */
	public boolean pageBreak;
	/** list label before the text, such as a bullet */
	public String prefix;
	/** space below the paragraph */
	public int spacing;
	public int lineSpacing;
	/** space above the paragraph */
	public int spacingBefore;
	/** index of the source's paragraph style */
	public int styleIndex;
	/** 4 for a line of source code */
	public int mode;
	public Color background;
	/** outline number of a heading, such as "2.1" */
	public String index;
	/** not shown; a rule is drawn below the paragraph */
	public boolean hidden, ruleAfter;
	/** the layout's line node for this paragraph, set while laying out */
	public Object layoutNode;

	public DocParagraph(DocumentContext context) {
		super(context);
	}

	public DocParagraph(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		type = "para";
		align = "left";
		prefix = "";
		index = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		align = MapUtil.getString(map, "align", align);
		headingLevel = MapUtil.getInt(map, "heading", headingLevel);
		indent = MapUtil.getInt(map, "indent", indent);
		// the property panel and the paragraph tool bar name the indents indentLeft and indentRight
		indent = MapUtil.getInt(map, "indentLeft", indent);
		rightIndent = MapUtil.getInt(map, "indentRight", rightIndent);
		pageBreak = MapUtil.getBoolean(map, "breakPage", pageBreak);
		prefix = MapUtil.getString(map, "prefix", prefix);
		spacing = MapUtil.getInt(map, "spacing", spacing);
		lineSpacing = MapUtil.getInt(map, "lineSpacing", lineSpacing);
		background = DocElement.readColor(map, "backColor", background);
		hidden = MapUtil.getBoolean(map, "hidden", hidden);
		ruleAfter = MapUtil.getBoolean(map, "ruleAfter", ruleAfter);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("align", align);
		map.put("heading", String.valueOf(headingLevel));
		map.put("indent", String.valueOf(indent));
		map.put("indentLeft", String.valueOf(indent));
		map.put("indentRight", String.valueOf(rightIndent));
		map.put("breakPage", String.valueOf(pageBreak));
		map.put("prefix", prefix);
		map.put("spacing", String.valueOf(spacing));
		map.put("lineSpacing", String.valueOf(lineSpacing));
		map.put("backColor", DocElement.writeColor(background));
		map.put("hidden", String.valueOf(hidden));
		map.put("ruleAfter", String.valueOf(ruleAfter));
		map.putAll(extraParams);
		return map;
	}

	/** The "{t}" label: the first line is indented by two characters. */
	public boolean hasFirstLineIndent() {
		return "{t}".equals(prefix);
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * The first text run, added empty when there is none.
	 */
	public Block getBlock() {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Block) {
				return (Block) children.get(i);
			}
		}
		Block run = new Block(context);
		children.add(run);
		return run;
	}

	/**
	 * What the paragraph shows before its runs: its list label as a run in the style of the
	 * first one; empty when there is no label.
	 */
	public java.util.ArrayList getLayoutItems() {
		java.util.ArrayList items = new java.util.ArrayList();
		if (prefix != null && prefix.length() > 0 && !prefix.equals("{t}")) {
			items.add(new Block(getBlock(), prefix));
		}
		return items;
	}

	/**
	 * The last text run, added empty when there is none.
	 */
	public Block lastRun() {
		for (int i = children.size() - 1; i >= 0; i--) {
			if (children.get(i) instanceof Block) {
				return (Block) children.get(i);
			}
		}
		Block run = new Block(context);
		children.add(run);
		return run;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			sb.append(children.get(i).toString());
		}
		return sb.toString();
	}

	/** Set while laying out: the font of the list label, where it starts and the line width. */
	public Font labelFont;
	public int leftOffset, width;

	/** A line may break before these characters, such as opening brackets. */
	public static boolean isSplitBefore(char c) {
		return "([{<\u2018\u201c\uff08\u300a\u3010\u300c".indexOf(c) >= 0;
	}

	/** A line may break after these characters, such as spaces and closing punctuation. */
	public static boolean isSplitAfter(char c) {
		return " -,.;:!?)]}>/\u2019\u201d\uff0c\u3002\uff1b\uff1a\uff01\uff1f\uff09\u300b\u3011\u300d\u3001".indexOf(c) >= 0;
	}
}
