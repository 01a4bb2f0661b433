/*
 * Drives the designer through a real Swing frame: each test builds a DocumentContext, shows it
 * with show, then sends synthetic mouse and key events, popup-menu actions, transfers and drops,
 * and checks the resulting model, text or pixels. show sets the shared app field, every other
 * helper reads it, and close disposes its frame after each test, so show must run first. find
 * walks component trees, including the popups of menus. whenShown polls from the test thread for
 * dialogs. Code that opens a modal dialog is queued with invokeLater, so the event thread can
 * block in that dialog while the test answers it.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.swing.MenuButton;

/** Editing in the running designer: insert, move and resize, typing, clipboard, groups, paragraphs, find. */
public class EditingDisplayTest {
	/**
	 * Created once for the whole class and deleted after it; show points user.home here, and the
	 * files the tests write with newFile live here too.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created on the event thread by show and read by every test and by close; it stays null if a
	 * test fails before calling show.
	 */
	private Application app;

	/**
	 * Builds the application and its 1000 by 700 frame in a single invokeAndWait, so the
	 * application is fully set up before the test thread goes on.
	 */
	private void show(final DocumentContext doc) throws Exception {
		// Set before the Application is constructed, so anything it resolves against user.home
		// while it starts lands in the temporary folder.
		System.setProperty("user.home", tmp.getRoot().getPath());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app = new Application();
				JFrame frame = new JFrame();
				frame.getContentPane().add(app);
				frame.setSize(1000, 700);
				frame.setVisible(true);
				// The document is given only after the frame is made visible, so it is laid out in
				// a component that is already showing.
				app.setDocument(doc);
			}
		});
		// A fixed pause lets events queued while the frame opens run before a test starts sending
		// its own.
		Thread.sleep(300);
	}

	@After
	public void close() throws Exception {
		// Runs after every test on the event thread. The null check covers a test that failed
		// before show, and disposing the window ancestor closes the JFrame that show created.
		edt(new Runnable() {
			public void run() {
				if (app != null) {
					app.getEditor().refreshController();
					SwingUtilities.getWindowAncestor(app).dispose();
				}
			}
		});
	}

	/** Shows the document with the element floating on its page at 50, 200, 100 by 40. */
	private void showWithBox(DocumentContext doc, DocElement box) throws Exception {
		// The bounds are set before the element is added and shown, so the editor creates its
		// widget at that place.
		box.setBounds(50, 200, 100, 40);
		doc.secondaryLayers.add(box);
		show(doc);
	}

	/**
	 * invokeAndWait returns only after r has run. An exception thrown inside r, a failed assertion
	 * included, comes back wrapped in InvocationTargetException and so still fails the test. It
	 * must be called from the test thread, not from the event thread.
	 */
	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Depth-first, with the component itself before its children. A JMenu's items sit in its popup
	 * rather than among its children, hence getMenuComponents. Results are appended to out, which
	 * is also returned so calls can be chained. Example: a popup holding a JMenu with two items
	 * yields the popup's JMenu first, then its two items.
	 */
	static <T> List<T> find(Component c, Class<T> type, List<T> out) {
		if (type.isInstance(c))
			out.add(type.cast(c));
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children)
			find(child, type, out);
		return out;
	}

	/**
	 * Called on the event thread with the first showing component of the awaited type.
	 */
	interface Answer<T> {
		void with(T shown);
	}

	/** Waits up to five seconds for a component of the type to show, and answers it on the event thread. */
	private static <T extends Component> void whenShown(final Class<T> type, final Answer<T> answer) throws Exception {
		// An array element, because the anonymous Runnable can write to it but could not reassign
		// a local variable.
		final boolean[] done = new boolean[1];
		// At most 100 polls 50 ms apart. The loop stops on the first poll that finds a showing
		// component.
		for (int i = 0; i < 100 && !done[0]; i++) {
			Thread.sleep(50);
			edt(new Runnable() {
				public void run() {
					// While a modal dialog is open its own event loop still runs invokeAndWait
					// runnables, so this search and the answer run while the dialog blocks the
					// code that opened it.
					for (Window w : Window.getWindows())
						for (T c : find(w, type, new ArrayList<T>()))
							if (c.isShowing() && !done[0]) {
								done[0] = true;
								answer.with(c);
							}
				}
			});
		}
		// The message names the awaited type, for example "shown: JFileChooser", when nothing
		// showed in time.
		assertTrue("shown: " + type.getSimpleName(), done[0]);
	}

	/** Clicks the item of a menu whose name is the code; a file dialog that opens gets file. */
	private void click(final javax.swing.JPopupMenu menu, final int code, final File file) throws Exception {
		// Queued with invokeLater rather than run and waited for, because the clicked item may
		// open a modal file chooser that keeps the event thread busy until whenShown below answers
		// it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (JMenuItem item : find(menu, JMenuItem.class, new ArrayList<JMenuItem>()))
					if (String.valueOf(code).equals(item.getName()))
						item.doClick(0);
			}
		});
		// Only a caller that expects a chooser passes a file; the chooser is then given the file
		// and approved.
		if (file != null)
			whenShown(JFileChooser.class, new Answer<JFileChooser>() {
				public void with(JFileChooser c) {
					c.setSelectedFile(file);
					c.approveSelection();
				}
			});
		// The empty runnable returns only after everything queued earlier has run, the click
		// included, so the caller sees its effect.
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * One page exists before the clicks, so five pages are expected afterwards. The assertions
	 * expect the four clicks, in order, to add a plain DocElement page, an ImageElement page whose
	 * src is the chosen file, a Group page and a PathShape page.
	 */
	@Test
	public void componentMenuInsertsPagesOfEachKind() throws Exception {
		DocumentContext doc = new DocumentContext();
		doc.setView(DocumentContext.TYPE_PAGE);
		show(doc);
		// A 20 by 10 PNG written to the temporary folder; the chooser opened by the second click
		// is given this file.
		final File png = tmp.newFile("red.png");
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", png);
		final javax.swing.JPopupMenu[] menu = new javax.swing.JPopupMenu[1];
		edt(new Runnable() {
			public void run() {
				// The first MenuButton inside the view component; its menu field is the popup
				// whose items click selects by name.
				menu[0] = find(((Editor) app.getEditor()).getViewComponent(), MenuButton.class, new ArrayList<MenuButton>()).get(0).menu;
			}
		});
		click(menu[0], 3, null);
		edt(new Runnable() {
			public void run() {
				// Checked right after the first insertion: a single inserted page already marks
				// the application modified.
				assertTrue(app.isModified());
			}
		});
		click(menu[0], 16, png);
		click(menu[0], 15, null);
		click(menu[0], 5, null);
		edt(new Runnable() {
			public void run() {
				List pages = ((Editor) app.getEditor()).thumbnails.pages;
				assertEquals(5, pages.size());
				assertEquals(DocElement.class, pages.get(1).getClass());
				assertTrue(pages.get(2) instanceof ImageElement);
				assertEquals(png.getPath(), ((ImageElement) pages.get(2)).src);
				assertTrue(pages.get(3) instanceof Group);
				assertTrue(pages.get(4) instanceof PathShape);
				// The written text must contain a path tag, so the inserted path shape is also
				// written out.
				assertTrue(Converter.toText(app.getDocument()).contains("<path"));
			}
		});
	}

	/** A mouse event of kind id on c at the point (x, y) of c's parent. */
	private static void mouse(Component c, int id, int x, int y) {
		// x and y are given in the parent's coordinates and turned into c's own by subtracting c's
		// location. Example: with c at (40, 30), the point (70, 50) is sent as (30, 20). The event
		// uses click count 1, button 1, no modifiers and no popup trigger.
		c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(), 0, x - c.getX(), y - c.getY(), 1, false,
				java.awt.event.MouseEvent.BUTTON1));
	}

	/**
	 * A press, two drag steps and a release at the end point. With dx 40 and dy 25 from (80, 80),
	 * the steps go to (100, 92), since 25 / 2 is 12 in integer division, and then to (120, 105).
	 */
	private static void drag(Component c, int x, int y, int dx, int dy) {
		mouse(c, java.awt.event.MouseEvent.MOUSE_PRESSED, x, y);
		mouse(c, java.awt.event.MouseEvent.MOUSE_DRAGGED, x + dx / 2, y + dy / 2);
		mouse(c, java.awt.event.MouseEvent.MOUSE_DRAGGED, x + dx, y + dy);
		mouse(c, java.awt.event.MouseEvent.MOUSE_RELEASED, x + dx, y + dy);
	}

	/**
	 * The first drag presses 30, 20 inside the widget, away from its corner, and moves the box by
	 * 40, 25: x becomes 50 + 40 = 90, y becomes 60 + 25 = 85, and the width stays 100. The second
	 * drag presses 2 pixels inside the bottom-right corner and pulls it 30, 10 further: the width
	 * becomes 100 + 30 = 130 and the height 40 + 10 = 50, while x stays 90.
	 */
	@Test
	public void dragMovesAndTheCornerResizesAnElement() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		DocElement box = new DocElement(doc);
		box.setBounds(50, 60, 100, 40);
		doc.secondaryLayers.add(box);
		show(doc);
		edt(new Runnable() {
			public void run() {
				Widget w = (Widget) app.getEditor().widgets.get(0);
				drag(w, w.getX() + 30, w.getY() + 20, 40, 25);
				DocElement e = (DocElement) app.getDocument().secondaryLayers.get(0);
				assertEquals(90, e.x);
				assertEquals(85, e.y);
				assertEquals(100, e.width);
				// The widget is taken from the editor's list again after the move rather than
				// reused.
				w = (Widget) app.getEditor().widgets.get(0);
				drag(w, w.getX() + w.getWidth() - 2, w.getY() + w.getHeight() - 2, 30, 10);
				e = (DocElement) app.getDocument().secondaryLayers.get(0);
				assertEquals(90, e.x);
				assertEquals(130, e.width);
				assertEquals(50, e.height);
			}
		});
	}

	private static void key(Component c, int id, int code, char ch) {
		// Sent straight to c without modifiers, so it reaches c's own key listeners without going
		// through keyboard focus.
		c.dispatchEvent(new java.awt.event.KeyEvent(c, id, System.currentTimeMillis(), 0, code, ch));
	}

	/**
	 * The click lands just after "Hello" at paragraph 0, offset 5. Typing " you" gives "Hello
	 * you", Backspace removes the "u", Enter splits the paragraph, and X starts the new one,
	 * giving "Hello yo\nX\n".
	 */
	@Test
	public void keysTypedAfterAClickGoIntoTheParagraph() throws Exception {
		show(ImageLoader.newTextDoc("Hello"));
		edt(new Runnable() {
			public void run() {
				DocumentView view = app.getEditor();
				// The point of the given paragraph and offset in view coordinates; one pixel right
				// and two down puts the click inside that character cell.
				java.awt.Point end = view.positionOf(new Position(0, 5));
				mouse(view, java.awt.event.MouseEvent.MOUSE_PRESSED, view.getX() + end.x + 1, view.getY() + end.y + 2);
				mouse(view, java.awt.event.MouseEvent.MOUSE_RELEASED, view.getX() + end.x + 1, view.getY() + end.y + 2);
				for (char ch : " you".toCharArray())
					key(view, java.awt.event.KeyEvent.KEY_TYPED, java.awt.event.KeyEvent.VK_UNDEFINED, ch);
				key(view, java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.VK_BACK_SPACE, '\b');
				key(view, java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.VK_ENTER, '\n');
				key(view, java.awt.event.KeyEvent.KEY_TYPED, java.awt.event.KeyEvent.VK_UNDEFINED, 'X');
				assertEquals("Hello yo\nX\n", AppFileCommandsDisplayTest.text(app.getDocument()));
				// a selection over two paragraphs is drawn on its first line too, and Delete takes it
				// whole and joins the two
				java.awt.Point from = view.positionOf(new Position(0, 6)), to = view.positionOf(new Position(1, 0));
				// From offset 6, after "Hello ", to the start of paragraph 1, the selection holds
				// "yo" and the paragraph break. Deleting it joins "Hello " with "X".
				drag(view, view.getX() + from.x + 1, view.getY() + from.y + 2, to.x - from.x, to.y - from.y);
				assertEquals("yo\n", view.getSelectedText());
				// getRGB returns an opaque alpha byte, so the value is masked to its low 24 bits
				// before it is compared with the colour the test expects.
				assertEquals(0xB8CFE5, picture(view).getRGB(from.x + 1, from.y + 1) & 0xFFFFFF);
				act("delete");
				assertEquals("Hello X\n", AppFileCommandsDisplayTest.text(app.getDocument()));
			}
		});
	}

	/**
	 * Clicking 6 pixels in from the right edge and 8 down from the top of the box puts the caret
	 * at the end of "Inner". Typed text, Backspace and Enter then give "Inner bo" and a second
	 * paragraph "X". After a click far away on the editor, the edit action reopens the inner text,
	 * and Y is added after the X.
	 */
	@Test
	public void keysTypedAfterAClickOnABoxAndAfterItsEditEntryGoIntoItsText() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		showWithBox(doc, ImageLoader.parseShapeText(doc, "<rect name=\"t1\"><para><text>Inner</text></para></rect>"));
		edt(new Runnable() {
			public void run() {
				Widget w = (Widget) app.getEditor().widgets.get(0);
				click(w, w.getX() + w.getWidth() - 6, w.getY() + 8);
				for (char ch : " box".toCharArray())
					key(w, java.awt.event.KeyEvent.KEY_TYPED, java.awt.event.KeyEvent.VK_UNDEFINED, ch);
				key(w, java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.VK_BACK_SPACE, '\b');
				key(w, java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.VK_ENTER, '\n');
				key(w, java.awt.event.KeyEvent.KEY_TYPED, java.awt.event.KeyEvent.VK_UNDEFINED, 'X');
				// A click at 600, 600 on the editor, away from the box; afterwards the inline
				// editor must still be a child of the editor view.
				click(app.getEditor(), 600, 600);
				assertEquals(app.getEditor(), app.getEditor().inlineEditor.getParent());
				app.setSelected(w);
				act("edit");
				key(w, java.awt.event.KeyEvent.KEY_TYPED, java.awt.event.KeyEvent.VK_UNDEFINED, 'Y');
				String saved = Converter.toText((DocElement) app.getDocument().secondaryLayers.get(0));
				// (?s) lets .* cross line breaks in the saved XML, and the two texts must appear
				// in this order. The main text must stay "Hello\n", so none of the keys reached
				// it.
				assertTrue(saved, saved.matches("(?s).*<text>Inner bo</text>.*<text>XY</text>.*"));
				assertEquals("Hello\n", AppFileCommandsDisplayTest.text(app.getDocument()));
			}
		});
	}

	/**
	 * Looks up the named action in the map that the application's popup menu builds and runs it
	 * with a null event, on the calling thread. Tests call it on the event thread, or queue it
	 * with invokeLater when it opens a dialog.
	 */
	private void act(String name) {
		((javax.swing.Action) ((EditPopupMenu) app.getPopupMenu()).createActions().get(name)).actionPerformed(null);
	}

	/**
	 * Only a press and a release are sent; no MOUSE_CLICKED follows, which is why the double-click
	 * test below sends that event itself.
	 */
	private static void click(Component c, int x, int y) {
		mouse(c, java.awt.event.MouseEvent.MOUSE_PRESSED, x, y);
		mouse(c, java.awt.event.MouseEvent.MOUSE_RELEASED, x, y);
	}

	/**
	 * Ctrl+C goes to the selected shape's widget and Ctrl+V goes to the text view, with the caret
	 * placed after "Hello". The paste must add a second floating element and leave the text
	 * unchanged. It is named "box2" because "box" is already taken, and it keeps the copied path.
	 */
	@Test
	public void elementCopiedWithCtrlCIsPastedWithCtrlVAtTheCaretUnderANewName() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		PathShape box = new PathShape(doc);
		box.name = "box";
		box.path = "M0 0L100 40";
		showWithBox(doc, box);
		edt(new Runnable() {
			public void run() {
				DocumentView view = app.getEditor();
				Widget w = (Widget) view.widgets.get(0);
				click(w, w.getX() + 20, w.getY() + 20);
				// The key events carry CTRL_DOWN_MASK and a time of 0, and are dispatched straight
				// to the component, as in key.
				w.dispatchEvent(new java.awt.event.KeyEvent(w, java.awt.event.KeyEvent.KEY_PRESSED, 0,
						java.awt.event.KeyEvent.CTRL_DOWN_MASK, java.awt.event.KeyEvent.VK_C, java.awt.event.KeyEvent.CHAR_UNDEFINED));
				java.awt.Point end = view.positionOf(new Position(0, 5));
				click(view, view.getX() + end.x + 1, view.getY() + end.y + 2);
				view.dispatchEvent(new java.awt.event.KeyEvent(view, java.awt.event.KeyEvent.KEY_PRESSED, 0,
						java.awt.event.KeyEvent.CTRL_DOWN_MASK, java.awt.event.KeyEvent.VK_V, java.awt.event.KeyEvent.CHAR_UNDEFINED));
				List layers = app.getDocument().secondaryLayers;
				assertEquals(2, layers.size());
				assertEquals("box2", ((DocElement) layers.get(1)).name);
				assertEquals("M0 0L100 40", ((PathShape) layers.get(1)).path);
				assertEquals("Hello\n", AppFileCommandsDisplayTest.text(app.getDocument()));
			}
		});
	}

	/**
	 * The document has one page, a paragraph holding an element with the text "First page". The
	 * copy and paste actions of TransferHandler act on the transfer handler of the event's source,
	 * here the thumbnails. The copy must become page 1, selected, with the same text.
	 */
	@Test
	public void copiedPageIsPastedAfterTheSelectedOne() throws Exception {
		DocumentContext doc = new DocumentContext();
		doc.setView(DocumentContext.TYPE_PAGE);
		DocElement page = new DocElement(doc);
		DocElement.setText(page, "First page");
		DocParagraph p = new DocParagraph(doc);
		p.children.add(page);
		doc.primaryLayers.add(p);
		show(doc);
		edt(new Runnable() {
			public void run() {
				PageThumbnails thumbnails = ((Editor) app.getEditor()).thumbnails;
				javax.swing.TransferHandler.getCopyAction().actionPerformed(new java.awt.event.ActionEvent(thumbnails, 0, "copy"));
				javax.swing.TransferHandler.getPasteAction().actionPerformed(new java.awt.event.ActionEvent(thumbnails, 0, "paste"));
				assertEquals(1, thumbnails.getSelectedIndex());
				assertTrue(app.isModified());
				List layers = app.getDocument().primaryLayers;
				assertEquals(2, layers.size());
				assertEquals("First page", ((Item) layers.get(1)).children.get(0).toString());
			}
		});
	}

	/**
	 * After group, the one remaining floating layer is a LogoData whose XML holds the box's text.
	 * The widget is then taken again from the view and clicked, and ungroup must give back a plain
	 * DocElement with the same text.
	 */
	@Test
	public void groupPutsABoxIntoATextBoxAndUngroupTakesItOut() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		DocElement box = new DocElement(doc);
		DocElement.setText(box, "In box");
		showWithBox(doc, box);
		edt(new Runnable() {
			public void run() {
				DocumentView view = app.getEditor();
				Widget w = (Widget) view.widgets.get(0);
				click(w, w.getX() + 20, w.getY() + 20);
				act("group");
				List layers = app.getDocument().secondaryLayers;
				assertEquals(1, layers.size());
				assertTrue(((LogoData) layers.get(0)).xmlText.contains("In box"));
				w = (Widget) view.widgets.get(0);
				click(w, w.getX() + 20, w.getY() + 20);
				act("ungroup");
				layers = app.getDocument().secondaryLayers;
				assertEquals(1, layers.size());
				assertEquals(DocElement.class, layers.get(0).getClass());
				assertEquals("In box", layers.get(0).toString());
			}
		});
	}

	/**
	 * The second paragraph starts right-aligned. With the caret in it, the right button shows as
	 * selected, so the bar follows the caret's paragraph. With the caret moved to paragraph 0, the
	 * center button, an indentLeft of 30 and combo index 2 must change only that paragraph, giving
	 * heading level 2, while paragraph 1 stays right-aligned.
	 */
	@Test
	public void paragraphToolBarAlignsIndentsAndMakesAHeading() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		DocParagraph second = new DocParagraph(doc);
		second.align = "right";
		Block run = new Block(doc);
		run.text = "Second";
		second.children.add(run);
		doc.primaryLayers.add(second);
		show(doc);
		edt(new Runnable() {
			public void run() {
				DocumentView view = app.getEditor();
				ParagraphToolBar bar = find(app, ParagraphToolBar.class, new ArrayList<ParagraphToolBar>()).get(0);
				java.awt.Point at = view.positionOf(new Position(1, 2));
				click(view, view.getX() + at.x + 1, view.getY() + at.y + 2);
				AbstractButton center = null, right = null;
				// Buttons are matched by component name, so only buttons named center or right are
				// taken; the asserts below use both.
				for (AbstractButton b : find(bar, AbstractButton.class, new ArrayList<AbstractButton>()))
					if ("center".equals(b.getName()))
						center = b;
					else if ("right".equals(b.getName()))
						right = b;
				assertTrue(right.isSelected());
				at = view.positionOf(new Position(0, 2));
				click(view, view.getX() + at.x + 1, view.getY() + at.y + 2);
				center.doClick(0);
				for (javax.swing.JSlider s : find(bar, javax.swing.JSlider.class, new ArrayList<javax.swing.JSlider>()))
					if ("indentLeft".equals(s.getName()))
						s.setValue(30);
				// The first ComboBox in the bar; the asserts below expect index 2 to set heading
				// level 2.
				find(bar, com.hg.swing.ComboBox.class, new ArrayList<com.hg.swing.ComboBox>()).get(0).setSelectedIndex(2);
				DocParagraph p = (DocParagraph) app.getDocument().primaryLayers.get(0);
				assertEquals("center", p.align);
				assertEquals(30, p.indent);
				assertEquals(2, p.headingLevel);
				assertEquals("right", ((DocParagraph) app.getDocument().primaryLayers.get(1)).align);
				assertTrue(app.isModified());
			}
		});
	}

	/**
	 * The search action opens a modal JOptionPane, so it is queued with invokeLater. The dialog is
	 * answered by typing "world" into its first text field and pressing the button whose text
	 * matches the look and feel's OK text. The view must then select "world".
	 */
	@Test
	public void searchSelectsTheWordTypedInItsDialog() throws Exception {
		show(ImageLoader.newTextDoc("Hello wide world"));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				act("search");
			}
		});
		whenShown(javax.swing.JOptionPane.class, new Answer<javax.swing.JOptionPane>() {
			public void with(javax.swing.JOptionPane pane) {
				find(pane, javax.swing.JTextField.class, new ArrayList<javax.swing.JTextField>()).get(0).setText("world");
				for (javax.swing.JButton b : find(pane, javax.swing.JButton.class, new ArrayList<javax.swing.JButton>()))
					if (b.getText().equals(javax.swing.UIManager.getString("OptionPane.okButtonText")))
						b.doClick(0);
			}
		});
		edt(new Runnable() {
			public void run() {
				assertEquals("world", app.getEditor().getSelectedText());
			}
		});
	}

	/**
	 * Clicks each popup item whose text starts with "SVG", then reads the system clipboard as a
	 * string and expects an svg tag in it.
	 */
	@Test
	public void copyAsSvgPutsTheElementsPictureOnTheClipboard() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		DocElement box = new DocElement(doc);
		box.background = java.awt.Color.RED;
		showWithBox(doc, box);
		edt(new Runnable() {
			public void run() {
				Widget w = (Widget) app.getEditor().widgets.get(0);
				click(w, w.getX() + 20, w.getY() + 20);
				for (JMenuItem item : find(app.getPopupMenu(), JMenuItem.class, new ArrayList<JMenuItem>()))
					if (item.getText().startsWith("SVG"))
						item.doClick(0);
				try {
					String svg = (String) w.getToolkit().getSystemClipboard().getData(java.awt.datatransfer.DataFlavor.stringFlavor);
					assertTrue(svg, svg.contains("<svg"));
				} catch (Exception e) {
					// Runnable.run cannot throw checked exceptions, so the clipboard's checked
					// exceptions are rethrown unchecked, and edt then reports them.
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * The caret is placed after "Hello" before the box is selected. The first inout must move the
	 * box into the paragraph at that offset, splitting the text into "Hello", the element and "
	 * world" and leaving no floating layers. The second inout must float it again as the only
	 * floating layer, with the text "Hello world\n".
	 */
	@Test
	public void floatEmbedPutsABoxIntoTheTextAtTheCaretAndFloatsItAgain() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello world");
		DocElement box = new DocElement(doc);
		showWithBox(doc, box);
		edt(new Runnable() {
			public void run() {
				DocumentView view = app.getEditor();
				java.awt.Point at = view.positionOf(new Position(0, 5));
				click(view, view.getX() + at.x + 1, view.getY() + at.y + 2);
				Widget w = (Widget) view.widgets.get(0);
				click(w, w.getX() + 20, w.getY() + 20);
				act("inout");
				DocumentContext saved = app.getDocument();
				assertEquals(0, saved.secondaryLayers.size());
				List runs = ((DocParagraph) saved.primaryLayers.get(0)).children;
				assertEquals(3, runs.size());
				assertEquals("Hello", runs.get(0).toString());
				assertTrue(runs.get(1) instanceof DocElement);
				assertEquals(" world", runs.get(2).toString());
				act("inout");
				saved = app.getDocument();
				assertEquals(1, saved.secondaryLayers.size());
				assertEquals("Hello world\n", AppFileCommandsDisplayTest.text(saved));
			}
		});
	}

	/** A transfer of one value in one flavor. */
	private static java.awt.datatransfer.Transferable transfer(final java.awt.datatransfer.DataFlavor flavor, final Object value) {
		// isDataFlavorSupported answers true only for the given flavor, while getTransferData
		// hands back the same value for whatever flavor it is asked.
		return new java.awt.datatransfer.Transferable() {
			public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
				return new java.awt.datatransfer.DataFlavor[] {flavor};
			}

			public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f) {
				return f.equals(flavor);
			}

			public Object getTransferData(java.awt.datatransfer.DataFlavor f) {
				return value;
			}
		};
	}

	/**
	 * Three imports through the thumbnails' transfer handler add pages 1 to 3 after the initial
	 * page 0: plain text, HTML read through a Reader, and a 30 by 20 picture, which must be
	 * written out as an img tag.
	 */
	@Test
	public void textHtmlAndAPictureDroppedOnThePagesBecomePages() throws Exception {
		DocumentContext doc = new DocumentContext();
		doc.setView(DocumentContext.TYPE_PAGE);
		show(doc);
		edt(new Runnable() {
			public void run() {
				PageThumbnails thumbnails = ((Editor) app.getEditor()).thumbnails;
				javax.swing.TransferHandler handler = thumbnails.getTransferHandler();
				try {
					handler.importData(thumbnails, new java.awt.datatransfer.StringSelection("Plain words"));
					handler.importData(thumbnails, transfer(new java.awt.datatransfer.DataFlavor("text/html;class=java.io.Reader"),
							new java.io.StringReader("<html><body><p>Rich words</p></body></html>")));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				handler.importData(thumbnails, transfer(java.awt.datatransfer.DataFlavor.imageFlavor,
						new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB)));
				List pages = thumbnails.pages;
				assertEquals(4, pages.size());
				assertEquals("Plain words", pages.get(1).toString().trim());
				assertTrue(pages.get(2).toString(), pages.get(2).toString().contains("Rich words"));
				assertTrue(Converter.toText((DocElement) pages.get(3)), Converter.toText((DocElement) pages.get(3)).contains("<img"));
			}
		});
	}

	/**
	 * The press is built by hand with popupTrigger true and button 3, at 20, 20 in the widget's
	 * own coordinates. The Delete item is found by its localized text. Deleting must remove the
	 * element and leave the editor view itself as the selection.
	 */
	@Test
	public void rightClickOpensTheElementMenuWhoseDeleteRemovesTheElement() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		DocElement box = new DocElement(doc);
		showWithBox(doc, box);
		edt(new Runnable() {
			public void run() {
				Widget w = (Widget) app.getEditor().widgets.get(0);
				w.dispatchEvent(new java.awt.event.MouseEvent(w, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 20, 20, 1, true,
						java.awt.event.MouseEvent.BUTTON3));
				assertTrue(app.getPopupMenu().isShowing());
				for (JMenuItem item : find(app.getPopupMenu(), JMenuItem.class, new ArrayList<JMenuItem>()))
					if (item.getText().equals(com.hg.util.Messages.get("swing.Delete")))
						item.doClick(0);
				assertEquals(0, app.getDocument().secondaryLayers.size());
				assertEquals(app.getEditor(), app.getSelection());
			}
		});
	}

	/** Drops t on the view at p through the drop target that the view registered. */
	private void drop(final java.awt.datatransfer.Transferable t, java.awt.Point p) {
		// Calls the view's drop target directly with an event whose transferable is t. acceptDrop
		// and dropComplete do nothing, so no native drag session is needed, and p is in view
		// coordinates.
		DocumentView view = app.getEditor();
		view.getDropTarget().drop(new java.awt.dnd.DropTargetDropEvent(view.getDropTarget().getDropTargetContext(), p,
				java.awt.dnd.DnDConstants.ACTION_COPY, java.awt.dnd.DnDConstants.ACTION_COPY) {
			public java.awt.datatransfer.Transferable getTransferable() {
				return t;
			}

			public void acceptDrop(int action) {
			}

			public void dropComplete(boolean success) {
			}
		});
	}

	/**
	 * Three drops: an element given as an array of XML strings at 200, 300; plain text just after
	 * "Hello"; and a list holding a saved document file at 200, 500. The text must become "Hello
	 * there\n". The element must float first, with its widget at exactly 200, 300, and the file's
	 * content must float second.
	 */
	@Test
	public void fileElementAndTextDroppedOnTheViewGoInAtThePoint() throws Exception {
		final File file = tmp.newFile("dropped.xdoc");
		ImageLoader.saveDoc(ImageLoader.newTextDoc("From a file"), file.getPath());
		show(ImageLoader.newTextDoc("Hello"));
		edt(new Runnable() {
			public void run() {
				DocumentView view = app.getEditor();
				assertTrue(view.getDropTarget() != null);
				drop(transfer(DocFlavors.elementFlavor, new String[] {"<rect name=\"dropped\" width=\"80\" height=\"30\"/>"}), new java.awt.Point(200, 300));
				java.awt.Point end = view.positionOf(new Position(0, 5));
				drop(new java.awt.datatransfer.StringSelection(" there"), new java.awt.Point(end.x + 1, end.y + 2));
				drop(transfer(java.awt.datatransfer.DataFlavor.javaFileListFlavor, java.util.Collections.singletonList(file)),
						new java.awt.Point(200, 500));
			}
		});
		// Up to 50 polls 100 ms apart until the editor has two widgets, so the file drop has added
		// its element before the checks run.
		final int[] floating = new int[1];
		for (int i = 0; i < 50 && floating[0] < 2; i++) {
			Thread.sleep(100);
			edt(new Runnable() {
				public void run() {
					floating[0] = app.getEditor().widgets.size();
				}
			});
		}
		edt(new Runnable() {
			public void run() {
				DocumentContext saved = app.getDocument();
				assertEquals("Hello there\n", AppFileCommandsDisplayTest.text(saved));
				assertEquals(2, saved.secondaryLayers.size());
				DocElement element = (DocElement) saved.secondaryLayers.get(0);
				assertEquals("dropped", element.name);
				assertEquals(new java.awt.Point(200, 300), ((Widget) app.getEditor().widgets.get(0)).getLocation());
				assertTrue(saved.secondaryLayers.get(1).toString(), saved.secondaryLayers.get(1).toString().contains("From a file"));
			}
		});
	}

	/**
	 * Two special-text elements come in, one dropped as XML and one from a saved file. A
	 * MOUSE_CLICKED with click count 2 on each widget opens a modal dialog, which is answered with
	 * "Other0" or "Other1" in its text area. The layers' texts must then match in drop order.
	 */
	@Test
	public void specialTextDroppedFromTheTreeOrAFileIsEditedInItsOwnEditor() throws Exception {
		final File file = tmp.newFile("stext.xdoc");
		DocumentContext one = ImageLoader.newTextDoc("");
		one.secondaryLayers.add(ImageLoader.parseShapeText(one, "<stext name=\"s2\" text=\"File\" width=\"80\" height=\"30\"/>"));
		ImageLoader.saveDoc(one, file.getPath());
		show(ImageLoader.newTextDoc("Hello"));
		edt(new Runnable() {
			public void run() {
				drop(transfer(DocFlavors.elementFlavor, new String[] {"<stext name=\"s1\" text=\"Word\" width=\"80\" height=\"30\"/>"}),
						new java.awt.Point(200, 300));
				// the dropped element is drawn
				assertTrue(javax.swing.RepaintManager.currentManager(app.getEditor()).getDirtyRegion(app.getEditor())
						.intersects(((Widget) app.getEditor().widgets.get(0)).getBounds()));
				drop(transfer(java.awt.datatransfer.DataFlavor.javaFileListFlavor, java.util.Collections.singletonList(file)),
						new java.awt.Point(200, 500));
			}
		});
		// Waits up to five seconds, polling every 100 ms, for the dropped file to give the second
		// widget.
		for (int i = 0; i < 50 && app.getEditor().widgets.size() < 2; i++)
			Thread.sleep(100);
		for (int i = 0; i < 2; i++) {
			// A final copy of i, so the anonymous classes can use it.
			final int at = i;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Widget w = (Widget) app.getEditor().widgets.get(at);
					w.dispatchEvent(new java.awt.event.MouseEvent(w, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 20, 10, 2, false,
							java.awt.event.MouseEvent.BUTTON1));
				}
			});
			whenShown(javax.swing.JOptionPane.class, new Answer<javax.swing.JOptionPane>() {
				public void with(javax.swing.JOptionPane pane) {
					find(pane, javax.swing.JTextArea.class, new ArrayList<javax.swing.JTextArea>()).get(0).setText("Other" + at);
					for (javax.swing.JButton b : find(pane, javax.swing.JButton.class, new ArrayList<javax.swing.JButton>()))
						if (b.getText().equals(javax.swing.UIManager.getString("OptionPane.okButtonText")))
							b.doClick(0);
				}
			});
		}
		edt(new Runnable() {
			public void run() {
				List layers = app.getDocument().secondaryLayers;
				assertEquals("Other0", ((ChartComponent) layers.get(0)).text);
				assertEquals("Other1", ((ChartComponent) layers.get(1)).text);
			}
		});
	}

	@Test
	public void inBoxPutsTheSelectedTextIntoABox() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello wide world");
		// new char[40] is 40 NUL characters, each replaced by "wrapping ", giving that word 40
		// times, 360 characters, as a second, long paragraph.
		PdfTestDocuments.paragraph(doc, new String(new char[40]).replace("\0", "wrapping "));
		show(doc);
		edt(new Runnable() {
			public void run() {
				DocumentView view = app.getEditor();
				// From offset 6 to 10 of paragraph 0 spans "wide". After inbox the box must hold
				// "wide", sit at that text's x with y 0, and leave "Hello  world" with both spaces
				// behind. Select all then boxes the whole text, which must be as wide as the
				// content and more than three times the first box's height.
				java.awt.Point from = view.positionOf(new Position(0, 6)), to = view.positionOf(new Position(0, 10));
				drag(view, view.getX() + from.x + 1, view.getY() + from.y + 2, to.x - from.x, to.y - from.y);
				assertEquals("wide", view.getSelectedText());
				act("inbox");
				DocumentContext saved = app.getDocument();
				assertEquals(1, saved.secondaryLayers.size());
				DocElement box = (DocElement) saved.secondaryLayers.get(0);
				assertEquals("wide", box.toString().trim());
				// the box is sized to its text
				assertTrue(box.width + " x " + box.height, box.width >= 20 && box.height >= 10);
				// where the text stood
				assertEquals(view.getLocationOf(new Position(0, 6), 0).x, box.x);
				assertEquals(0, box.y);
				assertTrue(AppFileCommandsDisplayTest.text(saved).startsWith("Hello  world\n"));
				// a box of text wider than the page wraps at the page's width
				act("selectAll");
				act("inbox");
				box = (DocElement) app.getDocument().secondaryLayers.get(1);
				assertEquals(view.getContentWidth(), box.width);
				assertTrue(box.height + "", box.height > 3 * ((DocElement) saved.secondaryLayers.get(0)).height);
			}
		});
	}

	/**
	 * addPageNumber must add, to the back layer, an element named "page". Its first child is a
	 * centred paragraph holding the given text unchanged; with several matches the loop keeps the
	 * last.
	 */
	@Test
	public void pageNumberIsACentredParagraphOfTheBackLayer() throws Exception {
		show(ImageLoader.newTextDoc("Hello"));
		edt(new Runnable() {
			public void run() {
				app.getEditor().addPageNumber("$[page]");
				DocElement number = null;
				for (Object o : app.getDocument().backLayer.children)
					if (o instanceof DocElement && "page".equals(((DocElement) o).name))
						number = (DocElement) o;
				DocParagraph p = (DocParagraph) number.children.get(0);
				assertEquals("center", p.align);
				assertEquals("$[page]", p.toString().trim());
			}
		});
	}

	/**
	 * The grid is switched on after show and off again in finally, so later tests run without it.
	 * The element's page position, x plus the left margin, must round to the nearest 10. Example:
	 * with a margin of 0, 50 + 43 = 93 gives 90 and 60 + 27 = 87 gives 90. The width stays 100.
	 */
	@Test
	public void withSnapToGridOnAMovedElementLandsOnTheGrid() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		DocElement box = new DocElement(doc);
		box.setBounds(50, 60, 100, 40);
		doc.secondaryLayers.add(box);
		show(doc);
		AppSettings.putString("alignGrid", "true");
		try {
			edt(new Runnable() {
				public void run() {
					Widget w = (Widget) app.getEditor().widgets.get(0);
					drag(w, w.getX() + 30, w.getY() + 20, 43, 27);
					DocElement e = (DocElement) app.getDocument().secondaryLayers.get(0);
					PageRenderer page = app.getEditor().pageStyle;
					assertEquals(Math.round((50 + 43 + page.getMarginLeft()) / 10f) * 10, e.x + page.getMarginLeft());
					assertEquals(Math.round((60 + 27 + page.getMarginTop()) / 10f) * 10, e.y + page.getMarginTop());
					assertEquals(100, e.width);
				}
			});
		} finally {
			AppSettings.putString("alignGrid", "false");
		}
	}

	/** The widget painted into a white picture of its size. */
	private static java.awt.image.BufferedImage picture(Component c) {
		// The picture is filled white first, so anything c does not paint stays white. paint is
		// called directly, so c need not be showing.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(c.getWidth(), c.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		c.paint(g);
		return img;
	}

	/**
	 * The widget must be exactly an ItemView. Its picture must be red at the centre and white at
	 * 6, 6 near the top-left corner.
	 */
	@Test
	public void anEllipseIsShownByAnItemView() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		EllipseElement arc = new EllipseElement(doc);
		arc.background = java.awt.Color.RED;
		showWithBox(doc, arc);
		edt(new Runnable() {
			public void run() {
				Widget w = (Widget) app.getEditor().widgets.get(0);
				assertEquals(ItemView.class, w.getClass());
				java.awt.image.BufferedImage img = picture(w);
				assertEquals(java.awt.Color.RED.getRGB(), img.getRGB(w.getWidth() / 2, w.getHeight() / 2));
				assertEquals(java.awt.Color.WHITE.getRGB(), img.getRGB(6, 6));
			}
		});
	}
}
