/*
 * List cell renderer that shows only a type icon, chosen by an integer parsed from the cell value.
 * The icon gets a two-pixel empty border and the toolbar selection color when selected.
 */
package com.report.doc;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class TitleCellRenderer implements ListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) {
        JLabel item = new JLabel(PathProvider.getTypeIcon(com.hg.util.NumberUtil.parseInt(value, 3)));

        item.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Unselected labels stay non-opaque, so the list's own background shows through them.
        if (isSelected) {
            item.setOpaque(true);
            item.setBackground(com.hg.swing.ToolBarUtil.getSelectionColor());
        }

        return item;
    }
}
