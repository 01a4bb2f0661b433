/*
 * A tool bar button that builds a new popup on every click: a six-column grid of swatches, then
 * Clear, More and the optional extraButton. Every pick ends in choose, which stores the colour as
 * hex text ("" for none) and tells changeListener with this button as the source, so the listener
 * can read getName and getColor.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.hg.util.ColorUtil;
import com.hg.util.Messages;

/**
 * A tool bar button that picks a colour from a popup of swatches, a "more" chooser or "none".
 * The chosen colour is told to changeListener, with this button, named after its property, as
 * the source. extraButton, when set, is shown at the foot of the popup.
 */
public class ColorButton extends JButton {
	/**
	 * These 20 hex strings fill the six-column grid as three full rows and a fourth row of two.
	 */
	static final String[] SWATCHES = {"#000000", "#7f7f7f", "#c00000", "#ff0000", "#ffc000", "#ffff00",
		"#92d050", "#00b050", "#00b0f0", "#0070c0", "#002060", "#7030a0", "#ffffff", "#d9d9d9", "#f2dcdb",
		"#fde9d9", "#fff2cc", "#ebf1de", "#dbeef3", "#dce6f1"};

	public ChangeListener changeListener;
	public JButton extraButton;
	private String color;

	public ColorButton(String name, String tip, String iconName, Color color) {
		super(Resource.getIcon(iconName));
		setName(name);
		setToolTipText(tip);
		// A null colour is kept as "", the same value that Clear stores.
		this.color = color == null ? "" : ColorUtil.toHex(color);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPopup();
			}
		});
	}

	public String getColor() {
		return color;
	}

	void choose(String c) {
		color = c;
		// The colour is stored before the listener is told, so getColor already returns the new
		// value inside stateChanged.
		if (changeListener != null) changeListener.stateChanged(new ChangeEvent(this));
	}

	private void showPopup() {
		final JPopupMenu popup = new JPopupMenu();
		// Zero rows lets the grid add rows as needed for six columns.
		JPanel grid = new JPanel(new GridLayout(0, 6, 1, 1));
		for (int i = 0; i < SWATCHES.length; i++) {
			final String c = SWATCHES[i];
			JButton b = new JButton();
			b.setBackground(ColorUtil.parseColor(c, Color.WHITE));
			b.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			b.setPreferredSize(new java.awt.Dimension(16, 16));
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Each handler hides the popup first, so the listener, or the modal chooser in
					// More, runs with the menu closed.
					popup.setVisible(false);
					choose(c);
				}
			});
			grid.add(b);
		}
		JPanel foot = new JPanel(new GridLayout(0, 1));
		JButton none = new JButton(Messages.get("swing.Clear"));
		none.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popup.setVisible(false);
				choose("");
			}
		});
		foot.add(none);
		JButton more = new JButton(Messages.get("swing.More"));
		more.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popup.setVisible(false);
				// The chooser starts from the current colour, or white when that is empty or does
				// not parse; on cancel it returns null and the colour stays as it was.
				Color c = JColorChooser.showDialog(ColorButton.this, getToolTipText(), ColorUtil.parseColor(color, Color.WHITE));
				if (c != null) choose(ColorUtil.toHex(c));
			}
		});
		foot.add(more);
		// A Swing component has only one parent, so adding extraButton to each new popup moves it
		// out of the previous one.
		if (extraButton != null) foot.add(extraButton);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(grid, BorderLayout.CENTER);
		panel.add(foot, BorderLayout.SOUTH);
		popup.add(panel);
		// The popup opens at the button's left edge, just under its bottom.
		popup.show(this, 0, getHeight());
	}
}
