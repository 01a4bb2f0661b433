/*
 * Starts the designer through Designer.main and finds its window by title. The tests check that a
 * named document opens with its pages counted in the status bar, and that a file that cannot be
 * opened shows an error dialog and leaves a usable new document. They also check the paper size
 * kept through layer toggles and where elements land after property panel edits and a zoom. Swing
 * work runs on the event thread through invokeAndWait. start polls every 100 ms for up to about 10
 * seconds, and close ends a test's window without closing the JVM.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start opens the designer's window on the document named on the command line, or a new one; the page keeps its paper through the layer toggles, and its elements stay where they are through refreshes and zooms and go where the property panel puts them. */
public class DesignerDisplayTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startOpensTheNamedDocumentWithItsPages() throws Exception {
        // Each test gets its own user.home folder, so settings from one start do not carry into
        // the next.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        final String path = new File(tmp.getRoot(), "long.xdoc").getPath();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                // 80 paragraphs make the saved document long enough to span at least two pages.
                for (int i = 0; i < 80; i++) {
                    app.getEditor().insertText("Paragraph " + i);
                    app.getEditor().splitParagraph();
                }
                assertTrue(app.saveAs(path));
            }
        });
        // A window opened on a file is titled with the designer title, " - " and the path.
        final JFrame frame = start(path, Designer.TITLE + " - " + path);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = (Application) frame.getContentPane().getComponent(0);
                assertTrue(app.getEditor().getPageCount() >= 2);
                // The status bar shows the current page, 1, over the page count.
                assertEquals("1/" + app.getEditor().getPageCount(), app.statusBar.getPageText());
                close(frame, app);
            }
        });
    }

    @Test
    public void aStartWithAFileThatCannotBeOpenedShowsTheErrorAndANewDocument() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home2").getPath());
        final File missing = new File(tmp.getRoot(), "missing.xdoc");
        // The missing file makes the start show an error. The loop below waits for it as a showing
        // JDialog that contains a JOptionPane, and hides it once seen.
        Designer.main(new String[] {missing.getPath()});
        final boolean[] shown = new boolean[1];
        for (int i = 0; i < 100 && !shown[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Only the event thread reads and hides the windows, so the check runs inside
                    // invokeAndWait on each round.
                    for (Window w : Window.getWindows())
                        if (w.isShowing() && w instanceof JDialog && !EditingDisplayTest.find(w, JOptionPane.class, new ArrayList<JOptionPane>()).isEmpty()) {
                            shown[0] = true;
                            w.setVisible(false);
                        }
                }
            });
        }
        assertTrue("error shown", shown[0]);
        // With a null path, start does not call main again: it finds the window of the call above,
        // titled with the designer title alone because that window holds a new document.
        final JFrame frame = start(null, Designer.TITLE);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = (Application) frame.getContentPane().getComponent(0);
                app.getEditor().insertText("After the error");
                File saved = new File(tmp.getRoot(), "saved.xdoc");
                assertTrue(app.saveAs(saved.getPath()));
                assertTrue(AppFileCommandsDisplayTest.text(app.getDocument()).contains("After the error"));
                close(frame, app);
            }
        });
    }

    @Test
    public void theBackAndFrontLayersTurnedOnAndOffKeepThePaperSize() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                DocumentView view = app.getEditor();
                PageSize paper = view.getDocumentPageSettings();
                int width = paper.width, height = paper.height;
                // Each button is clicked twice, so both layers end up off again.
                view.backButton.doClick();
                view.backButton.doClick();
                view.frontButton.doClick();
                view.frontButton.doClick();
                assertEquals(width, view.getDocumentPageSettings().width);
                assertEquals(height, app.getDocument().getLayout().height);
                // The toggles must not add pages: the document is still one page.
                assertEquals(1, view.getPageCount());
            }
        });
    }

    @Test
    public void aParagraphButtonAPlaceAndSizeInThePropertyPanelAndAZoomPutFloatingElementsWhereTheyAreSetAndScaleElementsInTheText() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                DocumentContext doc = ImageLoader.newTextDoc("Hello");
                DocElement box = new DocElement(doc);
                // The floating box at (80, 180), 100 by 40, goes into the secondary layers; inText
                // is placed inside the first paragraph's text.
                box.setBounds(80, 180, 100, 40);
                doc.secondaryLayers.add(box);
                DocElement inText = new DocElement(doc);
                inText.setBounds(0, 0, 120, 80);
                ((DocParagraph) doc.primaryLayers.get(0)).children.add(inText);
                app.setDocument(doc);
                app.getEditor().setBounds(0, 0, 900, 700);
                // The paragraph button named "center" is clicked with a press time of 0 ms.
                for (AbstractButton b : EditingDisplayTest.find(app, AbstractButton.class, new ArrayList<AbstractButton>()))
                    if ("center".equals(b.getName()))
                        b.doClick(0);
                Widget w = (Widget) app.getEditor().widgets.get(0);
                app.propertyPanel.setTarget(w);
                // The expected x is 80 + 10 = 90, from this move.
                w.setLocation(w.getX() + 10, w.getY()); // dragged 10 px to the right
                app.propertyPanel.setProperty("width", "150");
                app.propertyPanel.setProperty("top", "200");
                // A zoom of 2 changes only the view; the stored x, y and width must keep their
                // values.
                app.getEditor().setZoom(2);
                // an element in the text is drawn whole at the zoom
                Widget inline = (Widget) ((PageRow) app.getEditor().rows.get(0)).elements.get(1);
                // The inline element, 120 by 80, is drawn at 240 by 160 at zoom 2, plus one pixel
                // size on each side.
                assertEquals(240 + app.getPixelSize() * 2, inline.getWidth());
                assertEquals(160 + app.getPixelSize() * 2, inline.getHeight());
                DocElement saved = (DocElement) app.getDocument().secondaryLayers.get(0);
                // 90 from the move, 200 from the panel's top and 150 from its width.
                assertEquals(90, saved.x);
                assertEquals(200, saved.y);
                assertEquals(150, saved.width);
            }
        });
    }

    /** Starts the designer on path, unless path is null, and waits for its window, whose title is title. */
    private static JFrame start(String path, final String title) throws Exception {
        // A null path skips main and only looks for a window that is already open.
        if (path != null)
            Designer.main(new String[] {path});
        final JFrame[] frame = new JFrame[1];
        // Up to 100 rounds of 100 ms; the first visible JFrame whose title matches exactly is
        // taken.
        for (int i = 0; i < 100 && frame[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Frames are read on the event thread, inside invokeAndWait.
                    for (Frame f : Frame.getFrames())
                        if (f.isVisible() && f instanceof JFrame && f.getTitle().equals(title))
                            frame[0] = (JFrame) f;
                }
            });
        }
        // Fails when no matching window appeared within about 10 seconds.
        assertTrue("window", frame[0] != null);
        return frame[0];
    }

    private static void close(JFrame frame, Application app) {
        // closing would end the JVM: the test leaves before
        for (ComponentListener l : frame.getComponentListeners())
            frame.removeComponentListener(l);
        assertTrue(app.confirmClose());
        // Disposing releases the window once confirmClose has agreed to close the document.
        frame.dispose();
    }
}
