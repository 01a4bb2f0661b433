/*
 * Tests, run on the Swing event thread, the designer's two side trees: the field tree built from a
 * document's parameter defaults and the XML data tree of the Data tab. Each test opens an
 * application through another test class's helper, gives one tree a document, then calls the tree,
 * its drag gesture or its transfer handler directly, with no real mouse or drag session. The drag
 * helpers capture what a drag would hand on, and the tests check it in each flavor. The database
 * test shares state through the system properties doc.db.url and doc.dbEnable, which it sets and
 * then clears in its finally block.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.swing.xml.tree.XmlTree;
import com.hg.swing.xml.tree.XmlTreeNode;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.dom4j.DocumentHelper;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The designer's side trees: the field tree of the parameters and the XML data tree. */
public class TreeDragDisplayTest {
    /**
     * One folder for the whole class, made before the first test and removed after the last; it
     * holds user.home, the H2 database files and the saved document.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs r to the end on the event thread, keeps whatever it threw in a one-element array, since
     * the anonymous class can only read final locals, then rethrows it on the test thread.
     */
    private static void onEdt(final Runnable r) throws Exception {
        // Set before every run, so that whatever the application reads or writes under the home
        // directory lands in the temporary folder.
        System.setProperty("user.home", tmp.getRoot().getPath());
        final Throwable[] error = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
            }
        });
        // Assertion failures are Errors and so are rethrown unchanged; any other Throwable is
        // wrapped.
        if (error[0] instanceof Error)
            throw (Error) error[0];
        if (error[0] != null)
            throw new RuntimeException(error[0]);
    }

    @Test
    public void fieldTreeShowsTheParametersAndTakesADroppedField() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                DocumentContext doc = new DocumentContext();
                doc.paramDefaults.add(new TreeItem("a", "1"));
                doc.paramDefaults.add(new TreeItem("b", "2"));
                app.fieldTree.setDocument(doc);
                TreeModel model = app.fieldTree.getModel();
                // Two parameter defaults give the root two children.
                assertEquals(2, model.getChildCount(model.getRoot()));
                app.fieldTree.addField("c");
                // "a" is already a parameter, so adding it again leaves three parameters and three
                // children, not four.
                app.fieldTree.addField("a");
                assertEquals(3, doc.paramDefaults.size());
                assertEquals(3, model.getChildCount(model.getRoot()));
                // The new field is added last, at index 2.
                assertEquals("c", model.getChild(model.getRoot(), 2).toString());
            }
        });
    }

    /** What the field tree hands on when its selection is dragged. */
    static Transferable drag(DocTree tree) {
        // The overridden startDrag stores the transferable in this array instead of starting a
        // drag; if the tree never calls it, the helper returns null.
        final Transferable[] out = new Transferable[1];
        DragSource source = new DragSource() {
            public void startDrag(DragGestureEvent trigger, Cursor cursor, Transferable transferable,
                    DragSourceListener dsl) {
                out[0] = transferable;
            }
        };
        // The recognizer registers no listeners; it only exists so that a DragGestureEvent can be
        // built.
        DragGestureRecognizer recognizer = new DragGestureRecognizer(source, tree, DnDConstants.ACTION_COPY_OR_MOVE) {
            protected void registerListeners() {
            }

            protected void unregisterListeners() {
            }
        };
        // A press at 1,1 stands as the gesture's triggering event.
        MouseEvent press = new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false);
        tree.dragGestureRecognized(new DragGestureEvent(recognizer, DnDConstants.ACTION_COPY, new Point(1, 1),
                Collections.singletonList(press)));
        return out[0];
    }

    @Test
    public void fieldIsDraggedAsAReferenceOrAsATableOfItsData() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                try {
                    Application app = AppFileCommandsDisplayTest.open("");
                    DocumentContext doc = new DocumentContext();
                    TreeItem rows = new TreeItem("rows", "id,name\n1,a");
                    rows.type = "data";
                    doc.paramDefaults.add(rows);
                    app.fieldTree.setDocument(doc);
                    app.fieldTree.setSelectionRow(1);
                    // With LINK the drag carries only a reference, the field's name inside ${ }.
                    app.fieldTree.dragType = ComponentMenu.LINK;
                    assertEquals("${rows}", drag(app.fieldTree).getTransferData(DocTransfer.referenceFlavor));
                    // With SMART_DRAG the drag carries element text; here it parses to a Group
                    // with two 96-wide columns, one for each of the two columns id and name.
                    app.fieldTree.dragType = ComponentMenu.SMART_DRAG;
                    String[] elements = (String[]) drag(app.fieldTree).getTransferData(DocTransfer.elementsFlavor);
                    DocElement table = ImageLoader.parseShapeText(app.getEditor().getDocument(), elements[0]);
                    assertTrue(elements[0], table instanceof Group);
                    assertEquals("96,96", ((Group) table).colWidths);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void xmlNodeIsDraggedAsADataExpression() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                try {
                    Application app = AppFileCommandsDisplayTest.open("");
                    DocumentContext doc = new DocumentContext();
                    doc.document = DocumentHelper.parseText("<xdata><row><name>x</name></row></xdata>");
                    app.dataView.setDocument(doc);
                    XmlTree tree = tree(app.dataView);
                    XmlTreeNode root = (XmlTreeNode) tree.getModel().getRoot();
                    XmlTreeNode row = (XmlTreeNode) root.getChildAt(0);
                    // Selects root, row, name; the string flavor then names the node by the path
                    // row/name inside ${ }.
                    tree.setSelectionPath(new TreePath(new Object[] { root, row, row.getChildAt(0) }));
                    Transferable t = ((TreeTransferHandler) tree.getTransferHandler()).createTransferable(tree);
                    assertEquals("${row/name}", t.getTransferData(DataFlavor.stringFlavor));
                    String[] elements = (String[]) t.getTransferData(DocTransfer.elementsFlavor);
                    assertTrue(elements[0], elements[0].contains("${row/name}"));
                    // moved inside the tree: the node goes under the target and leaves its place
                    root.add(new XmlTreeNode(doc.document.getRootElement().addElement("target")));
                    XmlTreeNode target = (XmlTreeNode) root.getChildAt(1);
                    tree.setSelectionPath(new TreePath(new Object[] { root, target }));
                    TreeTransferHandler handler = (TreeTransferHandler) tree.getTransferHandler();
                    // importData puts a copy of name under target; exportDone with MOVE then
                    // removes name from row, which leaves an empty row element.
                    assertTrue(handler.importData(tree, t));
                    handler.exportDone(tree, t, TreeTransferHandler.MOVE);
                    assertEquals("<xdata><row/><target><name>x</name></target></xdata>", doc.document.getRootElement().asXML());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** The data tree of the Data tab. */
    static XmlTree tree(EditorView view) {
        return (XmlTree) ((JScrollPane) view.getComponent(0)).getViewport().getView();
    }

    /** Clicks Run beside the Data tab's SQL editor. */
    static void run(Application app) {
        ((JButton) ((JPanel) app.dataView.getComponent(1)).getComponent(1)).doClick();
    }

    @Test
    public void dataSourceTypedOnTheDataTabRunsOnTheDatabaseAndIsSaved() throws Exception {
        // A file-based H2 database in the temporary folder, filled with two tables before the
        // application opens.
        final String url = "jdbc:h2:" + new File(tmp.getRoot(), "data").getAbsolutePath();
        Connection c = DriverManager.getConnection(url);
        c.createStatement().execute("create table city(name varchar(9), country int); create table country(id int, name varchar(9));"
                + "insert into city values('Oslo', 1), ('Bergen', 1); insert into country values(1, 'Norway')");
        c.close();
        // The application takes the database URL from this property.
        System.setProperty("doc.db.url", url);
        onEdt(new Runnable() {
            public void run() {
                try {
                    // without doc.dbEnable nothing is run
                    Application app = AppFileCommandsDisplayTest.open("");
                    app.sqlEditor.setText("SQL:select * from city");
                    TreeDragDisplayTest.run(app);
                    // With doc.dbEnable unset, Run leaves the data tree's root as xdata.
                    assertEquals("xdata", tree(app.dataView).getModel().getRoot().toString());
                    System.setProperty("doc.dbEnable", "true");
                    app = AppFileCommandsDisplayTest.open("");
                    String sql = "SQL:select city.name, country.name land from city join country on country = id";
                    app.sqlEditor.setText(sql);
                    TreeDragDisplayTest.run(app);
                    XmlTree tree = tree(app.dataView);
                    // After the join, the root is a row node; H2 reports the column alias land
                    // upper-cased, so the second child reads LAND: Norway.
                    XmlTreeNode row = (XmlTreeNode) tree.getModel().getRoot();
                    assertEquals("row", row.toString());
                    assertEquals("LAND: Norway", row.getChildAt(1).toString());
                    tree.setSelectionPath(new TreePath(new Object[] { row, row.getChildAt(0) }));
                    Transferable t = ((TreeTransferHandler) tree.getTransferHandler()).createTransferable(tree);
                    String[] elements = (String[]) t.getTransferData(DocTransfer.elementsFlavor);
                    // Dragging the first column's node gives element text with the column name,
                    // NAME, inside ${ }.
                    assertTrue(elements[0], elements[0].contains("${NAME}"));
                    String path = new File(tmp.getRoot(), "data.xdoc").getPath();
                    // Saved and reopened, the document brings back the SQL text exactly.
                    assertTrue(app.saveAs(path));
                    app = AppFileCommandsDisplayTest.open(path);
                    assertEquals(sql, app.sqlEditor.getText());
                    // A query on a missing table makes the root an error node, whose last child
                    // holds the database message with the table name upper-cased.
                    app.sqlEditor.setText("SQL:select * from nothing");
                    TreeDragDisplayTest.run(app);
                    XmlTreeNode error = (XmlTreeNode) tree(app.dataView).getModel().getRoot();
                    assertEquals("error", error.toString());
                    assertTrue(error.getLastChild().toString(), error.getLastChild().toString().contains("NOTHING"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    // Both properties are cleared even when the test fails, so that later tests
                    // start without a database setting.
                    System.clearProperty("doc.dbEnable");
                    System.clearProperty("doc.db.url");
                }
            }
        });
    }
}
