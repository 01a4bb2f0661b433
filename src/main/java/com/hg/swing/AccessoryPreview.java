package com.hg.swing;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A file chooser accessory that shows the selected image, scaled to fit.
 */
public class AccessoryPreview extends JLabel implements PropertyChangeListener {
	private static final int SIZE = 150;

	public AccessoryPreview(JFileChooser chooser) {
		setPreferredSize(new Dimension(SIZE, SIZE));
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) return;
		File f = (File) e.getNewValue();
		setIcon(null);
		if (f == null || !f.isFile()) return;
		ImageIcon icon = new ImageIcon(f.getPath());
		int w = icon.getIconWidth(), h = icon.getIconHeight();
		if (w <= 0 || h <= 0) return;
		if (w > SIZE || h > SIZE) {
			double s = Math.min((double) SIZE / w, (double) SIZE / h);
			icon = new ImageIcon(icon.getImage().getScaledInstance((int) (w * s), (int) (h * s), Image.SCALE_SMOOTH));
		}
		setIcon(icon);
	}
}
