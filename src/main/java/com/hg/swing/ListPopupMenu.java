package com.hg.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JPopupMenu;

/**
 * A context menu for a list: on the popup trigger it selects the row under the mouse, unless
 * that row is already selected, and opens there.
 */
public class ListPopupMenu extends JPopupMenu implements MouseListener {

	public void mousePressed(MouseEvent e) {
		popup(e);
	}

	public void mouseReleased(MouseEvent e) {
		popup(e);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	private void popup(MouseEvent e) {
		if (!e.isPopupTrigger()) return;
		if (e.getSource() instanceof JList) {
			JList list = (JList) e.getSource();
			int row = list.locationToIndex(e.getPoint());
			if (row >= 0 && !list.isSelectedIndex(row)) list.setSelectedIndex(row);
		}
		show(e.getComponent(), e.getX(), e.getY());
	}
}
