/*
 * A library panel whose items are changed through a ValueEditor rather than edited in the list.
 * The constructor swaps the replace button for an edit button. editItem and addFromSelection open
 * the editor, and on confirm both store the built element, save the library and refresh the list.
 */
package com.report.doc;

import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class ImageLibraryPanel extends BaseLibraryPanel {
	protected String getDefaultPath() {
		return defaultName;
	}
	
	/**
	 * The library file is img.xdoc in the application directory, and getDefaultPath returns it.
	 */
	public static String defaultName = PathProvider.getAppDir() + "/img.xdoc";
	
	public ImageLibraryPanel(Application application, String name) {
		super(application, name);
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editItem();
			}
		};
		list.editable = false;
		list.setEditable(false);
		mainToolBar.remove(replaceButton);
		JButton editButton = new JButton(Resource.getIcon("edit"));
		editButton.setToolTipText(Messages.get("swing.Edit")); //$NON-NLS-1$
		editButton.addActionListener(listener);
		mainToolBar.add(editButton, 2);
	}
	
	/**
	 * Left empty, so this panel inserts nothing into the page.
	 */
	protected void insertSelectedIntoPage() {
	}
	
	/** The selected item's xdoc text, which an image source draws as its picture; null when none is selected. */
	public String selectImage() {
		int index = getSelectedIndex(true);
		return index < 0 ? null : (String) getElementData(index);
	}
	
	protected void editItem() {
		int index = getSelectedIndex(true);
		if (index >= 0) {
			Object item = items.get(index);
			// Items that are not DocElements open with empty text.
			String value = "";
			ValueEditor editor = new ValueEditor(this.editor);
			if (item instanceof DocElement) {
				value = Converter.toText((DocElement) item);
			}
			editor.load(value);
			editor.refresh();
			// confirmed is read as soon as refresh returns; only a confirmed edit replaces the
			// item.
			if (editor.confirmed) {
				items.set(index, editor.buildResultBox());
				saveDocument();
				refreshList();
			}
		}
	}
	
	public void addFromSelection() throws HgException {
		ValueEditor editor = new ValueEditor(this.editor);
		editor.load("");
		editor.refresh();
		if (editor.confirmed) {
			// The new element goes before the selected item, or at the end when nothing is
			// selected.
			int index = getSelectedIndex(false);
			if (index < 0) {
				index = items.size();
			}
			DocElement element = editor.buildResultBox();
			items.add(index, element);
			saveDocument();
			refreshList();
			onAdded(element);
		}
	}
	
	protected String getLibDir() {
		return "img";
	}
	
	protected void buildUi() {
		super.buildUi();
	}
	
	protected String getLibName() {
		return Messages.get("doc.ImageLibrary"); //$NON-NLS-1$
	}
}
