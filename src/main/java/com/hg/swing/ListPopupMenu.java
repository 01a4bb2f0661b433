package com.hg.swing;

import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

/**
 * A context menu for a list: on the popup trigger it selects the row under the mouse, unless
 * that row is already selected, and opens there.
 */
public class ListPopupMenu extends JPopupMenu implements MouseListener {
	private JList list;

	/** Starts with Copy (through the list's transfer handler) and Select all. */
	public ListPopupMenu() {
		JMenuItem copy = new JMenuItem(Messages.get("swing.Copy"), Resource.getIcon("copy"));
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (list != null)
					TransferHandler.getCopyAction().actionPerformed(new ActionEvent(list, e.getID(), "copy"));
			}
		});
		add(copy);
		JMenuItem selectAll = new JMenuItem(Messages.get("swing.SelectAll"));
		selectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (list != null && list.getModel().getSize() > 0)
					list.setSelectionInterval(0, list.getModel().getSize() - 1);
			}
		});
		add(selectAll);
	}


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
			list = (JList) e.getSource();
			int row = list.locationToIndex(e.getPoint());
			if (row >= 0 && !list.isSelectedIndex(row)) list.setSelectedIndex(row);
		}
		show(e.getComponent(), e.getX(), e.getY());
	}
}
