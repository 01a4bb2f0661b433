package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library panels keep items in their library document and put them into the page. */
public class LibraryPanelDisplayTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void selectionAddedToALibraryIsSavedInsertedAndDeleted() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = AppFileCommandsDisplayTest.open("");
                    app.getEditor().insertText("Hello");
                    CompLibraryPanel lib = new CompLibraryPanel(app, new File(tmp.getRoot(), "comp.xdoc").getPath());
                    lib.addFromSelection();
                    assertEquals(1, lib.items.size());
                    String path = lib.resolveSelectedPath();
                    assertEquals(1, new CompLibraryPanel(app, path).items.size());
                    lib.list.setSelectedIndex(0);
                    int widgets = app.getEditor().widgets.size();
                    lib.insertSelectedIntoPage();
                    assertEquals(widgets + 1, app.getEditor().widgets.size());
                    lib.removeSelected(true);
                    assertEquals(0, new CompLibraryPanel(app, path).items.size());
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null)
            throw error[0];
    }

    @Test
    public void styleTakenIntoTheStyleLibraryIsBrushedBack() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home3").getPath());
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = AppFileCommandsDisplayTest.open("");
                    app.getEditor().insertText("Styled");
                    StyleLibPanel lib = new StyleLibPanel(app, new File(tmp.getRoot(), "style.xdoc").getPath());
                    lib.addFromSelection();
                    assertEquals(1, new StyleLibPanel(app, lib.resolveSelectedPath()).items.size());
                    lib.list.setSelectedIndex(0);
                    PanelThumbnailDisplayTest.button(lib, com.hg.util.Messages.get("doc.SetStyle")).doClick();
                    assertSame(lib.items.get(0), app.toolbar.style);
                    assertFalse(app.toolbar.brushButton.isSelected());
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null)
            throw error[0];
    }

    @Test
    public void importedFileGoesIntoTheLibrary() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home2").getPath());
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = AppFileCommandsDisplayTest.open("");
                    app.getEditor().insertText("Imported");
                    String source = new File(tmp.getRoot(), "source.xdoc").getPath();
                    app.saveAs(source);
                    ImageLibraryPanel lib = new ImageLibraryPanel(app, new File(tmp.getRoot(), "img.xdoc").getPath());
                    lib.insertFile(source);
                    assertEquals(1, lib.items.size());
                    assertEquals(1, new ImageLibraryPanel(app, lib.resolveSelectedPath()).items.size());
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null)
            throw error[0];
    }
}
