package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.doc.client.LoginDialog;
import com.hg.doc.client.PathDialog;
import com.hg.doc.client.tree.DocTree;
import com.hg.doc.client.tree.DocTreeNode;
import com.hg.doc.client.tree.TreeItem;
import com.hg.swing.Resource;
import com.hg.swing.BaseAction;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.hg.swing.ToolBarUtil;
import com.hg.util.Messages;
import com.hg.util.MapUtil;

/**
 * A component for browsing through XDoc repositories.
 * 
 * Contains an action bar in the north, a tree view in a scroll pane in the center
 * and a status label in the south, with a detail panel on the right.
 */
public class DocBrowser extends JComponent {
	public JToolBar toolBar;

	public JPanel detailPanel;
	private JSplitPane splitPane;
	public DocTree tree;

	public boolean standalone = false;

	public Document2 session;
	public ServerClient connection;

	private LoginDialog loginDialog;
	private AbstractButton loginButton;
	private JToolBar actionBar;
	private JLabel statusLabel;
	private boolean loginPending = true;

	private Map cache = new HashMap();


	/**
	 * Refreshes the DocBrowsers selection
	 */
	public void refreshSelection() {
		// Clearing and then restoring the same path fires selection events, so updateDetailPanel
		// runs again even though the selection did not change.
		TreePath path = tree.getSelectionPath();
		tree.clearSelection();
		tree.setSelectionPath(path);
	}


	/**
	 * Returns the selected node in the tree or 
	 * the first node, if no selection has been made.
	 */
	public DocTreeNode getSelectedNode() {
		// With no selection this falls back to the root's first child, so the root must have at
		// least one child or getChildAt throws.
		return tree.getSelectionPath() != null ? (DocTreeNode)tree.getSelectionPath().
				getLastPathComponent() : (DocTreeNode)((DefaultMutableTreeNode)
						tree.getModel().getRoot()).getChildAt(0);
	}


	/**
	 * Returns the name of the currently selected node.
	 */
	public String getSelectedName() {
		return ((TreeItem)getSelectedNode().getUserObject()).name;
	}


	/**
	 * Reloads the currently selected node
	 * and updates the detail panel.
	 */
	public void reloadSelected() {
		try {
			getSelectedNode().reload();
			tree.updateUI();
			updateDetailPanel();
		} catch (HgException e) {
			Dialogs.showError(e);
		}
	}


	/**
	 * Reloads the parent node of the currently selected node
	 * and selects it.
	 */
	public void selectParent() {
		try {
			DocTreeNode node = (DocTreeNode)getSelectedNode().getParent();
			if (node != null) {
				node.reload();
				// The parent is reloaded before it is selected, so the detail panel shows current
				// data.
				tree.setSelectionPath(new TreePath(node.getPath()));
				tree.updateUI();
			}
		} catch (Exception e) {
			Dialogs.showError(e);
		}
	}

	/**
	 * Closes the DocBrowser.
	 * Saves the settings.
	 * Terminates the application if running standalone.
	 */
	public void close() {
		// Settings are saved before a possible System.exit.
		AppSettings.save();
		if (standalone) {
			// Disconnect failures are ignored, so the application always exits.
			try {
				if (connection.isConnected()) {
					connection.disconnect();
				}
			} catch (Exception e) {
			}
			System.exit(0);
		} else {
			setVisible(false);
		}
	}


