/*
 * Builds the right-click popup for the doc editor: three table-editing actions (insert row, insert
 * column, merge/split), then a separator, then the document's shared cut, copy, copy-as, paste,
 * delete, select-all and search items. The table actions are created once and cached in a map, and
 * each looks at the current selection only when fired. The shared actions come from the
 * application's EditPopupMenu, and this class sets their keyboard accelerators. The constructor
 * has to store the application before it builds the items, because building the items and running
 * the actions both read it.
 */
package com.report.doc;

import com.hg.swing.BaseAction;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * The right click menu in the doc editor.
 */
public class DocContextMenu extends JPopupMenu {
	/**
	 * The application is read each time an action fires, so the actions always work on whatever is
	 * selected at that moment.
	 */
	Application doc;
	
	
	public DocContextMenu(Application doc) {
		super();
		// This assignment has to come before buildItems(), which calls doc.getPopupMenu() and
		// would fail on a null doc.
		this.doc = doc;
		ArrayList itemList = buildItems();
		for (int i = 0; i < itemList.size(); i++) {
			this.add((JMenuItem) itemList.get(i));
		}
		// Index 3 falls right after the three table actions that buildItems() adds first, so it
		// splits them from the shared clipboard items; reordering the list would move the
		// separator.
		this.add(new JPopupMenu.Separator(), 3);
	}
	
	
	
	
	
	
	/**
	 * Maps an action name ("insertRow", "insertCol", "merge") to its action; it stays null until
	 * the first getActions() call.
	 */
	private HashMap actions;
	
	/**
	 * Built lazily once and then reused. Each action acts on the selected table widget
	 * (SheetPanel), else casts the current element to ContainerNode when fired, so it throws
	 * ClassCastException if another element type is current.
	 */
	public HashMap getActions() {
		if (actions == null) {
			actions = new HashMap();
			actions.put("insertRow", new BaseAction(Messages.get("doc.InsertRow"), Resource.getIcon("addRow")) {
				public void actionPerformed(ActionEvent e) {
					if (doc.getSelection() instanceof SheetPanel)
						((SheetPanel) doc.getSelection()).insertRow();
					else
						((ContainerNode) doc.getSelection()).insertRow();
				}
			});
			actions.put("insertCol", new BaseAction(Messages.get("doc.InsertCol"), Resource.getIcon("addCol")) {
				public void actionPerformed(ActionEvent e) {
					if (doc.getSelection() instanceof SheetPanel)
						((SheetPanel) doc.getSelection()).insertColumn();
					else
						((ContainerNode) doc.getSelection()).insertColumn();
				}
			});
			actions.put("merge", new BaseAction(Messages.get("doc.MergeSplitCell"), Resource.getIcon("merge")) {
				public void actionPerformed(ActionEvent e) {
					// merges the selected range, or splits the spans inside it
					if (doc.getSelection() instanceof SheetPanel)
						((SheetPanel) doc.getSelection()).toggleMerge();
					else
						((ContainerNode) doc.getSelection()).getGrid().unmergeSelectedCells();
				}
			});
		}
		return actions;
	}
	
	
	/**
	 *  Build actions and combine them to a list. 
	 *  
	 *  @return  a list with the actions 
	 */
	private ArrayList buildItems() {
		ArrayList itemList = new ArrayList();
		
		BaseAction action;
		// private actions
		HashMap hashActions = getActions();
		// This order sets the menu order, and the constructor's separator index of 3 depends on
		// these three coming first.
		String[] actionNames = {"insertRow", "insertCol", "merge"};
		for (int i = 0; i < actionNames.length; i++) {
			action = (BaseAction) hashActions.get(actionNames[i]);
			itemList.add(new JMenuItem(action));
		}
		
		
		// shared actions of the document context
		HashMap docActions = ((EditPopupMenu) doc.getPopupMenu()).createActions();
		final JMenuItem mmCut = new JMenuItem((BaseAction) docActions.get("cut"));
		mmCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
		itemList.add(mmCut);
		final JMenuItem mmCopy = new JMenuItem((BaseAction) docActions.get("copy"));
		mmCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		itemList.add(mmCopy);
		// Groups the six copy formats under one submenu; unlike plain Copy, none of them gets an
		// accelerator.
		JMenu mmCopyAs = new JMenu(Messages.get("doc.CopyAs"));
		mmCopyAs.setIcon(Resource.getIcon("copy"));
		mmCopyAs.add(new JMenuItem((BaseAction) docActions.get("copyXml")));
		mmCopyAs.add(new JMenuItem((BaseAction) docActions.get("copyXmlFile")));
		mmCopyAs.add(new JMenuItem((BaseAction) docActions.get("copySvg")));
		mmCopyAs.add(new JMenuItem((BaseAction) docActions.get("copyTxt")));
		mmCopyAs.add(new JMenuItem((BaseAction) docActions.get("copyImg")));
		mmCopyAs.add(new JMenuItem((BaseAction) docActions.get("copyImgUri")));
		itemList.add(mmCopyAs);
		final JMenuItem mmPaste = new JMenuItem((BaseAction) docActions.get("paste"));
		mmPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		itemList.add(mmPaste);
		final JMenuItem mmDelete = new JMenuItem((BaseAction) docActions.get("delete"));
		// Delete takes no modifier (0), so the bare Delete key is shown as its shortcut.
		mmDelete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		itemList.add(mmDelete);
		final JMenuItem mmSelectAll = new JMenuItem((BaseAction) docActions.get("selectAll"));
		mmSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
		itemList.add(mmSelectAll);
		
		// The "search" action is shown as Find with Ctrl+F.
		final JMenuItem mmFind = new JMenuItem((BaseAction) docActions.get("search"));
		mmFind.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
		itemList.add(mmFind);
		
		return itemList;
	}
	
	
}
