package com.report.doc;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The library panels keep items in their library document. */
public class LibraryPanelDisplayTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void selectionAddedToALibraryIsSavedAndReadAgain() throws Exception {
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
}
