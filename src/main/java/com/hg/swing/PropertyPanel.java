package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel of named properties, one PropertyItem a row: the label on the left and the editor on
 * the right; a GroupLabel row spans both columns. Values are read and written by property name.
 */
public class PropertyPanel extends JPanel {
	public ArrayList propertyItems = new ArrayList();

	public void addProperty(PropertyItem item) {
		propertyItems.add(item);
	}

	/**
	 * Lays the current items out in this panel.
	 */
	public void build() {
		removeAll();
		setLayout(new BorderLayout());
		add(createPanel(), BorderLayout.CENTER);
		revalidate();
	}

	/**
	 * A new panel holding the current items. Each editor and its label are named after the
	 * property, so that an event source tells which property it edits.
	 */
	public JPanel createPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(1, 2, 1, 2);
		c.fill = GridBagConstraints.BOTH;
		boolean weighted = false;
		for (int i = 0; i < propertyItems.size(); i++) {
			PropertyItem item = (PropertyItem) propertyItems.get(i);
			c.gridy = i;
			c.weighty = item.weight;
			weighted |= item.weight > 0;
			if (item.height > 0) {
				item.editor.setPreferredSize(new Dimension(item.editor.getPreferredSize().width, item.height));
			}
			item.editor.setName(item.name);
			if (item.tip != null) item.editor.setToolTipText(item.tip);
			if (item.editor instanceof GroupLabel) {
				c.gridx = 0;
				c.gridwidth = 2;
				c.weightx = 1;
				panel.add(item.editor, c);
				c.gridwidth = 1;
				continue;
			}
			JLabel label = new JLabel(item.label);
			label.setName(item.name);
			// in a narrow panel the labels give way to the editors
			label.setMinimumSize(new Dimension(40, label.getPreferredSize().height));
			c.gridx = 0;
			c.weightx = 0;
			panel.add(label, c);
			c.gridx = 1;
			c.weightx = 1;
			panel.add(item.editor, c);
		}
		if (!weighted) {
			// the rows keep their heights and the spare space stays below them
			c.gridy = propertyItems.size();
			c.weighty = 1;
			panel.add(new JLabel(), c);
		}
		return panel;
	}

	public PropertyItem getItem(String name) {
		for (int i = 0; i < propertyItems.size(); i++) {
			PropertyItem item = (PropertyItem) propertyItems.get(i);
			if (item.name.equals(name)) return item;
		}
		return null;
	}

	/**
	 * The named property's value, or "" when there is no such property.
	 */
	public String getValue(String name) {
		PropertyItem item = getItem(name);
		return item == null ? "" : item.getValue();
	}

	public void setValue(String name, String value) {
		PropertyItem item = getItem(name);
		if (item != null) item.setValue(value);
	}

	public boolean isBlank(String name) {
		return getValue(name).trim().length() == 0;
	}
}