	/**
	 * Creates a DocBrowser
	 */
	public DocBrowser() {
		setLayout(new BorderLayout());

		//Initialize the server connection
		connection = new ServerClient();
		loginDialog = new LoginDialog(this);
		loginButton = new JButton();
		loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tryLogin(false);
			}
		});

		//Create the splitpane
		splitPane = new JSplitPane();
		splitPane.setDividerSize(6);
		splitPane.setDividerLocation(240);

		tree = new DocTree(this);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				updateDetailPanel();
			}
		});


		JPanel treePanel = new JPanel();

		//Create the action bar
		actionBar = new ToolBar();
		actionBar.add(loginButton);

		actionBar.setRollover(true);
		actionBar.add(new BaseAction(Messages.get("swing.Add"),
		Resource.getIcon("add")) {
			public void actionPerformed(ActionEvent e) {
				((TreeItem)getSelectedNode().getUserObject()).addChild();
				// The selected node is reloaded before the new child is selected, so the child
				// already exists in the tree.
				reloadSelected();
				try {
					getSelectedNode().selectNewChild();
				} catch (HgException e2) {
					Dialogs.showError(e2);
				}
			}
		});
		BaseAction deletaAction = new BaseAction(Messages.
				get("swing.Delete"), Resource.getIcon("delete")) {
			public void actionPerformed(ActionEvent e) {
				// Items with an empty name are never deleted.
				if (((TreeItem)getSelectedNode().
						getUserObject()).name.length() > 0) {
					if (Dialogs.confirmDelete(DocBrowser.this)) {
						((TreeItem)getSelectedNode().
								getUserObject()).delete();
					}
				}
			}
		};
		actionBar.add(deletaAction);
		actionBar.add(new BaseAction(Messages.
				get("swing.Refresh"), Resource.getIcon("refresh")) {
			public void actionPerformed(ActionEvent e) {
				reloadSelected();
			}
		});
		actionBar.add(new BaseAction(
				Messages.get("doc.ServerInfo"),
				Resource.getIcon("server&about"), DocBrowser.this) {
			public void actionPerformed(ActionEvent e) {
				showServerInfo();
			}
		});

		//End action bar creation

		tree.getActionMap().put("delete", deletaAction);
		tree.getInputMap().put(KeyStroke.getKeyStroke(
				KeyEvent.VK_DELETE, 0), "delete");
		treePanel.setLayout(new BorderLayout());
		treePanel.add(actionBar, BorderLayout.NORTH);
		treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
		JToolBar statusBar = new JToolBar();
		statusBar.setFloatable(false);
		statusLabel = new JLabel();
		statusBar.setBorder(ToolBarUtil.getStatusBorder());
		statusLabel.setPreferredSize(
				new Dimension(0, ToolBarUtil.getStatusHeight()));
		statusBar.add(statusLabel);
		treePanel.add(statusBar, BorderLayout.SOUTH);
		// A zero minimum size lets the divider move all the way to either edge.
		treePanel.setMinimumSize(new Dimension(0, 0));
		splitPane.add(treePanel, JSplitPane.LEFT);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		detailPanel = new JPanel();
		detailPanel.setBorder(BorderFactory.createEmptyBorder());
		splitPane.add(detailPanel, JSplitPane.RIGHT);
		detailPanel.setMinimumSize(new Dimension(0, 0));
		add(splitPane, BorderLayout.CENTER);

		//Finish splitpane creation
		updateLoginState();
	}


	/**
	 * Updates text and icons on buttons and the status bar, 
	 * shows or hides buttons according to the server connection
	 * state.
	 */
	private void updateLoginState() {
		boolean loggedIn = connection.isConnected();
		if (loggedIn) {
			loginButton.setIcon(
					Resource.getIcon("privilege&delete"));
			loginButton.setToolTipText(
					Messages.get("doc.CancelLogin"));
			Map info = connection.getInfo();
			statusLabel.setText(new StringBuffer(" ").append(
					MapUtil.getString(info, "mail", "")).toString());
		} else {
			loginButton.setIcon(Resource.getIcon("privilege"));
			loginButton.setToolTipText(Messages.get("doc.Login"));
			statusLabel.setText(" ");
		}
		// Index 0 is the login button, added first, so it stays visible; every later action is
		// shown only while connected.
		for (int i = 1, length = actionBar.getComponentCount(); 
				i < length; i++) {
			actionBar.getComponent(i).setVisible(loggedIn);
		}
	}


	/**
	 * Shows the key dialog
	 */
	public void showKeyDialog() {
		loginDialog.setItemValue("key", "");
		loginDialog.setVisible(true);
	}

	/**
	 * Logs into or out of the XDoc server
	 */
	private void tryLogin(boolean rethrow) {
		if (connection.isConnected()) {
			try {
				connection.disconnect();
			} catch (Exception e3) {
			}
		} else {
			// In SaaS mode, with no server key, no key typed in and no active session, the dialog
			// is not opened in pending mode.
			if (!rethrow && ImageLoader.getSaas()) {
				if (SysMgr.
						getProperty("serverKey", null) == null && 
						loginDialog.getItemValue("key").length() == 0 &&
						(session == null || !session.isActive())) {
					loginPending = false;
				}
			}
			loginDialog.showLogin(loginPending);
			// Pending mode applies to the first login attempt only; every later call passes false
			// unless something sets the flag again.
			loginPending = false;
			if (connection.isConnected()) {
				try {
					// Path dialogs are cached per session, so each new login drops them and
					// resolvePath builds them again for the current session.
					cache.clear();
				} catch (Exception e4) {
					Dialogs.showError(e4);
				}
			}
		}
		updateLoginState();
		// The tree is reset to its first row and reloaded only when no document session is active.
		if (session == null || !session.isActive()) {
			tree.setSelectionRow(0);
			reloadSelected();
			tree.expandRow(0);
		}
	}


	/**
	 * Shows informations about the XDoc server.
	 */
	public void showServerInfo() {
		if (ensureConnection() != null) {
			try {
				JTextArea infoTextArea = new JTextArea(connection.getAbout());    
				infoTextArea.setEditable(false);
				JOptionPane.showMessageDialog(this, new JScrollPane(infoTextArea),
						Messages.get("doc.ServerInfo"),
						JOptionPane.INFORMATION_MESSAGE,
						Resource.getIcon("logo"));  
			} catch (Exception e) {
				Dialogs.showError(this, e);
			}
		}
	}

	public static void openWindow() {
		showFrame(false);
	}

	/**
	 * Opens a DocBrowser in a new JFrame
	 * @param standalone whether to close the application 
	 * when DocBrowser.close() is called
	 */
	public static void showFrame(boolean standalone) {
		final JFrame frame = new JFrame();
		if (standalone) {
			ToolBarUtil.install(frame);
		}
		frame.setTitle("XDOC Client12.8.2");
		// Closing the window is routed to client.close(), which either exits or only hides the
		// browser.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		final DocBrowser client = new DocBrowser();
		frame.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			}
			public void windowClosing(WindowEvent e) {
				client.close();
			}
			public void windowClosed(WindowEvent e) {
			}
			public void windowIconified(WindowEvent e) {
			}
			public void windowDeiconified(WindowEvent e) {
			}
			public void windowActivated(WindowEvent e) {
			}
			public void windowDeactivated(WindowEvent e) {
			}
		});
		frame.getContentPane().add(client);
		frame.setBounds(0,0,800,600);
		frame.setVisible(true);
		// Maximized after being shown; the 800x600 bounds apply when the window is restored.
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		// This is set after the frame is shown; close() reads it only when it runs, so the late
		// assignment still takes effect.
		client.standalone = standalone;
	}

	public static void main(String[] args) throws Exception {
		launch(args);
	}

	/**
	 * Starts the DocBrowser as a standalone application
	 */
	public static void launch(String[] args) throws Exception {
		// The look and feel must be set before SysMgr.init() reads it.
		SysMgr.setProperty("userLookAndFeel", AppSettings.
				getString("lookAndFeel", "cross"));
		SysMgr.init();
		// The frame is built on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showFrame(true);
			}
		});
	}


	/**
	 * Updates the detail panel on the right.
	 */
	private void updateDetailPanel() {
		// Replacing the right component moves the divider, so its position is saved here and
		// restored afterwards.
		int pos = splitPane.getDividerLocation();
		Component panel;
		try {
			panel = getSelectedNode().getDetailPanel();
		} catch (HgException e2) {
			panel = new JPanel();
		}
		splitPane.add(panel, JSplitPane.RIGHT);
		splitPane.setDividerLocation(pos);
	}

	/**
	 * Adds an additional JToolBar on the left
	 */
	public void setToolBar(JToolBar newToolbar) {
		newToolbar.setOrientation(JToolBar.VERTICAL);
		if (toolBar != null) {
			remove(toolBar);
		}
		toolBar = newToolbar;
		add(toolBar, BorderLayout.WEST);
		// Hiding and showing the toolbar again forces the layout to include the replacement.
		toolBar.setVisible(false);
		toolBar.setVisible(true);
	}


	/**
	 * Uploads a file to the server.
	 * @param inputStream to read from
	 * @param name the destination file name
	 * @throws Exception
	 */
	public void loadDocument(InputStream inputStream, String name) throws Exception {
		connection.uploadFile(inputStream, name);
	}


	/**
	 * Makes sure, that the server connection is established,
	 * i.e. tryLogin has been called.
	 * @return a client connected to a server.
	 */
	public ServerClient ensureConnection() {
		if (!connection.isConnected()) {
			// The click runs tryLogin(false) through the button's listener; if the user cancels,
			// the method returns null.
			loginButton.doClick();
		}
		return connection.isConnected() ? connection : null;
	}

	/**
	 * Lets the user choose a path on the XDoc server,
	 * reusing one dialog per list of names.
	 * @param names the names forming the cache key
	 * @param dir passed on to the path dialog
	 * @return the chosen path or <code>null</code> 
	 * if none was chosen.
	 */
	public String resolvePath(String[] names, String dir) {
		String path = null;
		if (ensureConnection() != null) {
			StringBuffer keyBuilder = new StringBuffer();
			for (int i = 0; i < names.length; i++) {
				if (i > 0) {
					keyBuilder.append(",");
				}
				keyBuilder.append(names[i]);
			}
			PathDialog func;
			// The key joins the names with commas, for example {"a", "b"} becomes "a,b", so the
			// same list reuses the same dialog.
			if (cache.containsKey(keyBuilder.toString())) {
				func = (PathDialog) cache.get(keyBuilder.toString());
			} else {
				func = new PathDialog(
						this, session, dir);
				cache.put(keyBuilder.toString(), func);
			}
			func.showDialog();
			if (func.confirmed) {
				// A leading ":" is removed, so ":x" gives "x"; any other path is made relative, so
				// "docs/a" gives "./docs/a".
				if (func.path.startsWith(":")) {
					return func.path.substring(1);
				} else {
					return new StringBuffer("./").
					append(func.path).toString();
				}
			}
		}
		// Reached only when not connected or the dialog was not approved, so the result is null.
		return path;
	}


	/**
	 * Logs into the XDoc server, if not connected yet.
	 * @param force passed on to tryLogin
	 */
	public void refreshIfConnected(boolean force) {
		if (!connection.isConnected()) {
			tryLogin(force);
		}
	}


	/**
	 * Logs into the XDoc server, if not connected yet.
	 */
	public void refresh() {
		refreshIfConnected(false);
	}

	/**
	 * Logs out of the XDoc server if connected
	 * and logs in again.
	 */
	public void reload() {
		// If connected, the first call logs out and the second logs in again; otherwise only the
		// login runs.
		loginPending = false;
		if (connection.isConnected()) {
			tryLogin(false);
		}
		tryLogin(false);
	}
}
