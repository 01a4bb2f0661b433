package com.hg.swing;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Icons by name. An icon is read from icons/NAME.png or icons/NAME.gif beside this class; a name
 * with no image gives a blank placeholder of the usual icon size. "base&badge" draws the badge
 * icon at half size over the lower right corner of the base icon.
 */
public class Resource {
	private static final int ICON_SIZE = 16;

	private static final Map<String, ImageIcon> cache = new HashMap<String, ImageIcon>();

	public static synchronized ImageIcon getIcon(String name) {
		ImageIcon icon = cache.get(name);
		if (icon == null) {
			int amp = name.indexOf('&');
			if (amp >= 0) {
				icon = compose(getIcon(name.substring(0, amp)), getIcon(name.substring(amp + 1)));
			} else {
				icon = load(name);
			}
			cache.put(name, icon);
		}
		return icon;
	}

	private static ImageIcon load(String name) {
		URL url = Resource.class.getResource("icons/" + name + ".png");
		if (url == null) url = Resource.class.getResource("icons/" + name + ".gif");
		if (url != null) return new ImageIcon(url);
		return new ImageIcon(new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB));
	}

	private static ImageIcon compose(ImageIcon base, ImageIcon badge) {
		int w = Math.max(base.getIconWidth(), 1), h = Math.max(base.getIconHeight(), 1);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(base.getImage(), 0, 0, null);
		Image b = badge.getImage();
		g.drawImage(b, w / 2, h / 2, w - w / 2, h - h / 2, null);
		g.dispose();
		return new ImageIcon(img);
	}
}
