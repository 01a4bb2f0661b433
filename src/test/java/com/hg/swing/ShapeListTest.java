/*
 * Checks that a shape list honours multiSelect. With it on, one range selects all three items.
 * With it off, each new selection replaces the previous one, leaving only index 1.
 */
package com.hg.swing;

import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

import com.report.doc.Applyable;
import com.report.doc.ShapeList;

/**
 * A shape list picks one item or several, as multiSelect says.
 */
public class ShapeListTest {

	@Test
	public void singleSelectionKeepsTheLastPick() {
		// The image source only has to return some image, and a blank 8 by 8 one is enough here.
		ShapeList list = new ShapeList(new Applyable() {
			public BufferedImage getImage(Object item) {
				return new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			}
		});
		list.setListData(new Object[] {"a", "b", "c"});
		list.setSelectionInterval(0, 2);
		assertArrayEquals(new int[] {0, 1, 2}, list.getSelectedIndices());
		list.multiSelect = false;
		list.setSelectionInterval(0, 2);
		list.addSelectionInterval(1, 1);
		assertArrayEquals(new int[] {1}, list.getSelectedIndices());
	}
}
