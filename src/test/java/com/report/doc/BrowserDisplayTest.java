/*
 * Runs the repository browser against a local DocServer. The server serves a temporary folder
 * holding a.txt and an empty sub folder, and its address and key go into the settings before the
 * browser is built. The dialogs that browser actions open block the caller, so each test queues a
 * reply with answer before the action. A background thread then hands each newly shown JDialog the
 * next reply on the event thread, where close records the dialog's visible texts in seen and then
 * fills and confirms it, or disposes it for a null reply. Small helpers walk the component and
 * tree hierarchies to find buttons, nodes and the detail pane. The tests are skipped when there is
 * no display.
 */
package com.report.doc;

import static org.junit.Assert.*;

import com.hg.doc.client.tree.DocTreeNode;
import com.hg.doc.client.tree.TreeItem;
import com.hg.util.SysMgr;
import com.report.stub.DocServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The repository browser against the document server stand-in; needs a display (xvfb-run). */
public class BrowserDisplayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DocServer server;
	private File docs;
	private DocBrowser browser;
	/** Texts of the dialogs that answer() closed. */
	private final List<String> seen = new ArrayList<String>();
	/**
	 * A Vector, because the test thread adds replies while the polling thread removes them.
	 */
	private final List<String> answers = new Vector<String>();

	@Before
	public void start() throws Exception {
		// Without a display the test is skipped instead of failing.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		docs = tmp.newFolder("docs");
		new File(docs, "sub").mkdir();
		Files.write(new File(docs, "a.txt").toPath(), "text a".getBytes());
		// Port 0 lets the server choose a free port, read back with getPort. Its key "k1" is the
		// one put in serverKey below, so logins succeed unless a test changes it.
		server = new DocServer(0, docs, "k1", "me@localhost");
		server.start();
		AppSettings.putString("serverUrl", "http://localhost:" + server.getPort());
		SysMgr.setProperty("serverKey", "k1");
		browser = new DocBrowser();
	}

	@After
	public void stop() {
		// server is still null when the Assume above skipped the setup, and @After runs anyway.
		if (server != null) {
			server.stop();
		}
	}

	/** Answers the next modal dialog: null closes it, a text goes into its first field or file chooser, then it is confirmed. */
	private void answer(String text) {
		answers.add(text);
		// Only the first queued reply starts a poller; replies queued while it runs are taken by
		// the same loop. Once the queue has been emptied, a new reply starts a new poller.
		if (answers.size() == 1) {
			new Thread(() -> {
				Set<Window> done = new HashSet<Window>();
				// At most 200 rounds of 50 ms, about 10 seconds, or fewer once every reply has
				// been used.
				for (int i = 0; i < 200 && !answers.isEmpty(); i++) {
					for (Window w : Window.getWindows()) {
						// done.add fails for a dialog that has already been answered, so a dialog
						// that is still closing never takes a second reply.
						if (w instanceof JDialog && w.isShowing() && done.add(w)) {
							String reply = answers.remove(0);
							// The dialog's components are changed only on the event thread, as
							// Swing requires.
							SwingUtilities.invokeLater(() -> close((JDialog) w, reply));
						} else if (!w.isShowing()) {
							// A window that has been hidden leaves done, so the same dialog shown
							// again counts as new.
							done.remove(w);
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			}).start();
		}
	}

	private void close(JDialog dialog, String text) {
		List<Component> all = components(dialog, new ArrayList<Component>());
		StringBuilder texts = new StringBuilder();
		// Labels and read-only text areas hold a dialog's message, so these texts are what seen
		// keeps for the tests to check.
		for (Component c : all) {
			if (c instanceof JLabel) {
				texts.append(((JLabel) c).getText()).append('\n');
			} else if (c instanceof JTextComponent && !((JTextComponent) c).isEditable()) {
				texts.append(((JTextComponent) c).getText()).append('\n');
			}
		}
		seen.add(texts.toString());
		for (Component c : all) {
			// A file chooser takes the reply as its selected file, and approving it ends the
			// dialog. A null reply skips this step and closes the dialog below.
			if (text != null && c instanceof JFileChooser) {
				((JFileChooser) c).setSelectedFile(new File(text));
				((JFileChooser) c).approveSelection();
				return;
			}
		}
		if (text == null) {
			dialog.dispose();
			return;
		}
		for (Component c : all) {
			// An empty reply leaves the fields as they are and only confirms the dialog.
			if (text.length() > 0 && c instanceof JTextComponent && ((JTextComponent) c).isEditable()) {
				((JTextComponent) c).setText(text);
				break;
			}
		}
		for (Component c : all) {
			// The first visible button is taken as the confirm button.
			if (c instanceof AbstractButton && c.isShowing()) {
				((AbstractButton) c).doClick();
				return;
			}
		}
	}

	/**
	 * Depth-first, with each parent listed before its children.
	 */
	private static List<Component> components(Component c, List<Component> all) {
		all.add(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				components(child, all);
			}
		}
		return all;
	}

	private AbstractButton button(Container in, String text) {
		for (Component c : components(in, new ArrayList<Component>())) {
			// A button matches by its text or by its tooltip, so buttons with only an icon can be
			// found too.
			if (c instanceof AbstractButton && (text.equals(((AbstractButton) c).getText())
				|| text.equals(((AbstractButton) c).getToolTipText()))) {
				return (AbstractButton) c;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private DocTreeNode root() {
		// The model root's first child is the server's folder node, whose children are the listed
		// entries.
		return (DocTreeNode) ((javax.swing.tree.TreeNode) browser.tree.getModel().getRoot()).getChildAt(0);
	}

	private DocTreeNode select(String name) {
		DocTreeNode root = root();
		for (int i = 0; i < root.getChildCount(); i++) {
			DocTreeNode node = (DocTreeNode) root.getChildAt(i);
			if (((TreeItem) node.getUserObject()).name.equals(name)) {
				browser.tree.setSelectionPath(new javax.swing.tree.TreePath(node.getPath()));
				return node;
			}
		}
		throw new AssertionError("no node " + name);
	}

	private Container detail() {
		for (Component c : components(browser, new ArrayList<Component>())) {
			// The detail pane is the right side of the first split pane found.
			if (c instanceof JSplitPane) {
				return (Container) ((JSplitPane) c).getRightComponent();
			}
		}
		return null;
	}

	@Test
	public void loginListsAndOpensServerPaths() throws Exception {
		browser.refresh();
		assertTrue(browser.connection.isConnected());
		// sub comes before a.txt although "a" sorts first, so folders are listed before files.
		assertEquals(3, browser.tree.getRowCount());
		assertEquals("sub", ((TreeItem) ((DocTreeNode) root().getChildAt(0)).getUserObject()).name);
		assertEquals("a.txt", ((TreeItem) ((DocTreeNode) root().getChildAt(1)).getUserObject()).name);
		// A connected browser becomes ImageLoader's archive source, which is why "./" paths below
		// are read from the server.
		assertSame(browser.connection, ImageLoader.archiveSource);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Opening and exporting a.txt as text must give back the content written in setup.
		DocExporter2.write(ImageLoader.openDocument("./a.txt", ""), "txt", text, new HashMap());
		assertEquals("text a", text.toString("UTF-8").trim());
		try {
			ImageLoader.openDocument("./missing.xdoc", "");
			fail("a missing file opened");
		} catch (java.io.FileNotFoundException expected) {
		}
		// Save of a document opened from the repository asks for a file
		ImageLoader.saveDoc(ImageLoader.newTextDoc("on the server"), new File(docs, "b.xdoc").getPath());
		// b.xdoc was written straight into the served folder, so "./b.xdoc" opens it through the
		// server.
		Application designer = new Application();
		designer.openFile("", "./b.xdoc");
		File local = new File(tmp.getRoot(), "b.xdoc");
		// Saving a document that came from the server asks for a local file, so the reply is
		// queued before save.
		answer(local.getPath());
		assertTrue(designer.save());
		assertEquals("on the server\n", AppFileCommandsDisplayTest.text(ImageLoader.openDoc(local.getPath())));
		// The empty reply confirms whatever dialog reload shows, without changing its fields.
		answer("");
		browser.reload();
		assertTrue(browser.connection.isConnected());
		browser.connection.disconnect();
		// After disconnect, ImageLoader no longer has an archive source.
		assertNull(ImageLoader.archiveSource);
	}

	@Test
	public void loginDuringADocumentSessionShowsTheActions() throws Exception {
		// A session that reports true makes the browser show its action buttons after login.
		browser.session = () -> true;
		browser.refresh();
		assertTrue(browser.connection.isConnected());
		assertTrue(button(browser, com.hg.util.Messages.get("swing.Add")).isVisible());
	}

	@Test
	public void wrongKeyIsRefused() throws Exception {
		SysMgr.setProperty("serverKey", "bad");
		// Replies are used in the order the dialogs appear: the first is confirmed as it is and
		// the second is closed. The first dialog's texts hold the refusal message.
		answer("");
		answer(null);
		browser.refresh();
		assertFalse(browser.connection.isConnected());
		assertTrue(seen.get(0), seen.get(0).indexOf("key is not known") >= 0);
	}

	@Test
	public void addAndDeleteFolder() throws Exception {
		browser.refresh();
		// "made" goes into the first editable field of the dialog the Add button opens.
		answer("made");
		// clicked on the event thread, as a user's click is: the tree is not changed from two threads
		SwingUtilities.invokeAndWait(() -> button(browser, com.hg.util.Messages.get("swing.Add")).doClick());
		assertTrue(new File(docs, "made").isDirectory());
		assertEquals("made", browser.getSelectedName());
		// The delete asks for confirmation, which is given as it is.
		answer("");
		SwingUtilities.invokeAndWait(() -> button(browser, com.hg.util.Messages.get("swing.Delete")).doClick());
		assertFalse(new File(docs, "made").exists());
		// After the delete nothing is selected, so the selected name is empty.
		assertEquals("", browser.getSelectedName());
	}

	@Test
	public void detailUploadAndDownload() throws Exception {
		browser.refresh();
		File local = tmp.newFile("up.txt");
		Files.write(local.toPath(), "uploaded".getBytes());
		select("sub");
		// Upload goes into the selected folder, sub, and asks for the local file to send.
		answer(local.getPath());
		button(detail(), com.hg.util.Messages.get("doc.Upload")).doClick();
		assertEquals("uploaded", new String(Files.readAllBytes(new File(docs, "sub/up.txt").toPath())));
		select("a.txt");
		// a.txt holds "text a", which is 6 bytes and shown as "6B".
		assertTrue(components(detail(), new ArrayList<Component>()).stream()
			.anyMatch(c -> c instanceof JLabel && "6B".equals(((JLabel) c).getText())));
		File saved = new File(tmp.getRoot(), "saved.txt");
		answer(saved.getPath());
		button(detail(), com.hg.util.Messages.get("doc.Download")).doClick();
		assertEquals("text a", new String(Files.readAllBytes(saved.toPath())));
		select("sub");
		JTable files = (JTable) components(detail(), new ArrayList<Component>()).stream()
			.filter(c -> c instanceof JTable).findFirst().get();
		// The table for sub lists the file just uploaded.
		assertEquals("up.txt", files.getValueAt(0, 0));
	}

	@Test
	public void serverInfoAndPathChoice() throws Exception {
		browser.refresh();
		answer("");
		browser.showServerInfo();
		assertTrue(seen.get(0), seen.get(0).indexOf("stand-in") >= 0);
		answer("sub/x.xdoc");
		// A relative path chosen in the dialog comes back prefixed with "./".
		assertEquals("./sub/x.xdoc", browser.resolvePath(new String[] {"a"}, ""));
		answer(null);
		// Closing the dialog without an answer gives null.
		assertNull(browser.resolvePath(new String[] {"a"}, ""));
	}
}
