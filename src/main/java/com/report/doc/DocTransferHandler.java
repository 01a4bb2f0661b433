/*
 * Lets a library panel serve as a drag source and a drop target. Dragging out copies the selected
 * item's stored text as a plain string, with copy as the only action. Dropped files are opened as
 * documents and their layers inserted at the head of the list; a dropped string is parsed into one
 * shape inserted at index 0. Each drop refreshes the list and saves the library document, and an
 * error is shown in a dialog and fails the drop.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags a library's items out as their xdoc text, and takes documents (files or xdoc text) in.
 */
public class DocTransferHandler extends TransferHandler {
	private final BaseLibraryPanel library;

	public DocTransferHandler(BaseLibraryPanel library) {
		this.library = library;
	}

	public int getSourceActions(JComponent c) {
		return COPY;
	}

	protected Transferable createTransferable(JComponent c) {
		int index = library.getSelectedIndex(false);
		// With no selection the transferable is null, so no drag starts.
		return index < 0 ? null : new StringSelection((String) library.getElementData(index));
	}

	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(DataFlavor.stringFlavor) || flavors[i].equals(DataFlavor.javaFileListFlavor)) {
				return true;
			}
		}
		return false;
	}

	public boolean importData(JComponent c, Transferable t) {
		try {
			// File lists are checked first, so a drop offering both flavors is taken as files.
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				java.util.List files = (java.util.List) t.getTransferData(DataFlavor.javaFileListFlavor);
				for (int i = 0; i < files.size(); i++) {
					importFile(((java.io.File) files.get(i)).getPath(), 0);
				}
				return true;
			}
			String text = (String) t.getTransferData(DataFlavor.stringFlavor);
			library.insertElement(0, ImageLoader.parseShapeText(library.document, text));
			library.refreshList();
			library.saveDocument();
			return true;
		} catch (Exception e) {
			Dialogs.showError(library, e);
			return false;
		}
	}

	/** Puts the elements of a document file into the library at index. */
	public void importFile(String fileName, int index) throws Exception {
		DocumentContext doc = ImageLoader.openDoc(fileName);
		java.util.ArrayList all = new java.util.ArrayList(doc.primaryLayers);
		all.addAll(doc.secondaryLayers);
		// Walking backwards while inserting at one fixed index keeps the document's order: layers
		// A, B insert B then A before it, giving A, B.
		for (int i = all.size() - 1; i >= 0; i--) {
			DocElement box = all.get(i) instanceof DocElement ? (DocElement) all.get(i) : null;
			// A layer that is not an element is wrapped in a blank element, so the library holds
			// only elements.
			if (box == null) {
				box = new DocElement(library.document);
				box.name = "__blank";
				box.children.add(all.get(i));
			}
			library.insertElement(index, box);
		}
		library.refreshList();
		library.saveDocument();
	}
}
