/*
 * Tests for the property panel. Most tests open a designer on the event thread with its own
 * user.home folder, then drive app.propertyPanel by typing into rows, choosing combo entries or
 * calling setProperty. Each then reads the value back from the document or the element. The last
 * test checks ContentPanel on its own, shown in a plain frame.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;

import com.hg.swing.ButtonField;
import com.hg.swing.ComboBox;
import com.hg.swing.TextArea;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The property panel shows the selection's properties and writes what is changed in it. */
public class PanelPropertyDisplayTest {
    /**
     * Shared by the class, so each test asks for a different home folder name.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Types a value into a row's field and presses Enter. */
    private static void type(FilterFactory panel, String name, String value) {
        // A row's editor is either a TextArea or a ButtonField wrapping one. postActionEvent
        // stands in for Enter, which commits the value.
        Object editor = panel.getItem(name).editor;
        TextArea field = editor instanceof TextArea ? (TextArea) editor : ((ButtonField) editor).getTextField();
        field.setText(value);
        field.postActionEvent();
    }

    @Test
    public void editsOfTheTablesReachTheDocument() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                FilterFactory panel = app.propertyPanel;
                type(panel, "title", "Sales");
                // Nothing is selected, so the panel shows the document's own properties.
                assertEquals("Sales", app.getEditor().getDocument().getAttr("title"));

                ChartElement chart = new ChartElement(app.getEditor().getDocument());
                Widget widget = Widget.create(app, chart);
                app.getEditor().addWidget(widget);
                // Switches the panel to the chart's rows before they are edited.
                app.showProperties(widget);
                type(panel, "name", "chart1");
                type(panel, "width", "300");
                type(panel, "fontColor", "#ff0000");
                ((ComboBox) panel.getItem("fontName").editor).setSelectedItem("Serif");
                ((ComboBox) panel.getItem("type").editor).setValue("pie");
                type(panel, "data", "a,b");
                assertEquals("chart1|300|#ff0000|Serif|pie|a,b", chart.name + "|" + chart.width + "|"
                        + chart.getAttribute("fontColor") + "|" + chart.getAttribute("fontName") + "|" + chart.chartType
                        + "|" + chart.data);
            }
        });
    }

    @Test
    public void aDocumentPropertyMarksTheDocumentModified() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home4").getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                type(app.propertyPanel, "title", "Sales");
                // Captured before setProperty so one assertion checks the flag after both changes.
                boolean titled = app.isModified();
                // a new view is made for the document
                app.propertyPanel.setProperty("view", "table");
                assertEquals("true true", titled + " " + app.isModified());
            }
        });
    }

    @Test
    public void everyKindOfElementHasItsTable() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home2").getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                // Each tag is created with no attributes and shown. Any tag whose table has no
                // "name" row is collected, so an empty result means every kind has one.
                String[] tags = {"para", "text", "rect", "table", "cell", "input", "img", "arc", "line", "path", "chart",
                    "barcode", "group", "stext", "ext", "polygon", "list", "pageset", "cross", "while", "for", "if",
                    "switch", "cdoc", "http", "toc", "dict", "groupset"};
                StringBuffer missing = new StringBuffer();
                for (int i = 0; i < tags.length; i++) {
                    Item item = Converter.create(app.getEditor().getDocument(), tags[i], new java.util.HashMap());
                    app.showProperties(item);
                    if (app.propertyPanel.getItem("name") == null)
                        missing.append(tags[i]).append(' ');
                }
                assertEquals("", missing.toString());
            }
        });
    }

    @Test
    public void anEmbeddedDocumentsParametersAreEditedInTheirRows() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home3").getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                CdocView cdoc = new CdocView(app.getEditor().getDocument());
                cdoc.document = new DocumentContext();
                cdoc.document.paramDefaults.add(new TreeItem("lang", "en"));
                app.showProperties(cdoc);
                // The "param" row's editor is a ParamPanel with its own property panel, holding
                // one row per parameter of the embedded document.
                ParamPanel params = (ParamPanel) app.propertyPanel.getItem("param").editor;
                TextArea row = (TextArea) params.getPropertyPanel().getItem("lang").editor;
                row.setText("fr");
                row.postActionEvent();
                // Editing the lang row to "fr" writes the element's params as "lang=fr".
                assertEquals("lang=fr", cdoc.params);
            }
        });
    }

    @Test
    public void contentReplacedInAShownPanelIsLaidOut() throws Exception {
        final ContentPanel panel = new ContentPanel();
        final javax.swing.JFrame frame = new javax.swing.JFrame();
        final javax.swing.JLabel label = new javax.swing.JLabel("b");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.setContent(new javax.swing.JLabel("a"));
                frame.add(panel);
                frame.setSize(200, 100);
                frame.setVisible(true);
            }
        });
        // Gives the shown frame time to be realised and laid out before the content is replaced.
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.setContent(label);
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
        // Widths survive dispose, so matching widths show the replacement label was laid out to
        // fill the panel with no further resize.
        assertEquals(panel.getWidth(), label.getWidth());
    }
}
