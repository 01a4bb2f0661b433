package com.report.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label showing a thumbnail. A big one scales its image to fill the label, keeping the aspect
 * ratio; a small one shows the image at its own size.
 */
public class ThumbnailLabel extends JLabel {
	private final boolean big;

	public ThumbnailLabel(boolean big) {
		this.big = big;
	}

	protected void paintComponent(Graphics g) {
		Icon icon = getIcon();
		if (!big || !(icon instanceof ImageIcon) || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
			super.paintComponent(g);
			return;
		}
		int w = getWidth(), h = getHeight();
		double s = Math.min((double) w / icon.getIconWidth(), (double) h / icon.getIconHeight());
		int iw = (int) (icon.getIconWidth() * s), ih = (int) (icon.getIconHeight() * s);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(((ImageIcon) icon).getImage(), (w - iw) / 2, (h - ih) / 2, iw, ih, null);
	}
}
