package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import org.junit.Test;

import com.report.doc.ToolBar;

/**
 * A tool bar too narrow for its components moves the last ones, a combo included, behind an
 * overflow button (a combo as a menu of its items), and takes them back, in order, once it is wide enough.
 */
public class ToolBarOverflowTest {

	private static JButton button(String name) {
		JButton b = new JButton(name);
		b.setPreferredSize(new Dimension(40, 24));
		b.setMaximumSize(b.getPreferredSize());
		return b;
	}

	@Test
	public void componentsOverflowAndComeBack() {
		ToolBar bar = new ToolBar("test");
		JButton first = button("a");
		ComboBox combo = new ComboBox();
		combo.addItem("x");
		combo.setPreferredSize(new Dimension(60, 24));
		combo.setMaximumSize(combo.getPreferredSize());
		JButton last = button("c");
		bar.add(first);
		bar.add(combo);
		bar.add(last);
		bar.setBounds(0, 0, 400, 30);
		bar.setBounds(0, 0, 90, 30);
		assertNull(combo.getParent());
		assertTrue(last.getParent() instanceof JPopupMenu);
		assertSame(first, bar.getComponent(0));
		assertEquals(2, bar.getComponentCount());
		bar.setBounds(0, 0, 400, 30);
		assertEquals(3, bar.getComponentCount());
		assertSame(combo, bar.getComponent(1));
		assertSame(last, bar.getComponent(2));
	}
}
