package com.hg.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The header of a group of rows in a property panel. A click hides or shows the rows it heads,
 * found by their property names among the panel's components.
 */
public class GroupLabel extends JLabel {
	private final List names;
	private boolean collapsed;

	public GroupLabel(String text, String[] names) {
		super(text);
		this.names = Arrays.asList(names);
		setFont(getFont().deriveFont(Font.BOLD));
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getForeground()));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				toggle();
			}
		});
	}

	void toggle() {
		collapsed = !collapsed;
		Container parent = getParent();
		if (parent == null) return;
		Component[] cs = parent.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] != this && cs[i].getName() != null && names.contains(cs[i].getName())) {
				cs[i].setVisible(!collapsed);
			}
		}
		parent.revalidate();
	}
}
