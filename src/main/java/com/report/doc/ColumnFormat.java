package com.report.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A data or input field: shows the value of the field name, or takes it as input.
 */
public class ColumnFormat extends DocElement {
	/** kind of input: text, date, check, combo, ... */
	public String kind;
	public String dataType;
	public String defaultValue;
	public String value;
	/** choices, one a line */
	public String options;
	public String textDecoration;
	/** outline of the field: "rect", "line", ... */
	public String shape;
	public String placeholder;
	/** caption shown with the field */
	public String label;
	public boolean locked, required;

	public ColumnFormat(DocumentContext context) {
		super(context);
	}

	public ColumnFormat(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "input";
		kind = "text";
		dataType = "string";
		defaultValue = "";
		value = "";
		options = "";
		textDecoration = "";
		shape = "";
		placeholder = "";
		label = "";
		width = 96;
		height = 24;
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		kind = MapUtil.getString(map, "type", kind);
		dataType = MapUtil.getString(map, "dataType", dataType);
		defaultValue = MapUtil.getString(map, "defaultValue", defaultValue);
		value = MapUtil.getString(map, "value", value);
		options = MapUtil.getString(map, "option", options);
		textDecoration = MapUtil.getString(map, "textDecoration", textDecoration);
		shape = MapUtil.getString(map, "shape", shape);
		placeholder = MapUtil.getString(map, "placeholder", placeholder);
		label = MapUtil.getString(map, "label", label);
		locked = MapUtil.getBoolean(map, "locked", locked);
		required = MapUtil.getBoolean(map, "required", required);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("type", kind);
		map.put("dataType", dataType);
		map.put("defaultValue", defaultValue);
		map.put("value", value);
		map.put("option", options);
		map.put("textDecoration", textDecoration);
		map.put("shape", shape);
		map.put("placeholder", placeholder);
		map.put("label", label);
		map.put("locked", String.valueOf(locked));
		map.put("required", String.valueOf(required));
		map.putAll(extraParams);
		return map;
	}

	/**
	 * The field as plain text: a box of the field's size showing "${name}", the form that
	 * FieldExpander turns into a field.
	 */
	public DocElement toElement() {
		DocElement box = new DocElement(context);
		box.width = width;
		box.height = height;
		box.sizeMode = "autosize";
		DocParagraph para = new DocParagraph(context);
		Block run = new Block(context);
		run.text = "${" + name + "}";
		run.fontSize = MapUtil.getInt(extraParams, "size", run.fontSize);
		run.underline = "underline".equals(textDecoration) ? 1 : 0;
		para.children.add(run);
		box.children.add(para);
		return box;
	}

	/**
	 * A copy of the field for the document; as a summary it is a locked field showing the value.
	 */
	public static DocItem derive(DocumentContext context, ColumnFormat field, boolean summary) {
		ColumnFormat copy = new ColumnFormat(context, field.toMap());
		if (summary) {
			copy.locked = true;
			copy.kind = "text";
		}
		return copy;
	}

	/**
	 * Paints the box and records the field with the document's renderer.
	 */
	public void paint(java.awt.Graphics2D g) {
		super.paint(g);
		if (context.owner != null) {
			context.owner.addWidget(g, this, getShape().getBounds2D());
		}
	}
}
