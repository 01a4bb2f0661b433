/*
 * Lets the user pick a path on the server. showDialog lists the current folder through the
 * browser's connection and puts that folder in the field. Selecting a list entry rewrites the
 * field with the entry's full path. A double click on a folder entry makes it the current folder
 * and lists it. onOk copies the field into path and passes on to the base dialog only when the
 * path is not empty. The dir field is the state that child, open and listFolder share.
 */
package com.hg.doc.client;

import com.hg.swing.PropertyItem;
import com.hg.swing.Dialogs;
import com.hg.util.Messages;
import com.report.doc.BaseDialog;
import com.report.doc.DocBrowser;
import com.report.doc.Document2;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Chooses a path on the server: the list shows the current folder ("../" goes up, a folder opens
 * on a double click), the field holds the chosen path. A path typed with a leading ":" is used as
 * it is.
 */
public class PathDialog extends BaseDialog {
	public String path = "";
	private DocBrowser browser;
	private String dir;
	private DefaultListModel entries = new DefaultListModel();
	private JList list = new JList(entries);

	public PathDialog(DocBrowser browser, Document2 session, String dir) {
		super(browser);
		this.browser = browser;
		// A null start folder becomes "", which child and listFolder treat as the server's root.
		this.dir = dir == null ? "" : dir;
		setTitle(Messages.get("doc.ChoosePath"));
		items.add(new PropertyItem("path", Messages.get("doc.Path"), new JTextField()));
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(createItemPanel(), BorderLayout.NORTH);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(400, 360);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (list.getSelectedValue() != null) {
					// The field gets the entry joined to the current folder, not just its name, so
					// that the path can be used as it stands.
					setItemValue("path", child((String) list.getSelectedValue()));
				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				String entry = (String) list.getSelectedValue();
				// Only folder entries end in "/", as listFolder builds them, so a double click on
				// a file only leaves its path in the field.
				if (e.getClickCount() == 2 && entry != null && entry.endsWith("/")) {
					open(entry);
				}
			}
		});
	}

	/**
	 * For "../", dir is cut at its last slash: "a/b" gives "a", and "a" gives "" because
	 * lastIndexOf is -1. Otherwise the trailing slash is dropped and the name is joined: dir "a"
	 * with "c/" gives "a/c", and dir "" gives "c".
	 */
	private String child(String entry) {
		if (entry.equals("../")) {
			return dir.lastIndexOf('/') > 0 ? dir.substring(0, dir.lastIndexOf('/')) : "";
		}
		String name = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
		return dir.length() == 0 ? name : dir + "/" + name;
	}

	/** Shows the folder that the entry names. */
	public void open(String entry) {
		dir = child(entry);
		listFolder();
	}

	private void listFolder() {
		entries.clear();
		// The root has no parent, so "../" is offered only below it.
		if (dir.length() > 0) {
			entries.addElement("../");
		}
		try {
			List dirs = browser.connection.listDir(dir);
			for (int i = 0; i < dirs.size(); i++) {
				// The trailing "/" is what child and the double-click handler use to tell folders
				// from files.
				entries.addElement(((Map) dirs.get(i)).get("NAME") + "/");
			}
			List files = browser.connection.listFiles(dir, 0, Integer.MAX_VALUE, "");
			for (int i = 0; i < files.size(); i++) {
				entries.addElement(((Map) files.get(i)).get("NAME"));
			}
		} catch (Exception e) {
			Dialogs.showError(this, e);
		}
	}

	/**
	 * Shows the dialog modal; confirmed and path tell the choice.
	 */
	public void showDialog() {
		// Resetting confirmed keeps an earlier OK from carrying over into this showing.
		confirmed = false;
		listFolder();
		setItemValue("path", dir);
		centerWindow();
		setVisible(true);
	}

	protected void onOk() {
		path = getItemValue("path");
		// An empty field keeps the dialog open; path is still overwritten with "".
		if (path.length() > 0) {
			super.onOk();
		}
	}
}
