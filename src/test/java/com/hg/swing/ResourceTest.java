package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * Icons come from icons/NAME.png; a name without an image is a blank placeholder, and
 * "base&badge" draws the badge over the lower right quarter of the base. The test image
 * testred.png is a red square.
 */
public class ResourceTest {

	private static int pixel(ImageIcon icon, int x, int y) {
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		img.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		return img.getRGB(x, y);
	}

	@Test
	public void unknownNamesGiveABlankIconOfTheUsualSize() {
		ImageIcon icon = Resource.getIcon("no-such-icon");
		assertEquals(16, icon.getIconWidth());
		assertEquals(16, icon.getIconHeight());
		assertEquals(0, pixel(icon, 8, 8));
		assertSame(icon, Resource.getIcon("no-such-icon"));
	}

	@Test
	public void aBadgeIsDrawnOverTheLowerRightOfTheBase() {
		assertEquals(0xffff0000, pixel(Resource.getIcon("testred"), 3, 3));
		ImageIcon icon = Resource.getIcon("no-such-icon&testred");
		assertEquals(16, icon.getIconWidth());
		assertEquals(0, pixel(icon, 3, 3));
		assertEquals(0, pixel(icon, 12, 3));
		assertEquals(0xffff0000, pixel(icon, 12, 12));
		ImageIcon under = Resource.getIcon("testred&no-such-icon");
		assertEquals(0xffff0000, pixel(under, 12, 12));
	}
}
