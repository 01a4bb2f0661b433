/*
 * Drives the designer's Application through its file commands and display behaviour: typing,
 * saving and reopening, export by extension, printing to a file, zoom, a margin drag, adding and
 * deleting page thumbnails, back-layer clicks and resizing a line. The helper open gives every
 * test a window and editor of the same size, so layout and click coordinates repeat. The helper
 * text flattens a document's primary layers, one per line, and DesignerDisplayTest and
 * BrowserDisplayTest use it too. user.home points to a class-wide temporary folder before any test
 * runs.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The designer's file commands, zoom, margins and pages, driven through Application. */
public class AppFileCommandsDisplayTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void home() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home").getPath());
    }

    static Application open(String path) {
        Application app = new Application();
        // The fixed sizes here and on the editor make pixel positions the same on every run.
        app.setSize(1000, 800);
        // An empty path opens a new, empty document.
        app.openFile("t", path);
        app.getEditor().setBounds(0, 0, 900, 700);
        return app;
    }

    static String text(DocumentContext doc) {
        StringBuilder sb = new StringBuilder();
        // Each layer is appended through its toString, so the tests match on substrings of the
        // result.
        for (int i = 0; i < doc.primaryLayers.size(); i++)
            sb.append(doc.primaryLayers.get(i)).append('\n');
        return sb.toString();
    }

    @Test
    public void newDocumentIsTypedIntoSavedAndOpenedAgain() throws Exception {
        Application app = open("");
        app.getEditor().insertText("Hello designer");
        // Splitting between the two inserts makes two paragraphs, which come back as two rows
        // after reopening.
        app.getEditor().splitParagraph();
        app.getEditor().insertText("second line");
        assertTrue(app.isModified());
        String path = new File(tmp.getRoot(), "typed.xdoc").getPath();
        assertTrue(app.saveAs(path));
        // saveAs to .xdoc makes the file the current one and puts it first in the recent files
        // list.
        assertEquals(path, app.getDataFile());
        assertEquals(path, AppSettings.recentFiles.get(0));

        Application again = open(path);
        String text = text(again.getEditor().getDocument());
        assertTrue(text, text.contains("Hello designer") && text.contains("second line"));
        assertEquals(2, again.getEditor().rows.size());
    }

    @Test
    public void saveAsPicksTheFormatByExtension() throws Exception {
        Application app = open("");
        app.getEditor().insertText("Exported");
        File pdf = new File(tmp.getRoot(), "out.pdf"), docx = new File(tmp.getRoot(), "out.docx");
        // The format follows the extension: the .pdf file must start with "%PDF", and the .docx
        // file must be a zip holding word/document.xml.
        assertTrue(app.saveAs(pdf.getPath()) && app.saveAs(docx.getPath()));
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));
        try (ZipFile zip = new ZipFile(docx)) {
            assertTrue(zip.getEntry("word/document.xml") != null);
        }
        // exports leave the current file as it was
        assertEquals("", app.getDataFile());
    }

    @Test
    public void printsToAFile() throws Exception {
        Application app = open("");
        app.getEditor().insertText("Printed");
        File ps = new File(tmp.getRoot(), "out.ps");
        // A .ps target writes PostScript, recognised by its "%!PS" header.
        app.print(ps.getPath());
        assertEquals("%!PS", new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1").substring(0, 4));
    }

    @Test
    public void zoomScalesTheViewAndItsControls() {
        Application app = open("");
        DocumentView view = app.getEditor();
        int width = view.pageStyle.getPageWidth();
        // Posting the action event acts like pressing Enter in the field. 130 becomes a scale of
        // 1.3, the page width grows by that factor (within 2 px for rounding), and the slider
        // follows.
        view.zoomField.setText("130");
        view.zoomField.postActionEvent();
        assertEquals(1.3, app.getScale(), 0.001);
        assertEquals(width * 1.3, view.pageStyle.getPageWidth(), 2);
        assertEquals(130, view.zoomSlider.getValue());
    }

    @Test
    public void draggingTheTopMarginSetsItInModelUnitsAtAnyZoom() {
        Application app = open("");
        DocumentView view = app.getEditor();
        // At zoom 2 each model unit takes two pixels, which the drag below depends on.
        view.setZoom(2);
        view.frontButton.doClick();
        MarginFrame frame = (MarginFrame) view.frontPage;
        int pix = app.getPixelSize();
        // The press lands on the current top margin line. Both this y and the drag target are
        // shifted by the same pixel size, so only the 200 px position counts.
        int y = app.toPixels(view.getDocumentPageSettings().top) + pix;
        frame.mousePressed(10, y, new MouseEvent(frame, MouseEvent.MOUSE_PRESSED, 0, 0, 10, y, 1, false));
        frame.mouseDragged(10, 200 + pix, new MouseEvent(frame, MouseEvent.MOUSE_DRAGGED, 0, 0, 10, 200 + pix, 1, false));
        // A drag to 200 px at zoom 2 stores 200 / 2 = 100 model units, not the pixel value.
        assertEquals(100, view.getDocumentPageSettings().getTop());
    }

    @Test
    public void pagesAreAddedAndDeletedInAPageDocument() {
        DocumentContext doc = new DocumentContext();
        // Only a page-type document has the thumbnail strip used here.
        doc.setView(DocumentContext.TYPE_PAGE);
        Application app = new Application();
        app.setDocument(doc);
        Editor editor = (Editor) app.getEditor();
        // Starting from one page, two additions make 3 pages.
        editor.thumbnails.addNewPage();
        editor.thumbnails.addNewPage();
        assertEquals(3, editor.thumbnails.pages.size());
        // The page added last, at index 2, becomes the selected one, so the delete removes it and
        // leaves 2.
        assertEquals(2, editor.thumbnails.getSelectedIndex());
        editor.thumbnails.deleteSelected();
        assertEquals(2, app.getDocument().primaryLayers.size());
    }

    @Test
    public void onlyAClickInTheFirstPagesMarginsOpensTheBackLayer() {
        DocumentView view = open("").getEditor();
        int m = DocumentView.PAGE_MARGIN;
        // A click 300 px below the top edge is in the body of the first page, so the back layer
        // stays off.
        view.mouseClicked(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, m + 200, m + 300, 1, false));
        assertTrue(!view.backButton.isSelected());
        // A click 10 px below the top edge is in the top margin, which selects the back button and
        // shows the back page.
        view.mouseClicked(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, m + 200, m + 10, 1, false));
        assertTrue(view.backButton.isSelected() && view.backPage.isVisible());
    }

    @Test
    public void aLineKeepsItsDirectionWhenItsBoxIsResized() {
        Application app = open("");
        // The line runs from (30, 0) to (0, 40), from the top right to the bottom left of a 30 by
        // 40 box.
        HorizontalRule line = new HorizontalRule(app.getDocument());
        line.width = 30;
        line.height = 40;
        line.startX = 30;
        line.endX = 0;
        line.endY = 40;
        // The box is created while the line is 30 by 40, so it sees the line's original direction.
        OrientedBox box = (OrientedBox) Widget.create(app, line);
        line.width = 60;
        line.height = 10;
        // The box is 8 px larger than the new 60 by 10 size of the line.
        box.setBounds(0, 0, 68, 18);
        // After the resize the line runs from (60, 0) to (0, 10): still from top right to bottom
        // left, stretched to the new size.
        assertEquals(60, line.startX);
        assertEquals(0, line.startY);
        assertEquals(0, line.endX);
        assertEquals(10, line.endY);
    }
}
