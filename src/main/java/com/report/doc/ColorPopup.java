/*
 * Offers 21 color icons and a gradient slider from one popup shared by all instances. The static
 * block paints the icons and builds the popup. showPopup points the shared callback at the opening
 * instance, which then stores the picked name as its value, updates its icon and fires a change.
 */
package com.report.doc;

import com.hg.swing.PopupButton;
import com.hg.util.Messages;
import com.hg.util.NumberUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorPopup extends PopupButton {
	public static JPopupMenu popup;
	public static ImageIcon[] icons = new ImageIcon[21];
	public static JComponent target;
	public static ActionListener callback;
	private static JSlider slider;
	
	static {
		// Icon 0 is plain gray. Icons 1 to 20 are painted by TextPainter.paintCell with a row and
		// column from a 5 by 4 grid; icon 6 gets (1, 1).
		for (int i = 0; i < icons.length; i++) {
			BufferedImage image = new BufferedImage(16, 16,
				BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			if (i > 0) {
				TextPainter.paintCell(g2d, (i - 1) / 4, (i - 1) % 4,
					new Rectangle(0, 0, 16, 16), Color.GRAY, Color.WHITE);
			}
			else {
				g2d.setColor(Color.GRAY);
				g2d.fillRect(0, 0, 16, 16);
			}
			g2d.dispose();
			icons[i] = new ImageIcon(image);
		}
		final ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (callback != null) {
					callback.actionPerformed(e);
				}
				popup.setVisible(false);
			}
		};
		popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());
		JButton button = new JButton();
		// The top button carries the empty name and the grid buttons "1" to "20"; these names
		// become the stored value.
		button.setName("");
		button.setIcon(icons[0]);
		button.addActionListener(listener);
		popup.add(button, BorderLayout.NORTH);
		JPanel gridPanel = new JPanel(new GridLayout(5, 4));
		for (int i = 1; i < icons.length; i++) {
			button = new JButton(icons[i]);
			button.setName(String.valueOf(i));
			button.addActionListener(listener);
			gridPanel.add(button);
		}
		popup.add(gridPanel, BorderLayout.CENTER);
		
		slider = new JSlider();
		slider.setToolTipText(Messages.get("doc.ColorGradual"));
		slider.setMinimum(0);
		slider.setMaximum(100);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The slider stores its value as "N%" in its own name, so getColorName on it
				// yields "40%". Unlike the buttons, it leaves the popup open.
				slider.setName(slider.getValue() + "%");
				if (callback != null) {
					callback.actionPerformed(new ActionEvent(e.getSource(), 0,
						""));
				}
			}
		});
		popup.add(slider, BorderLayout.SOUTH);
		
	}
	
	public void setValue(String color) {
		super.setValue(color);
		Icon icon = getIcon(color);
		button.setIcon(icon);
	}
	
	public static String getColorName(Object source) {
		if (source instanceof JComponent) {
			return ((JComponent) source).getName();
		}
		else {
			return "0";
		}
	}
	
	public static Icon getIcon(String color) {
		int i = NumberUtil.parseInt(color);
		// Anything outside 0 to 20, such as "25", falls back to the gray icon 0.
		if (i < 0 || i >= icons.length) {
			i = 0;
		}
		Icon icon = icons[i];
		return icon;
	}
	
	protected void showPopup() {
		// Replaced on each opening, so events reach only the instance that opened the popup last.
		callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValue(getColorName(e.getSource()));
				fireValueChanged();
			}
		};
		popup.show(this, 0, getHeight());
	}
}
