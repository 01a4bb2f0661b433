/*
 * Offers fixed pairs of fill and background colours in a popup menu and writes the chosen pair to
 * the editor's selection as an alternating-row fill expression. Each menu item carries its palette
 * index as its component name, a shared listener reads that index back, stores the two colours and
 * calls applyFill. applyFill then targets a sheet panel, the selected children of a widget (or the
 * widget itself), or a container node, and refreshes the editor.
 */
package com.report.doc;

import com.hg.util.TextUtils;
import com.hg.util.ColorUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * 配色面板，只用来选择一个固定的颜色组合。
 */
public class ColorSchemeMenu extends JPopupMenu
{
    /**
     * Each row is {fill, background}; the row's index is stored as the name of its menu item, so
     * reordering rows changes which colours an item applies.
     */
    private static final String[][] PALETTES = new String[][] { { "#c0c0c0", "#f0f0f0" },
            { "#d890d8", "#f8dcf8" }, { "#ff98d0", "#ffe8f0" }, { "#a0dc40", "#e8f8d0" },
            { "#88d8b0", "#e0f4e8" }, { "#ffc562", "#ffeed0" }, { "#15b9ff", "#cef3ff" },
            { "#7d9aff", "#d0dcff" }, { "#ff8cc6", "#ffe1f0" }, { "#ffa98c", "#ffe9e1" },
            { "#b0ffb0", "#e8ffe8" }, { "#9b9bf0", "#dedefa" }, { "#a2c2ff", "#e8f0ff" },
            { "#ebacff", "#f9e6ff" }, { "#00ce81", "#dffff3" }, { "#ff8c6a", "#ffd2c4" } };

    /**
     * Defaults equal the first palette row, so applyFill called before any choice uses grey on
     * light grey.
     */
    private String fillColor = "#c0c0c0";
    private String bgColor = "#f0f0f0";
    private Application editor;

    public ColorSchemeMenu(Application editor)
    {
        super();
        this.editor = editor;
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // The item name holds the palette index as text; parsing it selects the row, for
                // example name "6" gives {"#15b9ff", "#cef3ff"}.
                String[] scheme = PALETTES[Integer.parseInt(((JMenuItem) ev.getSource()).getName())];
                fillColor = scheme[0];
                bgColor = scheme[1];
                // The menu is hidden before the fill is applied so it closes even if applying or
                // refreshing takes time.
                ColorSchemeMenu.this.setVisible(false); // 隐藏菜单
                applyFill();
            }
        };
        for (int i = 0; i < PALETTES.length; i++)
        {
            // Each 64x16 swatch shows the fill colour on its left 32 pixels and the background
            // colour on its right 32; a colour that fails to parse is drawn black or white.
            BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(ColorUtil.parseColor(PALETTES[i][0], Color.BLACK));
            g.fillRect(0, 0, 32, 16);
            g.setColor(ColorUtil.parseColor(PALETTES[i][1], Color.WHITE));
            g.fillRect(32, 0, 32, 16);
            g.dispose();
            JMenuItem item = new JMenuItem();
            item.setName(String.valueOf(i));
            item.setIcon(new ImageIcon(image));
            item.addActionListener(listener);
            this.add(item);
        }
    }

    /**
     * 将选中的的颜色组合应用到单元格
     */
    public void applyFill()
    {
        StringBuffer buf = new StringBuffer();
        // Builds {%decode(mod(${i},2),1,fill,bg)%}, with both colours quoted by quoteSql: when row
        // i is odd (i=3, mod gives 1) the fill colour is used, otherwise the background colour.
        buf.append("{%decode(mod(${i},2),1,");
        buf.append(TextUtils.quoteSql(this.fillColor)).append(",");
        buf.append(TextUtils.quoteSql(this.bgColor)).append(")%}");

        SheetHost target = this.editor.getSelection();
        if (target instanceof SheetPanel)
        {
            ((SheetPanel) target).setFillColor(buf.toString());
        }
        else if (target instanceof Widget)
        {
            Widget widget = (Widget) target;
            // Tracks whether any child widget was selected; if none was, the fill goes on the
            // widget's own element instead.
            boolean hit = false;
            int n;
            for (n = 0; n < widget.widgets.size(); n++)
            {
                Widget c = (Widget) widget.widgets.get(n);
                if (c.selected)
                {
                    hit = true;
                    c.element.setAttribute("fillColor", buf.toString());
                }
            }
            for (n = 0; n < widget.widgets.size(); n++)
            {
                Widget c = (Widget) widget.widgets.get(n);
                if (c.selected)
                {
                    hit = true;
                    c.element.setAttribute("fillColor", buf.toString());
                }
            }
            if (!hit)
            {
                widget.element.setAttribute("fillColor", buf.toString());
            }
        }
        else if (target instanceof ContainerNode)
        {
            ((ContainerNode) target).setValue("fillColor", buf.toString());
        }
        // Refreshes the editor on every path, even when the selection is none of the handled types
        // and nothing was changed.
        this.editor.refresh();
    }

}
