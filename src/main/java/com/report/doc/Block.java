package com.report.doc;

import com.hg.doc.XFont;

import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * A text run: text in one font and style inside a paragraph.
 */
public class Block extends Item {
	public String text;
	public String fontName;
	public int fontSize;
	public Color color;
	public Color background;
	public boolean bold, italic, underline, strike, shadow, outline;
	public Color underlineColor;
	/** emphasis mark over the characters: "dot", "circle", ... */
	public String emphasis;
	public String tooltip;
	public String verticalAlign;
	public String link;
	/** extra space between characters */
	public int charSpacing;
	/** the data field this run shows, if any */
	public String fieldName;

	public Block(DocumentContext context) {
		super(context);
	}

	public Block(DocumentContext context, HashMap map) {
		super(context, map);
	}

	/**
	 * A run in the style of another with other text.
	 */
	public Block(Block style, String text) {
		super(style.context, style.toMap());
		this.text = text;
	}

	protected void setDefaults() {
		type = "text";
		text = "";
		fontName = XFont.defaultFontName;
		fontSize = XFont.defaultFontSize;
		color = Color.black;
		verticalAlign = "";
		emphasis = "";
		tooltip = "";
		link = "";
		fieldName = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		text = MapUtil.getString(map, "text", text);
		fontName = MapUtil.getString(map, "fontName", fontName);
		fontSize = MapUtil.getInt(map, "fontSize", fontSize);
		color = DocElement.readColor(map, "fontColor", color);
		background = DocElement.readColor(map, "backColor", background);
		if (map.containsKey("fontStyle")) {
			String s = "," + MapUtil.getString(map, "fontStyle", "") + ",";
			bold = s.indexOf(",bold,") >= 0;
			italic = s.indexOf(",italic,") >= 0;
			underline = s.indexOf(",underline,") >= 0;
			strike = s.indexOf(",strike,") >= 0;
			shadow = s.indexOf(",shadow,") >= 0;
			outline = s.indexOf(",outline,") >= 0;
		}
		underlineColor = DocElement.readColor(map, "underlineColor", underlineColor);
		emphasis = MapUtil.getString(map, "emphasis", emphasis);
		tooltip = MapUtil.getString(map, "tip", tooltip);
		verticalAlign = MapUtil.getString(map, "valign", verticalAlign);
		link = MapUtil.getString(map, "href", link);
		charSpacing = MapUtil.getInt(map, "spacing", charSpacing);
		fieldName = MapUtil.getString(map, "field", fieldName);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("text", text);
		map.put("fontName", fontName);
		map.put("fontSize", String.valueOf(fontSize));
		map.put("fontColor", DocElement.writeColor(color));
		map.put("backColor", DocElement.writeColor(background));
		StringBuffer style = new StringBuffer();
		String[] names = { "bold", "italic", "underline", "strike", "shadow", "outline" };
		boolean[] flags = { bold, italic, underline, strike, shadow, outline };
		for (int i = 0; i < names.length; i++) {
			if (flags[i]) {
				style.append(style.length() > 0 ? "," : "").append(names[i]);
			}
		}
		map.put("fontStyle", style.toString());
		map.put("underlineColor", DocElement.writeColor(underlineColor));
		map.put("emphasis", emphasis);
		map.put("tip", tooltip);
		map.put("valign", verticalAlign);
		map.put("href", link);
		map.put("spacing", String.valueOf(charSpacing));
		map.put("field", fieldName);
		map.putAll(extraParams);
		return map;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Two runs join when they look the same: all attributes but the text match.
	 */
	public boolean canJoin(Block other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		HashMap a = toMap(), b = other.toMap();
		a.remove("text");
		b.remove("text");
		return a.equals(b);
	}

	public Font getFont() {
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		return XFont.createFont(fontName, style, fontSize);
	}

	public int getSpacing(int size) {
		return charSpacing;
	}

	protected void paintText(Graphics2D g, String str, int px, int py, boolean always) {
		g.drawString(str, px, py);
	}

	/**
	 * Bounds of the text relative to its baseline.
	 */
	public Rectangle2D getTextBounds(Font f, String s, boolean leftFD) {
		Rectangle2D r = f.getStringBounds(s, new FontRenderContext(null, true, true));
		r.setRect(r.getX(), r.getY(), r.getWidth() + getSpacing(f.getSize()) * s.length(), r.getHeight());
		return r;
	}

	public String toString() {
		return getText();
	}
}
