package com.report.doc;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * A text run of a paragraph in the designer's text flow. The row holds one RootNode per text run;
 * layout cuts it into pieces, one per line, each holding the range [start, end) of the run's
 * text and its advance in pixels.
 */
public class RootNode {
    public final PageRow row;
    public Block content;
    public int start = 0;
    public int end = -1;
    int advance;
    Font font;

    public RootNode(PageRow row) {
        this(row, new Block(row.element.context));
    }

    public RootNode(PageRow row, Block content) {
        this.row = row;
        this.content = content;
    }

    RootNode piece(int start, int end, int advance, Font font) {
        RootNode p = new RootNode(row, content);
        p.start = start;
        p.end = end;
        p.advance = advance;
        p.font = font;
        return p;
    }

    public String getText() {
        String text = content.text == null ? "" : content.text;
        return end < 0 ? text : text.substring(start, end);
    }

    /** Replaces the run's text. */
    public void setText(String text) {
        content.text = text;
    }

    public int getAdvance() {
        return advance;
    }

    /** The font of the run at the given zoom. */
    public Font getFont(double scale) {
        int style = (content.bold ? Font.BOLD : 0) | (content.italic ? Font.ITALIC : 0);
        return new Font(content.fontName, style, Math.max(1, (int) Math.round(content.fontSize * scale)));
    }

    public void select(int from, int to) {
        row.selection = new int[] {from, to};
    }

    public void clearSelection() {
        row.selection = null;
    }

    void paint(Graphics2D g, int x, int baseline) {
        g.setFont(font);
        g.setColor(content.color == null ? java.awt.Color.BLACK : content.color);
        g.drawString(getText(), x, baseline);
        if (content.underline > 0) {
            FontMetrics fm = g.getFontMetrics();
            g.drawLine(x, baseline + fm.getDescent() / 2, x + advance, baseline + fm.getDescent() / 2);
        }
    }
}
