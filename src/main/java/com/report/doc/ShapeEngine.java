/*
 * Keeps one text run for a row and rebuilds the glyph outline each time a property is set. The
 * constructor adds the run to the row's element as a child, with empty text and the default font
 * name and size. set updates one field from the value's string form, then rebuilds shape from the
 * run's text and font at fontSize times scale.
 */
package com.report.doc;

import com.hg.doc.XFont;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;

/**
 * Draws the text of a row as a shape: the outline of its glyphs at the given scale. The
 * properties "text", "fontName", "fontSize", "bold" and "italic" set it.
 */
public class ShapeEngine {
    public final PageRow row;
    public final double scale;
    /**
     * An empty rectangle until the first set call, so shape is never null before text arrives.
     */
    public Shape shape = new Rectangle();
    private final Block run;

    public ShapeEngine(PageRow row, double scale) {
        this.row = row;
        this.scale = scale;
        run = new Block(row.element.context);
        run.text = "";
        run.fontName = XFont.defaultFontName;
        run.fontSize = XFont.defaultFontSize;
        row.element.children.add(run);
    }

    /**
     * Unknown keys change no field but still rebuild the shape.
     */
    public void set(String key, Object value) {
        String v = String.valueOf(value);
        if (key.equals("text"))
            run.text = v;
        else if (key.equals("fontName"))
            run.fontName = v;
        else if (key.equals("fontSize"))
            run.fontSize = XFont.parseFontSize(v);
        else if (key.equals("bold"))
            run.bold = Boolean.valueOf(v).booleanValue();
        else if (key.equals("italic"))
            run.italic = Boolean.valueOf(v).booleanValue();
        // The size is rounded and kept at 1 or more: fontSize 10 at scale 0.04 gives 0.4, which
        // rounds to 0 and becomes 1.
        Font font = new Font(run.fontName, (run.bold ? Font.BOLD : 0) | (run.italic ? Font.ITALIC : 0),
                Math.max(1, (int) Math.round(run.fontSize * scale)));
        shape = font.createGlyphVector(new FontRenderContext(null, true, true), run.text).getOutline();
    }
}
