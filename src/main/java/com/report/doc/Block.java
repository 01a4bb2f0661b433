package com.report.doc;

import com.hg.doc.XFont;

import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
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
	public boolean bold, italic, strike, shadow, outline;
	/** 0 for none, else the line style: 1 single, 2 double, 3 thick, 4 dotted, ... 8 wave */
	public int underline;
	public Color underlineColor;
	/** emphasis dots over the characters */
	public boolean emphasis;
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
			underline = s.indexOf(",underline,") >= 0 ? MapUtil.getInt(map, "underline", 1) : 0;
			strike = s.indexOf(",strike,") >= 0;
			shadow = s.indexOf(",shadow,") >= 0;
			outline = s.indexOf(",outline,") >= 0;
		}
		underlineColor = DocElement.readColor(map, "underlineColor", underlineColor);
		emphasis = MapUtil.getBoolean(map, "emphasis", emphasis);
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
		boolean[] flags = { bold, italic, underline > 0, strike, shadow, outline };
		for (int i = 0; i < names.length; i++) {
			if (flags[i]) {
				style.append(style.length() > 0 ? "," : "").append(names[i]);
			}
		}
		map.put("fontStyle", style.toString());
		if (underline > 1) {
			map.put("underline", String.valueOf(underline));
		}
		map.put("underlineColor", DocElement.writeColor(underlineColor));
		map.put("emphasis", String.valueOf(emphasis));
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

	/** How the run sits among floating elements; "around" lowers it below them. */
	public String wrap = "";

	/** The bounds of a tab in the given font: four spaces. */
	public Rectangle2D getFont(Font font, FontRenderContext frc) {
		return font.getStringBounds("    ", frc);
	}

	public static FontRenderContext getRenderContext() {
		return TextMetrics.FRC;
	}

	/** Wide characters (CJK and the like) are laid out and broken one by one. */
	public static boolean isWideChar(char c) {
		return c >= '\u2e80' && c < '\ud800' || c >= '\uf900' && c < '\ufb00' || c >= '\uff00' && c < '\uffe0';
	}

	public boolean isSplittable() {
		return text.length() > 1;
	}

	/** The width of the text and the height of the font's line, at 0,0. */
	public Rectangle2D getBounds() {
		Font f = getFont();
		LineMetrics lm = f.getLineMetrics("X", TextMetrics.FRC);
		double w = text.length() == 0 ? 0 : f.getStringBounds(text, TextMetrics.FRC).getWidth() + charSpacing * text.length();
		return new Rectangle2D.Double(0, 0, w, Math.ceil(lm.getAscent() + lm.getDescent()));
	}

	/**
	 * Paints the run in a line box at x, y of the given height, its baseline inset above the
	 * descent at the bottom; a link or tooltip is recorded with the document's renderer.
	 */
	public void paintAt(Graphics2D g, int x, int y, int lineHeight, int inset) {
		Font f = getFont();
		LineMetrics lm = f.getLineMetrics("X", TextMetrics.FRC);
		int w = (int) Math.ceil(getBounds().getWidth());
		int ascent = (int) Math.ceil(lm.getAscent());
		int base = y + lineHeight - inset - (int) Math.ceil(lm.getDescent());
		if (background != null) {
			g.setColor(background);
			g.fillRect(x, base - ascent, w, ascent + (int) Math.ceil(lm.getDescent()));
		}
		g.setFont(f);
		g.setColor(color != null ? color : Color.black);
		// "$[page]" and the other page expressions show their value for the page being painted
		String shown = text.indexOf("$[") >= 0 ? new QueryContext(null, context).expand(text) : text;
		TextPainter.drawTextWithSpacing(g, shown, x, base, charSpacing);
		if (underline > 0) {
			if (underlineColor != null) {
				g.setColor(underlineColor);
			}
			g.fillRect(x, base + 1, w, Math.max(1, Math.round(lm.getUnderlineThickness())));
		}
		if (strike) {
			g.setColor(color != null ? color : Color.black);
			g.fillRect(x, base + Math.round(lm.getStrikethroughOffset()), w, Math.max(1, Math.round(lm.getStrikethroughThickness())));
		}
		Rectangle area = new Rectangle(x, y, w, lineHeight);
		if (context.owner != null && link != null && link.length() > 0) {
			context.owner.addLink(g, link, area);
		}
		if (context.owner != null && tooltip != null && tooltip.length() > 0) {
			context.owner.addTip(g, tooltip, area);
		}
	}

	/**
	 * Paints the run top down in a column at x that is lineHeight wide, from y; returns the
	 * length taken.
	 */
	public int paintVertical(Graphics2D g, int x, int y, int lineHeight, int inset) {
		Font f = getFont();
		LineMetrics lm = f.getLineMetrics("X", TextMetrics.FRC);
		int h = (int) Math.ceil(lm.getAscent() + lm.getDescent());
		g.setFont(f);
		g.setColor(color != null ? color : Color.black);
		int pos = y;
		for (int i = 0; i < text.length(); i++) {
			String c = text.substring(i, i + 1);
			int cw = (int) Math.ceil(f.getStringBounds(c, TextMetrics.FRC).getWidth());
			TextPainter.drawText(g, c, x + inset + (lineHeight - inset - cw) / 2, pos + (int) Math.ceil(lm.getAscent()));
			pos += (isWideChar(text.charAt(i)) ? h : cw) + charSpacing;
		}
		return pos - y;
	}
}
