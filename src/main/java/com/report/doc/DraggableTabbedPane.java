/*
 * Lets the user reorder tabs by dragging. The pane is both drag source and drop target for itself.
 * A drag gesture records the selected tab, and dragging over tabs selects the one under the
 * pointer. The drop moves the recorded tab to that selected position, along with its title, icon
 * and tab component.
 */
package com.report.doc;

import com.hg.swing.ArrayTransferable;
import java.awt.datatransfer.DataFlavor;


import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class DraggableTabbedPane extends JTabbedPane implements
	DropTargetListener, DragSourceListener, DragGestureListener {
	/**
	 * Index of the tab being dragged, or -1 when no drag started in this pane; because of this,
	 * drops begun elsewhere are ignored.
	 */
	private int dragIndex = -1;
	
	public DraggableTabbedPane() {
		new DropTarget(this, this);
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
			this, DnDConstants.ACTION_MOVE, this);
	}
	
	public void dragEnter(DropTargetDragEvent dtde) {
	}
	
	public void dragOver(DropTargetDragEvent dtde) {
		if (dragIndex >= 0) {
			for (int i = 0; i < getTabCount(); i++) {
				if (getBoundsAt(i).contains(dtde.getLocation())) {
					setSelectedIndex(i);
					break;
				}
			}
		}
	}
	
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
	
	public void dragExit(DropTargetEvent dte) {
	}
	
	public void drop(DropTargetDropEvent dtde) {
		if (dragIndex >= 0) {
			Component title = null;
			// tab components are looked up reflectively
			try {
				// Looked up by name; any failure leaves title null, and the tab then moves without
				// a tab component.
				title = (Component) getClass().getMethod(
					"getTabComponentAt", new Class[] { int.class }).invoke(
					this, new Object[] { new Integer(dragIndex) });
			} catch (Exception e) {
			}
			String s = getTitleAt(dragIndex);
			Icon icon = getIconAt(dragIndex);
			Component c = getComponentAt(dragIndex);
			// Removing first shifts later indices, and the tab is inserted at the index selected
			// after removal; its tooltip is not carried over.
			removeTabAt(dragIndex);
			int index = getSelectedIndex();
			insertTab(s, null, c, null, getSelectedIndex());
			setSelectedIndex(index);
			if (title != null) {
				try {
					getClass()
						.getMethod(
							"setTabComponentAt",
							new Class[] {
								int.class,
								Component.class }).invoke(this,
							new Object[] { new Integer(index), title });
				} catch (Exception e) {
				}
			}
			setIconAt(index, icon);
			dragIndex = -1;
		}
	}
	
	public void dragEnter(DragSourceDragEvent dsde) {
	}
	
	public void dragOver(DragSourceDragEvent dsde) {
	}
	
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}
	
	public void dragExit(DragSourceEvent dse) {
	}
	
	public void dragDropEnd(DragSourceDropEvent dsde) {
		dragIndex = -1;
	}
	
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Dragging needs at least two tabs, and the moved tab is the selected one. The
		// transferable carries its index as a string, which drop does not read.
		if (getTabCount() > 1) {
			dragIndex = getSelectedIndex();
			dge.startDrag(DragSource.DefaultMoveDrop, new ArrayTransferable(new Object[] {String.valueOf(dragIndex)}, new DataFlavor[] {DataFlavor.stringFlavor}));
		}
	}
}
