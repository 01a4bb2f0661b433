package com.hg.doc.client.tree;

import com.hg.swing.Dialogs;
import com.hg.util.Messages;
import com.report.doc.DocBrowser;

import java.util.Map;

/**
 * A folder or a file on the server, shown as one node of the browser's tree. The server's root
 * folder has the empty name and path.
 */
public class TreeItem {
	public String name;
	public String path;
	public boolean folder;
	/** The server's listing row of a file: NAME, SIZE, DATE. */
	public Map row;
	/** The name of the folder that addChild made last. */
	public String newChild;
	private DocBrowser browser;

	public TreeItem(DocBrowser browser, String name, String path, boolean folder) {
		this.browser = browser;
		this.name = name;
		this.path = path;
		this.folder = folder;
	}

	public TreeItem child(String childName, boolean childFolder) {
		return new TreeItem(browser, childName, path.length() == 0 ? childName : path + "/" + childName, childFolder);
	}

	/**
	 * Asks for a name and makes a folder of that name in this folder.
	 */
	public void addChild() {
		if (!folder) {
			return;
		}
		String childName = Dialogs.prompt(browser, Messages.get("doc.FolderName"), "");
		if (childName != null && childName.trim().length() > 0) {
			try {
				browser.connection.makeDir(child(childName.trim(), true).path);
				newChild = childName.trim();
			} catch (Exception e) {
				Dialogs.showError(browser, e);
			}
		}
	}

	/**
	 * Removes this folder or file from the server, then shows the parent folder again.
	 */
	public void delete() {
		try {
			browser.connection.removeFile(path);
			browser.selectParent();
		} catch (Exception e) {
			Dialogs.showError(browser, e);
		}
	}

	public String toString() {
		if (name.length() == 0) {
			return browser.connection.isConnected() ? browser.connection.getBaseUrl() : Messages.get("doc.Server");
		}
		return name;
	}
}
