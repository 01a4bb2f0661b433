package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that opens its menu below itself. The other form is a small delete button, as in a
 * menu entry, that reports a click to the given listener.
 */
public class MenuButton extends JButton {
	public JPopupMenu menu = new JPopupMenu();

	public MenuButton(String label) {
		super(label);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menu.show(MenuButton.this, 0, getHeight());
			}
		});
	}

	/**
	 * An icon button, with label as its tooltip.
	 */
	public MenuButton(String label, String iconName) {
		this((String) null);
		setIcon(Resource.getIcon(iconName));
		setToolTipText(label);
	}

	public MenuButton(ActionListener remove) {
		super(Resource.getIcon("delete"));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setMargin(new java.awt.Insets(0, 0, 0, 0));
		addActionListener(remove);
	}

	public JPopupMenu getPopupMenu() {
		return menu;
	}
}
