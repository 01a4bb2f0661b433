/*
 * Tests for the component, style, image and shape library panels, run inside a real designer on
 * the Swing event thread. inDesigner points user.home at a new folder under the class's temporary
 * root, creates the app dir, opens a designer, and runs the job. It then rethrows the job's
 * exception on the test thread. answerOptionPane answers modal prompts that would otherwise block
 * the event thread. saved produces a document file for import. Most tests create the library file
 * in the temporary root, act through the panel, then build a second panel on the same path to
 * check what reached the disk.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hg.util.Messages;

import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library panels keep items in their library document and put them into the page. */
public class LibraryPanelDisplayTest {
    /**
     * Shared by every test in the class, so each test passes inDesigner its own home name;
     * TemporaryFolder.newFolder fails on a name that already exists.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Unlike Runnable, a job may throw checked exceptions, which inDesigner carries back to the
     * test thread.
     */
    interface Job {
        void run(Application app) throws Exception;
    }

    /** Runs the job on the event thread with a new designer, under a home of its own. */
    private static void inDesigner(String home, final Job job) throws Exception {
        // Set before the designer opens, so anything derived from user.home lands in this test's
        // folder.
        System.setProperty("user.home", tmp.newFolder(home).getPath());
        // The app dir is made up front so files written there have a parent folder.
        new File(PathProvider.getAppDir()).mkdirs();
        // A one-element array lets the lambda hand its exception out, because captured locals must
        // be effectively final.
        final Exception[] error = new Exception[1];
        // invokeAndWait blocks until the job ends. Exceptions are caught inside, so they are
        // rethrown below as they are rather than wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run(AppFileCommandsDisplayTest.open(""));
            } catch (Exception e) {
                error[0] = e;
            }
        });
        // Any Exception the job threw surfaces here unchanged.
        if (error[0] != null)
            throw error[0];
    }

    /** Answers the next option pane with the value given; the timer stops once it has. */
    private static Timer answerOptionPane(Object value) {
        // A Swing timer with a 100 ms period. Its listener is added afterwards so the listener can
        // refer to the timer itself.
        final Timer answer = new Timer(100, null);
        // The tests already run on the event thread, so the timer can only fire while a modal
        // dialog's own event loop is pumping. That is what lets it reach the pane.
        answer.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    // Stopped before the value is set, so one timer answers exactly one pane.
                    answer.stop();
                    ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(value);
                }
        });
        // The timer is returned so a caller can check isRunning, which turns false once a pane was
        // answered, or stop it.
        answer.start();
        return answer;
    }

    /** Saves the designer's document, holding the text, under the name given. */
    private static String saved(Application app, String text, String name) throws Exception {
        // The text goes into the editor's current document, and saveAs writes it to the temporary
        // root. The returned path serves as an import source.
        app.getEditor().insertText(text);
        String path = new File(tmp.getRoot(), name).getPath();
        app.saveAs(path);
        return path;
    }

    @Test
    public void selectionAddedToALibraryIsSavedInsertedAndDeleted() throws Exception {
        inDesigner("home", app -> {
            app.getEditor().insertText("Hello");
            // The library file lives in the temporary root, so the designer's default library is
            // left alone.
            CompLibraryPanel lib = new CompLibraryPanel(app, new File(tmp.getRoot(), "comp.xdoc").getPath());
            lib.addFromSelection();
            assertEquals(1, lib.items.size());
            String path = lib.resolveSelectedPath();
            // A second panel on the resolved path rereads the file, proving the add was written to
            // disk.
            assertEquals(1, new CompLibraryPanel(app, path).items.size());
            lib.list.setSelectedIndex(0);
            // Counted first, so the next assertion checks that exactly one widget was added.
            int widgets = app.getEditor().widgets.size();
            lib.insertSelectedIntoPage();
            assertEquals(widgets + 1, app.getEditor().widgets.size());
            lib.removeSelected(true);
            // Rereading shows zero items, so the removal was saved as well.
            assertEquals(0, new CompLibraryPanel(app, path).items.size());
        });
    }

    @Test
    public void aReplacedItemTakesTheSelectionInItsPlace() throws Exception {
        inDesigner("home7", app -> {
            app.getEditor().insertText("Old");
            CompLibraryPanel lib = new CompLibraryPanel(app, new File(tmp.getRoot(), "replaced.xdoc").getPath());
            lib.addFromSelection();
            lib.list.setSelectedIndex(0);
            // The old item's data is kept to show below that the replacement changed it.
            Object old = lib.getElementData(0);
            app.getEditor().insertText("New");
            // Selects the whole document, which now holds both "Old" and "New", as the replacement
            // content.
            app.getSelection().selectAll();
            // The replace button asks for confirmation; the timer answers YES so the click does
            // not block.
            answerOptionPane(JOptionPane.YES_OPTION);
            lib.replaceButton.doClick();
            CompLibraryPanel reread = new CompLibraryPanel(app, lib.resolveSelectedPath());
            // Still one item: the replacement takes the old item's place instead of adding
            // another.
            assertEquals(1, reread.items.size());
            assertNotEquals(old, reread.getElementData(0));
        });
    }

    @Test
    public void aLibraryFileThatCannotBeReadIsReported() throws Exception {
        inDesigner("home9", app -> {
            File broken = new File(tmp.getRoot(), "broken.xdoc");
            // Bytes that are not a complete library file, so loading it fails.
            java.nio.file.Files.write(broken.toPath(), "PK\3\4 cut short".getBytes("ISO-8859-1"));
            // OK dismisses whatever pane the panel shows while it loads.
            Timer answer = answerOptionPane(JOptionPane.OK_OPTION);
            new CompLibraryPanel(app, broken.getPath());
            // The timer stops itself only after finding a pane, so a stopped timer proves the
            // panel showed a message during construction.
            assertFalse(answer.isRunning());
            answer.stop();
        });
    }

    @Test
    public void styleTakenIntoTheStyleLibraryIsBrushedBack() throws Exception {
        inDesigner("home3", app -> {
            app.getEditor().insertText("Styled");
            StyleLibPanel lib = new StyleLibPanel(app, new File(tmp.getRoot(), "style.xdoc").getPath());
            lib.addFromSelection();
            assertEquals(1, new StyleLibPanel(app, lib.resolveSelectedPath()).items.size());
            lib.list.setSelectedIndex(0);
            // The helper finds the button by its message text.
            PanelThumbnailDisplayTest.button(lib, Messages.get("doc.SetStyle")).doClick();
            // The toolbar must hold the very item object from the library, and the brush button
            // must end up unselected.
            assertSame(lib.items.get(0), app.toolbar.style);
            assertFalse(app.toolbar.brushButton.isSelected());
        });
    }

    @Test
    public void importedFileGoesIntoTheLibrary() throws Exception {
        inDesigner("home2", app -> {
            String source = saved(app, "Imported", "source.xdoc");
            ImageLibraryPanel lib = new ImageLibraryPanel(app, new File(tmp.getRoot(), "img.xdoc").getPath());
            lib.insertFile(source);
            assertEquals(1, lib.items.size());
            // The item's label is the text of the imported document.
            assertEquals("Imported", lib.labelFor(lib.items.get(0)));
            assertEquals(1, new ImageLibraryPanel(app, lib.resolveSelectedPath()).items.size());
        });
    }

    @Test
    public void anImageChosenInTheImageLibraryBecomesTheParagraphPrefix() throws Exception {
        inDesigner("home4", app -> {
            // Uses the designer's own image library rather than a panel on a temporary file.
            app.getImageLibrary().insertFile(saved(app, "Picture", "picture.xdoc"));
            app.getImageLibrary().list.setSelectedIndex(0);
            DocParagraph para = (DocParagraph) app.getEditor().getDocument().primaryLayers.get(0);
            app.showProperties(para);
            ((com.hg.swing.ComboBox) app.propertyPanel.getItem("prefix").editor).setSelectedItem(Messages.get("doc.PrefixImg"));
            // The expected value is "img:" followed by the selected item's data.
            assertEquals("img:" + app.getImageLibrary().getElementData(0), para.getAttribute("prefix"));
        });
    }

    @Test
    public void aShapeEditedInItsDialogIsSavedInTheShapeLibrary() throws Exception {
        inDesigner("home5", app -> {
            ShapePreview lib = new ShapePreview(app, new File(tmp.getRoot(), "shape.xdoc").getPath());
            PathShape shape = new PathShape(lib.document);
            shape.path = "M 0 0 L 100 0 L 100 100 Z";
            // The shape is inserted directly, and refreshList makes the list show it before it is
            // selected.
            lib.insertElement(0, shape);
            lib.refreshList();
            lib.list.setSelectedIndex(0);
            // When the edit dialog appears, the handler presses Select All, Copy and Paste in that
            // order. The assertions below expect the saved path to differ from the original and to
            // be longer.
            DialogsDisplayTest.answer(EditShapeDialog.class, e -> {
                String[] tips = {"swing.SelectAll", "swing.Copy", "swing.Paste"};
                for (int i = 0; i < tips.length; i++)
                    PanelThumbnailDisplayTest.button((Container) e.getSource(), Messages.get(tips[i])).doClick();
            });
            lib.editSelected();
            // Read back through a fresh panel, so the edit must have been saved to the file.
            String edited = ((PathShape) new ShapePreview(app, lib.resolveSelectedPath()).items.get(0)).path;
            assertNotEquals(shape.path, edited);
            assertTrue(edited.length() > shape.path.length());
        });
    }

    @Test
    public void anImageLibraryItemIsEditedInTheDocumentEditor() throws Exception {
        inDesigner("home8", app -> {
            ImageLibraryPanel lib = new ImageLibraryPanel(app, new File(tmp.getRoot(), "edited.xdoc").getPath());
            lib.insertFile(saved(app, "Before", "before.xdoc"));
            lib.list.setSelectedIndex(0);
            DialogsDisplayTest.answer(ValueEditor.class,
                    e -> ((Application) ((ValueEditor) e.getSource()).getContentPane().getComponent(0)).getEditor().insertText("After"));
            PanelThumbnailDisplayTest.button(lib, Messages.get("swing.Edit")).doClick();
            String text = (String) new ImageLibraryPanel(app, lib.resolveSelectedPath()).getElementData(0);
            // Both texts must be present, so the edit keeps the old content; the text itself is
            // the failure message.
            assertTrue(text, text.contains("After") && text.contains("Before"));
        });
    }

    @Test
    public void theDefaultLibraryIsKeptInTheSettingsFolder() throws Exception {
        inDesigner("home6", app -> {
            // Counted first, because the default library may already hold items.
            int before = app.getImageLibrary().items.size();
            app.getImageLibrary().insertFile(saved(app, "Kept", "kept.xdoc"));
            // Without a path of its own, the image library is stored as img.xdoc in the app dir.
            assertTrue(new File(PathProvider.getAppDir(), "img.xdoc").exists());
            // A freshly opened designer rereads the same file and sees the new item.
            assertEquals(before + 1, AppFileCommandsDisplayTest.open("").getImageLibrary().items.size());
        });
    }
}
