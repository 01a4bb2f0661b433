/*
 * Popup menu of image filters, grouped into four submenus plus a final item for no filter. Each
 * item's component name holds its filter key, or the empty string for none. Every item's
 * ActionEvent is passed unchanged to the listener given at construction, which can read the key
 * from the event's source item.
 */
package com.report.doc;

import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FilterMenu extends JPopupMenu implements ActionListener {
    private ActionListener listener;

    private Map labels;

    public FilterMenu(ActionListener l) {
        listener = l;
        // Maps filter keys to display labels; a key missing from this map gives its menu item a
        // null label.
        labels = FilterFactory.getFilterMap();

        JMenu m1 = new JMenu(Messages.get("doc.FilterColor"));
        m1.setIcon(Resource.getIcon("color"));
        add(m1);
        addFilterItem(m1, "transparent");
        addFilterItem(m1, "gradual");
        addFilterItem(m1, "gray");
        addFilterItem(m1, "bin");
        addFilterItem(m1, "quantize");
        addFilterItem(m1, "contrast");
        addFilterItem(m1, "invert");
        addFilterItem(m1, "replace");

        JMenu m2 = new JMenu(Messages.get("doc.FilterDistort"));
        m2.setIcon(Resource.getIcon("distort"));
        add(m2);
        addFilterItem(m2, "scale");
        addFilterItem(m2, "fliph");
        addFilterItem(m2, "flipv");
        addFilterItem(m2, "fliphv");
        addFilterItem(m2, "rotate");
        addFilterItem(m2, "shear");
        addFilterItem(m2, "perspective");
        addFilterItem(m2, "mirror");
        addFilterItem(m2, "twirl");
        addFilterItem(m2, "circle");
        addFilterItem(m2, "kaleidoscope");

        JMenu m3 = new JMenu(Messages.get("doc.FilterSun"));
        m3.setIcon(Resource.getIcon("sun"));
        add(m3);
        addFilterItem(m3, "glow");
        addFilterItem(m3, "light");
        addFilterItem(m3, "glint");
        addFilterItem(m3, "shadow");
        addFilterItem(m3, "blur");
        addFilterItem(m3, "chrome");

        JMenu m4 = new JMenu(Messages.get("doc.FilterOther"));
        m4.setIcon(Resource.getIcon("three"));
        add(m4);
        addFilterItem(m4, "3d");
        addFilterItem(m4, "sharpen");
        addFilterItem(m4, "edge");
        addFilterItem(m4, "emboss");
        addFilterItem(m4, "feedback");
        addFilterItem(m4, "weave");
        addFilterItem(m4, "crystallize");
        addFilterItem(m4, "oil");
        addFilterItem(m4, "dissolve");

        JMenuItem m = new JMenuItem(Messages.get("doc.FilterNone"), Resource.getIcon("clear"));
        m.addActionListener(this);
        // The empty name tells the receiving listener that no filter is chosen.
        m.setName("");
        add(m);
    }

    private void addFilterItem(JMenu pm, String name) {
        JMenuItem m = new JMenuItem((String)labels.get(name));
        m.addActionListener(this);
        // The key, not the label, goes into the name, so the listener identifies the filter
        // regardless of the label text.
        m.setName(name);
        pm.add(m);
    }

    public void actionPerformed(ActionEvent e) {
        // Forwards the original event, so its source is still the clicked menu item.
        listener.actionPerformed(e);
    }

}
