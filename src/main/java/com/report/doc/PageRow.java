/*
 * Holds one designer paragraph as a list of text runs (RootNode) and inline widgets, in the
 * paragraph's child order, and lays them out greedily into PageColumn lines of a given pixel
 * width. The constructor wraps the DocParagraph's children, layout measures the runs with font
 * metrics at the application's scale, and finish places each line for the paragraph's alignment.
 * toBlock writes the row's runs and widgets back into the same DocParagraph.
 */
package com.report.doc;

import com.hg.doc.XFont;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * A paragraph in the designer's text flow: its text runs (RootNode) and inline widgets, laid out
 * into lines (PageColumn) of a given width.
 */
public class PageRow {
    public final Application app;
    public DocParagraph element;
    public List elements = new ArrayList();
    int[] selection;

    public PageRow(Application app, DocParagraph paragraph) {
        this.app = app;
        this.element = paragraph;
        // Block children become RootNode runs and DocElement children become widgets; a child of
        // any other type is not kept.
        for (int i = 0; i < paragraph.children.size(); i++) {
            Object child = paragraph.children.get(i);
            if (child instanceof Block)
                elements.add(new RootNode(this, (Block) child));
            else if (child instanceof DocElement)
                elements.add(Widget.create(app, (DocElement) child));
        }
    }

    /** A row of a new empty paragraph of the document. */
    public PageRow(Application app, DocumentContext context) {
        this(app, new DocParagraph(context));
    }

    public String getAlign() {
        return element.align == null ? "" : element.align;
    }

    public void setAlign(String align) {
        element.align = align;
    }

    public int getIndentLeft() {
        return element.indent;
    }

    public void setIndentLeft(int indent) {
        element.indent = indent;
    }

    public int getIndentRight() {
        return element.rightIndent;
    }

    public void setIndentRight(int indent) {
        element.rightIndent = indent;
    }

    public int getLineSpacing() {
        return element.lineSpacing;
    }

    public void setLineSpacing(int spacing) {
        element.lineSpacing = spacing;
    }

    public boolean isBreakPage() {
        return element.pageBreak;
    }

    /**
     * Breaks the row into lines no wider than width; a run breaks at its last space that fits, or
     * between characters when none does.
     */
    public List layout(int width) {
        List lines = new ArrayList();
        PageColumn line = newLine();
        // Only used when no run or widget gave the last line any height, so that an empty
        // paragraph still gets a line of the default font's height.
        FontMetrics empty = metrics(new Font(XFont.defaultFontName, Font.PLAIN,
                Math.max(1, app.toPixels((double) XFont.defaultFontSize))));
        int used = 0;
        for (int i = 0; i < elements.size(); i++) {
            Object o = elements.get(i);
            if (o instanceof Widget) {
                Widget w = (Widget) o;
                // A widget's layout width and height leave out two pixel sizes, the widget's
                // border; PageColumn.paintColumn advances by the same amount.
                int ww = w.getWidth() - app.getPixelSize() * 2;
                if (used > 0 && used + ww > width) {
                    finish(line, used, width, lines);
                    line = newLine();
                    used = 0;
                }
                line.elements.add(w);
                line.height = Math.max(line.height, w.getHeight() - app.getPixelSize() * 2);
                // A widget sits on the baseline, so its whole height counts as ascent.
                line.ascent = Math.max(line.ascent, w.getHeight() - app.getPixelSize() * 2);
                used += ww;
                continue;
            }
            RootNode node = (RootNode) o;
            Font font = node.getFont(app.getScale());
            FontMetrics fm = metrics(font);
            String text = node.getText();
            int start = 0;
            do {
                int end = start, adv = 0;
                while (end < text.length() && text.charAt(end) != '\n') {
                    int cw = fm.charWidth(text.charAt(end));
                    // A character that overflows stops the piece, except on an empty line, where
                    // one character is always taken even if it is wider than the line; otherwise
                    // the loop would make no progress.
                    if (used + adv + cw > width && (end > start || used > 0))
                        break;
                    adv += cw;
                    end++;
                }
                // On overflow the piece backs off to just after its last space. With width 45,
                // chars 10 wide and text "ab cd", the scan stops before "d" at end 4; the space at
                // 2 gives end 3 and adv 30, so "cd" starts the next line. With no space in the
                // piece, it breaks between characters.
                if (end < text.length() && text.charAt(end) != '\n') {
                    int space = text.lastIndexOf(' ', end - 1);
                    if (space >= start && space + 1 < end) {
                        end = space + 1;
                        adv = fm.stringWidth(text.substring(start, end));
                    }
                }
                // The piece is added even when empty (an empty run, or overflow at the line's
                // start), so its font still sets the line's height.
                line.elements.add(node.piece(start, end, adv, font));
                line.height = Math.max(line.height, fm.getHeight());
                line.ascent = Math.max(line.ascent, fm.getAscent());
                used += adv;
                start = end;
                // Text left over means a line feed or an overflow ended the piece; a line feed is
                // consumed and both close the line.
                if (start < text.length()) {
                    if (text.charAt(start) == '\n')
                        start++;
                    finish(line, used, width, lines);
                    line = newLine();
                    used = 0;
                }
            } while (start < text.length());
        }
        if (line.height == 0) {
            line.height = empty.getHeight();
            line.ascent = empty.getAscent();
        }
        finish(line, used, width, lines);
        return lines;
    }

    private PageColumn newLine() {
        PageColumn c = new PageColumn();
        c.entry = this;
        return c;
    }

    /**
     * The line's width is the used advance; "center" and "right" shift it by the free room, and
     * other alignments leave left at 0.
     */
    private void finish(PageColumn line, int used, int width, List lines) {
        line.width = used;
        String align = getAlign();
        if (align.equals("center"))
            line.left = (width - used) / 2;
        else if (align.equals("right"))
            line.left = width - used;
        lines.add(line);
    }

    private static FontMetrics metrics(Font f) {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(f);
    }

    /** The paragraph with the row's current runs and inline elements. */
    public DocParagraph toBlock() {
        // Rebuilds the paragraph's children in place from the row's current elements and returns
        // the same DocParagraph object.
        element.children.clear();
        for (int i = 0; i < elements.size(); i++) {
            Object o = elements.get(i);
            if (o instanceof RootNode)
                element.children.add(((RootNode) o).content);
            else
                element.children.add(((Widget) o).toElement());
        }
        return element;
    }
}
