/*
 * An editable combo box of OS font names that draws each entry in its own font. The items are an
 * optional blank entry followed by the names. The combo acts as its own renderer, painting each
 * name and a sample string at 14 points. Fonts come from previewDoc when one is set and osOnly is
 * false, and from XFont otherwise.
 */
package com.report.doc;

import com.hg.doc.XFont;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.hg.swing.ComboBox;
import com.hg.swing.ToolBarUtil;

public class FontChooser extends ComboBox implements ListCellRenderer {
    /**
     * When true, previews always use XFont and setPreviewDoc has no effect.
     */
    boolean osOnly;
    /**
     * When true, index 0 holds the blank entry.
     */
    private boolean includeBlank = true;
    DocumentContext previewDoc;

    public FontChooser() {
        this(false, true);
    }

    public FontChooser(boolean osOnly) {
        this(osOnly, true);
    }

    public FontChooser(boolean osOnly, boolean withClear) {
        includeBlank = withClear;
        setEditable(true);
        String[] names;
        names = XFont.getOSFontNames();
        if (includeBlank)
            addItem("");
        for (int i = 0; i < names.length; i++)
            addItem(names[i]);
        this.osOnly = osOnly;
        setRenderer(this);
        // Selects the blank entry, or the first font when there is no blank entry.
        setSelectedIndex(0);
    }

    /** Lists these names, keeping the typed or selected one. */
    public void setFontNames(String[] names) {
        Object selected = getSelectedItem();
        removeAllItems();
        if (includeBlank)
            addItem("");
        for (int i = 0; i < names.length; i++)
            addItem(names[i]);
        setSelectedItem(selected);
    }

    public void setPreviewDoc(DocumentContext doc) {
        if (!osOnly)
            previewDoc = doc;
    }

    public Component getListCellRendererComponent(JList list, final Object value, int index, final boolean isSelected, boolean hasFocus) {
        // A new component is created on every call. It paints the selection background first and
        // then the text in black.
        JComponent c = new JComponent() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                GraphicsUtil.setRenderingHints(g2);
                if (isSelected) {
                    g2.setColor(ToolBarUtil.getSelectionColor());
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
                g2.setColor(Color.BLACK);

                String fontName = value.toString();
                // The blank entry paints only its background, with no text.
                if (fontName.length() > 0) {
                    Font font = null;
                    if (osOnly)
                        font = XFont.createFont(fontName, Font.PLAIN, 14, fontName);
                    else
                        if (previewDoc != null)
                            font = previewDoc.createFont(fontName, Font.PLAIN, 14, fontName);
                        else
                            font = XFont.createFont(fontName, Font.PLAIN, 14, fontName);

                    g2.setFont(font);
                    // A baseline of 18 places the text inside the 24-pixel row height set below.
                    g2.drawString(fontName + "  ABCabc123", 2, 18);
                }
            }
        };
        // Only the height of 24 is requested; the width of 0 leaves the list to size the cell.
        c.setPreferredSize(new Dimension(0, 24));
        return c;
    }
}
