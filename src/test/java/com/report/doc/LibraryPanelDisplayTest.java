package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

    @Test
    public void anImageChosenInTheImageLibraryBecomesTheParagraphPrefix() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home4").getPath());
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    new File(PathProvider.getAppDir()).mkdirs();
                    Application app = AppFileCommandsDisplayTest.open("");
                    app.getEditor().insertText("Picture");
                    String source = new File(tmp.getRoot(), "picture.xdoc").getPath();
                    app.saveAs(source);
                    app.getImageLibrary().insertFile(source);
                    app.getImageLibrary().list.setSelectedIndex(0);
                    DocParagraph para = (DocParagraph) app.getEditor().getDocument().primaryLayers.get(0);
                    app.showProperties(para);
                    ((com.hg.swing.ComboBox) app.propertyPanel.getItem("prefix").editor)
                            .setSelectedItem(com.hg.util.Messages.get("doc.PrefixImg"));
                    assertEquals("img:" + app.getImageLibrary().getElementData(0), para.getAttribute("prefix"));
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null)
            throw error[0];
    }

    @Test
    public void aShapeEditedInItsDialogIsSavedInTheShapeLibrary() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home5").getPath());
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = AppFileCommandsDisplayTest.open("");
                    ShapePreview lib = new ShapePreview(app, new File(tmp.getRoot(), "shape.xdoc").getPath());
                    PathShape shape = new PathShape(lib.document);
                    shape.path = "M 0 0 L 100 0 L 100 100 Z";
                    lib.insertElement(0, shape);
                    lib.refreshList();
                    lib.list.setSelectedIndex(0);
                    DialogsDisplayTest.answer(EditShapeDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            Container dialog = (Container) e.getSource();
                            PanelThumbnailDisplayTest.button(dialog, com.hg.util.Messages.get("swing.SelectAll")).doClick();
                            PanelThumbnailDisplayTest.button(dialog, com.hg.util.Messages.get("swing.Copy")).doClick();
                            PanelThumbnailDisplayTest.button(dialog, com.hg.util.Messages.get("swing.Paste")).doClick();
                        }
                    });
                    lib.editSelected();
                    String saved = ((PathShape) new ShapePreview(app, lib.resolveSelectedPath()).items.get(0)).path;
                    assertNotEquals(shape.path, saved);
                    assertTrue(saved.length() > shape.path.length());
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null)
            throw error[0];
    }

    @Test
    public void theDefaultLibraryIsKeptInTheSettingsFolder() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home6").getPath());
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    new File(PathProvider.getAppDir()).mkdirs();
                    Application app = AppFileCommandsDisplayTest.open("");
                    app.getEditor().insertText("Kept");
                    String source = new File(tmp.getRoot(), "kept.xdoc").getPath();
                    app.saveAs(source);
                    int before = app.getImageLibrary().items.size();
                    app.getImageLibrary().insertFile(source);
                    assertTrue(new File(PathProvider.getAppDir(), "img.xdoc").exists());
                    assertEquals(before + 1, AppFileCommandsDisplayTest.open("").getImageLibrary().items.size());
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null)
            throw error[0];
    }
}
