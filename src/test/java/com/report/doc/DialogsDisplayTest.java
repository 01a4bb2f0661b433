/*
 * Drives the designer's dialogs and popups from code on the Swing event thread, then checks what
 * each one writes back into the document model. A test builds a designer with a fresh home folder
 * and arms answer with a fill callback for the dialog class it expects. It then triggers the
 * button or call that opens that dialog. That call blocks in a modal loop, and inside that loop
 * the armed Swing timer fires, fills fields and presses OK, after which the test reads the
 * element's attributes. Nested dialogs are answered by arming the next answer inside the previous
 * fill, just before the click that opens it.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Dialogs opened from the property panel and the editors, driven by code: fields set, OK pressed. */
public class DialogsDisplayTest {
    /**
     * Shared by every test in the class: JUnit creates it before the first test and deletes it
     * after the last, and designer takes a new subfolder from it for each test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Once a dialog of that class shows, lets the answer fill it and presses OK. */
    static void answer(final Class type, final ActionListener fill) {
        // Polls every 100 milliseconds on the event thread. A timer is needed because the test's
        // opening call blocks in the dialog's modal loop, and timer events are still dispatched
        // there. So answer must be called before the opening call, never after it.
        final Timer timer = new Timer(100, null);
        timer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Window.getWindows also returns hidden windows that were never disposed, so the
                // isVisible check keeps a dialog of that class hidden by an earlier answer from
                // being answered again.
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    if (type.isInstance(windows[i]) && windows[i].isVisible()) {
                        // Stopped before filling, so later ticks never answer again; a test that
                        // meets the same dialog twice arms answer twice, and a fill that opens a
                        // nested dialog arms its own answer.
                        timer.stop();
                        // The matched window is passed as the event source, which is how each fill
                        // callback reaches the dialog it must fill.
                        fill.actionPerformed(new ActionEvent(windows[i], 0, ""));
                        // Windows that are not a SwingDialog, such as the JDialog of a
                        // JOptionPane, are left open here; the fill must close them itself, as the
                        // submit-action test does by setting the pane's value.
                        if (!(windows[i] instanceof com.hg.swing.SwingDialog))
                            return;
                        try {
                            // onOk is looked up on SwingDialog itself with getDeclaredMethod, and
                            // setAccessible lets the call reach it whatever its access level.
                            java.lang.reflect.Method ok = com.hg.swing.SwingDialog.class.getDeclaredMethod("onOk");
                            ok.setAccessible(true);
                            ok.invoke(windows[i]);
                        } catch (Exception ex) {
                            // Reflection failures, including an exception thrown by onOk and
                            // wrapped in InvocationTargetException, surface as a RuntimeException
                            // out of the timer's action on the event thread.
                            throw new RuntimeException(ex);
                        }
                        // Hiding a modal dialog ends its modal loop, so the test's blocked opening
                        // call returns and the assertions run on the result.
                        windows[i].setVisible(false);
                    }
                }
            }
        });
        // Swing timers repeat by default, so it keeps polling until a matching visible window
        // appears.
        timer.start();
    }

    /**
     * Points user.home at a new empty subfolder before the designer opens, so anything read or
     * written under the home directory starts empty in each test. The property is set for the
     * whole JVM and is not restored afterwards.
     */
    private static Application designer() {
        try {
            System.setProperty("user.home", tmp.newFolder().getPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // Order matters: the home folder must be set before this helper from the file-command
        // tests builds the designer.
        return AppFileCommandsDisplayTest.open("");
    }

    @Test
    public void aRectangleLayoutIsEditedInTheFlexDialog() throws Exception {
        // Every test body runs inside invokeAndWait so Swing components are built and used on the
        // event thread; an exception or failed assertion thrown there reaches JUnit through the
        // InvocationTargetException this call throws.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    // box selects the new rectangle, so the property panel holds its rows,
                    // rectLayout among them.
                    DocElement rect = box(app);
                    // Armed before the click below, because that click opens the FlexDialog and
                    // blocks until it closes.
                    answer(FlexDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            ((FlexDialog) e.getSource()).setItemValue("dir", "v");
                        }
                    });
                    ((LinkAction) app.propertyPanel.getItem("rectLayout").editor).button.doClick();
                    // Only the first six characters are compared, so the direction is checked and
                    // anything written after flex:v is ignored. An attribute shorter than six
                    // characters fails with StringIndexOutOfBoundsException rather than an
                    // assertion message.
                    assertEquals("flex:v", rect.getAttribute("rectLayout").substring(0, 6));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void aBarcodeKeepsTheChosenTypeAndValue() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    BarcodeData code = new BarcodeData(app.getEditor().getDocument());
                    answer(BarcodeDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            BarcodeDialog dialog = (BarcodeDialog) e.getSource();
                            // Only the value is typed; the barcode type is left as the dialog
                            // shows it.
                            dialog.editor.setText("12345");
                        }
                    });
                    // loadRecord is the blocking call that shows the dialog here. Once the answer
                    // presses OK, the record is expected to hold the typed value and the type
                    // Code128, which the fill never chose.
                    new BarcodeDialog(app).loadRecord(code);
                    assertEquals("Code128|12345", code.getAttribute("type") + "|" + code.getAttribute("value"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void aShapeIsEditedInTheShapeDialog() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // Nothing shows yet; setContent below is the call that blocks while the dialog
                    // is up, so the fill runs before getContent reads the result.
                    EditShapeDialog dialog = new EditShapeDialog(designer());
                    answer(EditShapeDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                // shapeEditor is declared in EditShapeDialog, so it is read by
                                // reflection on that class rather than through the field helper.
                                java.lang.reflect.Field field = EditShapeDialog.class.getDeclaredField("shapeEditor");
                                field.setAccessible(true);
                                ShapeEditor editor = (ShapeEditor) field.get(e.getSource());
                                // Select all, copy and paste duplicates the path. The pasted copy
                                // is expected offset by 10 on both axes and appended: M 0 0
                                // becomes M 10 10, L 10 0 becomes L 20 10, and L 10 10 becomes L
                                // 20 20.
                                editor.selectAll();
                                editor.copy();
                                editor.paste();
                            } catch (Exception ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    });
                    dialog.setContent("M 0 0 L 10 0 L 10 10 Z");
                    assertEquals("M 0 0 L 10 0 L 10 10 Z M 10 10 L 20 10 L 20 20 Z", dialog.getContent());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void dataChosenInTheDataDialogComesBack() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    DocumentSelectDialog dialog = new DocumentSelectDialog(designer());
                    // Empty fill: OK is pressed with nothing changed, so show should return its
                    // input as given.
                    answer(DocumentSelectDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                        }
                    });
                    // show blocks until OK and returns the chosen data. It is checked first with a
                    // value starting with xdoc: and then with plain CSV text.
                    assertEquals("xdoc:png,a,b", dialog.show("xdoc:png,a,b"));
                    // A second answer is needed because the first stopped its timer after
                    // answering the first dialog.
                    answer(DocumentSelectDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                        }
                    });
                    assertEquals("a,b\n1,2", dialog.show("a,b\n1,2"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Reads a field by name through getDeclaredField on the owner's runtime class, so only fields
     * declared in that exact class are found, not inherited ones. A missing name fails as a
     * RuntimeException wrapping NoSuchFieldException.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aConditionalFillIsWrittenByTheAttributeDialog() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    DocElement rect = box(app);
                    answer(AttributeDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            ((com.hg.swing.PropertyPanel) field(e.getSource(), "form")).setValue("name", "n");
                            // The form's name value n becomes the first argument of the decode
                            // expression.
                            javax.swing.JTable table = (javax.swing.JTable) field(e.getSource(), "table");
                            // Row 0 gets the value 1. The colour column is filled through its cell
                            // editor, so editCellAt must run first for getEditorComponent to
                            // return the ColorChooser.
                            table.setValueAt("1", 0, 0);
                            table.editCellAt(0, 1);
                            ((com.hg.swing.ColorChooser) table.getEditorComponent()).setValue("#ff0000");
                        }
                    });
                    // editAttributes opens the AttributeDialog for the selected rectangle and
                    // blocks until the answer presses OK.
                    app.editAttributes();
                    // The rows are written as a decode expression, with the name first and then
                    // each value and colour: decode(n,'1','#ff0000') for this single row.
                    assertEquals("{%decode(n,'1','#ff0000')%}", rect.getAttribute("fillColor"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void theLayoutGuideBindsASheetsColumnsToItsFields() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    // Widget.create must yield a SheetPanel for this group, as the cast below
                    // requires.
                    Group table = new Group(app.getEditor().getDocument());
                    table.setSpan(1, 1);
                    SheetPanel sheet = (SheetPanel) Widget.create(app, table);
                    app.getEditor().addWidget(sheet);
                    // A header row Region,Sales and one data row North,12. syncToModel writes the
                    // pasted cells into the model before the guide reads them.
                    sheet.pasteText("Region,Sales\nNorth,12");
                    sheet.syncToModel();
                    app.setSelected(sheet);
                    // The guide is accepted as it opens, with no field changed.
                    answer(LayoutGuideDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                        }
                    });
                    ((javax.swing.JButton) field(app.propertyPanel, "guideButton")).doClick();
                    // The guide keeps the header and replaces the data row with one placeholder
                    // per header name, so North,12 becomes ${Region},${Sales}. syncToModel runs
                    // again so the text reflects the sheet after the dialog.
                    assertEquals("Region,Sales\n${Region},${Sales}", sheet.syncToModel().toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void aParameterIsAddedWithTheDefaultValueFromItsForm() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    final Application app = designer();
                    answer(FormFieldDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            FormFieldDialog dialog = (FormFieldDialog) e.getSource();
                            dialog.setItemValue("name", "region");
                            dialog.setItemValue("caption", "Region");
                            // Armed inside the first fill, right before the default-value button
                            // opens the FormDialog and blocks. The FormDialog row is named region
                            // after the parameter name set above, and the outer OK is pressed only
                            // after this inner dialog closes.
                            answer(FormDialog.class, new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    ((FormDialog) e.getSource()).setItemValue("region", "North");
                                }
                            });
                            ((DefaultValueAction) dialog.getItem("value").editor).button.doClick();
                        }
                    });
                    // null asks for a new parameter; the call blocks until the outer answer
                    // presses OK.
                    app.editParam(null);
                    TreeItem param = (TreeItem) app.getEditor().getDocument().paramDefaults.get(0);
                    // param's toString is expected to give its caption, so this checks the name,
                    // the caption and the default taken from the nested form.
                    assertEquals("region|Region|North", param.name + "|" + param + "|" + param.value);
                    assertTrue(app.isModified());
                    // an edited one marks the document too
                    app.getEditor().modified = false;
                    // The modified flag was cleared above, so a true result below comes from this
                    // caption edit alone.
                    answer(FormFieldDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            ((FormFieldDialog) e.getSource()).setItemValue("caption", "Area");
                        }
                    });
                    app.editParam(param);
                    // The same TreeItem is edited in place: its caption becomes Area and the
                    // document counts as modified.
                    assertEquals("Area true", param + " " + app.isModified());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void parametersAreMadeFromTheDocumentsPlaceholders() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    // A text document with two placeholders, ${total} and ${reportDate}.
                    app.setDocument(ImageLoader.newTextDoc("Sum ${total} on ${reportDate}"));
                    // generateByExpression is expected to add one parameter per placeholder, in
                    // order of appearance.
                    app.paramMenu.generateByExpression();
                    java.util.List params = app.getEditor().getDocument().paramDefaults;
                    TreeItem date = (TreeItem) params.get(1);
                    // The first parameter is checked through toString. The second is expected to
                    // have the type date, although nothing in this test sets a type.
                    assertEquals("total reportDate date", params.get(0) + " " + date.name + " " + date.type);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void aColorSchemeFillsTheSelectedRowsAlternately() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    SheetPanel sheet = (SheetPanel) Widget.create(app, new Group(app.getEditor().getDocument()));
                    app.getEditor().addWidget(sheet);
                    // Two rows of two cells, a,b over 1,2.
                    sheet.pasteText("a,b\n1,2");
                    // The selection runs from point (0,1) to point (1,1).
                    sheet.selStart.setLocation(0, 1);
                    sheet.selEnd.setLocation(1, 1);
                    app.setSelected(sheet);
                    ((javax.swing.JMenuItem) new ColorSchemeMenu(app).getComponent(1)).doClick();
                    // The expected formula alternates by ${i}: when mod(${i},2) is 1 the colour
                    // '#d890d8' applies, otherwise '#f8dcf8'. The leading bar shows that
                    // cells[0][1] is expected to keep an empty fillColor while cells[1][1] gets
                    // the formula.
                    assertEquals("|{%decode(mod(${i},2),1,'#d890d8','#f8dcf8')%}", sheet.cells[0][1].getAttribute("fillColor")
                            + "|" + sheet.cells[1][1].getAttribute("fillColor"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void invertXInTheDistortDialogGivesInvertX() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    DocElement rect = box(app);
                    answer(DistortDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            ((javax.swing.JComboBox) field(e.getSource(), "shapeCombo")).setSelectedIndex(2);
                        }
                    });
                    ((SelectionHandler) app.propertyPanel.getItem("distort").editor).button.doClick();
                    // Index 2 of shapeCombo is expected to write invertX into the distort
                    // attribute.
                    assertEquals("invertX", rect.getAttribute("distort"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void rowsSelectedApartAreDeletedFromTheAttributeDialog() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    DocElement rect = box(app);
                    answer(AttributeDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            AttributeDialog dialog = (AttributeDialog) e.getSource();
                            ((com.hg.swing.PropertyPanel) field(dialog, "form")).setValue("name", "n");
                            javax.swing.JTable table = (javax.swing.JTable) field(dialog, "table");
                            // Two inserts plus the row the dialog starts with give the three rows
                            // that the loop below fills.
                            dialog.insertRow();
                            dialog.insertRow();
                            for (int i = 0; i < 3; i++) {
                                table.setValueAt(String.valueOf(i + 1), i, 0);
                                // The rows become 1 with #000001, 2 with #000002 and 3 with
                                // #000003.
                                table.setValueAt("#00000" + (i + 1), i, 1);
                            }
                            // Rows 0 and 2 are selected with row 1 left out, so deleteRow must
                            // remove a selection that is not contiguous.
                            table.setRowSelectionInterval(0, 0);
                            table.addRowSelectionInterval(2, 2);
                            dialog.deleteRow();
                        }
                    });
                    app.editAttributes();
                    // Only the middle row survives, giving decode(n,'2','#000002').
                    assertEquals("{%decode(n,'2','#000002')%}", rect.getAttribute("fillColor"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void theAttributeDialogFillsTheSelectedCellsOfASheetView() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    // A CSV document of two rows and two cells; the designer is expected to show
                    // it in a SheetView, as the cast below requires.
                    app.setDocument(new CsvReader().parse(new java.io.StringReader("a,b\nc,d\n")));
                    SheetView sheet = (SheetView) app.getActiveView();
                    sheet.table.setSelection(0, new CellRange(1, 0, 1, 1));
                    // editAttributes then works from the selected component, here the sheet's
                    // grid, and from the range set on its table.
                    app.setSelected(sheet.grid);
                    // Only the colour column of row 0 is set and its value is left empty. The
                    // result then has the colour alone after the name, decode(n,'#ff0000'), unlike
                    // the value and colour pair in the rectangle test.
                    answer(AttributeDialog.class, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            ((com.hg.swing.PropertyPanel) field(e.getSource(), "form")).setValue("name", "n");
                            ((javax.swing.JTable) field(e.getSource(), "table")).setValueAt("#ff0000", 0, 1);
                        }
                    });
                    app.editAttributes();
                    assertEquals("{%decode(n,'#ff0000')%}", sheet.table.getCell(1, 0).getAttribute("fillColor"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void aFilterChosenInTheFilterMenuIsSetOnTheSelection() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    Application app = designer();
                    // The frame from shownBox must be visible for the filter popup to open.
                    DocElement rect = shownBox(app);
                    app.filterButton.doClick();
                    ((javax.swing.JMenu) shownPopup().getComponent(0)).getItem(2).doClick();
                    // Disposed before asserting, so the frame closes even if the check fails.
                    SwingUtilities.getWindowAncestor(app).dispose();
                    // Item 2 of the popup's first submenu is expected to set the filter gray.
                    assertEquals("gray", rect.getAttribute("filter"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void chartDataAndTypeAreEditedInTheChartDataDialog() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // No try block is needed here: nothing in this body throws a checked exception.
                Application app = designer();
                ChartElement chart = new ChartElement(app.getEditor().getDocument());
                Widget widget = Widget.create(app, chart);
                app.getEditor().addWidget(widget);
                // showProperties fills the property panel with the chart's rows, including data.
                app.showProperties(widget);
                answer(ChartDataDialog.class, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ((ChartDataDialog) e.getSource()).editor.setText("a,b\n1,2");
                        ((com.hg.swing.ComboBox) field(e.getSource(), "typeCombo")).setValue("pie");
                    }
                });
                ((com.hg.swing.ButtonField) app.propertyPanel.getItem("data").editor).button.doClick();
                // Both the pasted data and the chosen chart type are expected on the chart's
                // fields.
                assertEquals("a,b\n1,2|pie", chart.data + "|" + chart.chartType);
            }
        });
    }

    @Test
    public void anXSelectInputsOptionsAreEditedInTheirTable() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                // A raw attribute map for the new input; option holds one existing row, 1,A.
                java.util.HashMap map = new java.util.HashMap();
                map.put("type", "xselect");
                map.put("option", "1,A");
                Item input = Converter.create(app.getEditor().getDocument(), "input", map);
                app.showProperties(input);
                answer(XSelectOptionDialog.class, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Appends a row through the editor's row set, with 2 in its first column
                        // and B in its second.
                        com.hg.data.Row row = ((TableDataEditor) field(e.getSource(), "editor")).getRowSet().add();
                        row.set(0, "2");
                        row.set(1, "B");
                    }
                });
                ((com.hg.swing.ButtonField) app.propertyPanel.getItem("option").editor).button.doClick();
                // Rows are written back as lines of comma-joined cells, 1,A then 2,B.
                assertEquals("1,A\n2,B", input.getAttribute("option"));
            }
        });
    }

    @Test
    public void anXmlLabelIsEditedInItsDialog() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                java.util.HashMap map = new java.util.HashMap();
                map.put("type", "xlabel");
                // An xlabel input with no value yet.
                Item input = Converter.create(app.getEditor().getDocument(), "input", map);
                app.showProperties(input);
                answer(XmlLabelDialog.class, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ((XmlLabelDialog) e.getSource()).setText("<b>x</b>");
                    }
                });
                ((com.hg.swing.ButtonField) app.propertyPanel.getItem("value").editor).button.doClick();
                // The text set through the dialog becomes the input's value attribute unchanged.
                assertEquals("<b>x</b>", input.getAttribute("value"));
            }
        });
    }

    @Test
    public void aDataParametersDefaultRowsAreEditedInTheRowSetDialog() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                // Three dialogs nest: FormFieldDialog, then FormDialog from the default-value
                // button, then RowSetDialog from the rows button. Each answer is armed inside the
                // fill of the dialog before it, right before the click that opens the next one,
                // and the OKs unwind innermost first.
                answer(FormFieldDialog.class, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        FormFieldDialog dialog = (FormFieldDialog) e.getSource();
                        dialog.setItemValue("name", "rows");
                        dialog.setItemValue("inputType", "data");
                        // The default starts as a header a,b and one row 1,2.
                        dialog.setItemValue("value", "a,b\n1,2");
                        answer(FormDialog.class, new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                answer(RowSetDialog.class, new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        ((TableDataEditor) field(e.getSource(), "editor")).getRowSet().add().set(1, "4");
                                    }
                                });
                                ((RowSetEditButton) ((FormDialog) e.getSource()).getItem("rows").editor).button.doClick();
                            }
                        });
                        ((DefaultValueAction) dialog.getItem("value").editor).button.doClick();
                    }
                });
                app.editParam(null);
                TreeItem param = (TreeItem) app.getEditor().getDocument().paramDefaults.get(0);
                // The added row sets only column 1, so it is written as ,4 after 1,2. trim drops
                // any trailing line break, so only the rows themselves are compared.
                assertEquals("a,b\n1,2\n,4", param.value.trim());
            }
        });
    }

    @Test
    public void aCompletionChosenFromThePopupIsInsertedInTheField() throws Exception {
        // A one-slot array carries the field from the first runnable to the second, since
        // anonymous classes can only capture final locals.
        final javax.swing.JTextField[] field = new javax.swing.JTextField[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                shownBox(app);
                field[0] = (javax.swing.JTextField) app.propertyPanel.getItem("name").editor;
                // Text $ with the caret after it; a [ is then typed by dispatching a KEY_TYPED
                // event straight to the field.
                field[0].setText("$");
                field[0].setCaretPosition(1);
                field[0].dispatchEvent(new java.awt.event.KeyEvent(field[0], java.awt.event.KeyEvent.KEY_TYPED,
                        0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, '['));
            }
        });
        // A separate invokeAndWait lets the event queue run whatever the keystroke posted before
        // the popup is looked up.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                AutoCompleteMenu menu = (AutoCompleteMenu) shownPopup();
                java.awt.Component list = find(menu, javax.swing.JList.class);
                // Enter typed in the completion list chooses its selected entry.
                list.dispatchEvent(new java.awt.event.KeyEvent(list, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
                        java.awt.event.KeyEvent.VK_UNDEFINED, '\n'));
                // Disposes the frame that holds the field before asserting, so it closes even if
                // the check fails.
                SwingUtilities.getWindowAncestor(field[0]).dispose();
                // The chosen completion is expected to be inserted after $[, giving $[page.
                assertEquals("$[page", field[0].getText());
            }
        });
    }

    @Test
    public void anXSelectParametersDefaultIsARowChosenFromItsOptions() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                answer(FormFieldDialog.class, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        FormFieldDialog dialog = (FormFieldDialog) e.getSource();
                        dialog.setItemValue("name", "region");
                        dialog.setItemValue("inputType", "xselect");
                        // Options as CSV: a header code,name and the rows 1,North and 2,South.
                        dialog.setItemValue("option", "code,name\n1,North\n2,South");
                        answer(FormDialog.class, new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // Table row 1 is expected to give the default 2, the code of the
                                // option 2,South.
                                answer(RowChooserDialog.class, new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        ((RowChooserDialog) e.getSource()).table.setRowSelectionInterval(1, 1);
                                    }
                                });
                                ((SelectAction) ((FormDialog) e.getSource()).getItem("region").editor).button.doClick();
                            }
                        });
                        ((DefaultValueAction) dialog.getItem("value").editor).button.doClick();
                    }
                });
                app.editParam(null);
                TreeItem param = (TreeItem) app.getEditor().getDocument().paramDefaults.get(0);
                // The type stays xselect and the value is the chosen code.
                assertEquals("xselect 2", param.type + " " + param.value);
            }
        });
    }

    @Test
    public void aPathIsMirroredFromItsShapeToolBar() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                java.util.HashMap map = new java.util.HashMap();
                map.put("shape", "M 0 0 L 10 0 L 10 10 Z");
                Item path = Converter.create(app.getEditor().getDocument(), "path", map);
                app.showProperties(path);
                // The shape row's editor is a ShapeToolBar; the popup of its MenuButton holds the
                // transforms.
                ShapeToolBar bar = (ShapeToolBar) app.propertyPanel.getItem("shape").editor;
                javax.swing.JPopupMenu menu = ((com.hg.swing.MenuButton) find(bar, com.hg.swing.MenuButton.class)).getPopupMenu();
                // Items are matched by the text of message doc.DistortInvertX rather than by
                // position, skipping components that are not menu items.
                for (int i = 0; i < menu.getComponentCount(); i++)
                    if (menu.getComponent(i) instanceof javax.swing.JMenuItem
                            && com.hg.util.Messages.get("doc.DistortInvertX").equals(((javax.swing.JMenuItem) menu.getComponent(i)).getText()))
                        ((javax.swing.JMenuItem) menu.getComponent(i)).doClick();
                // Mirroring negates every x and writes numbers as doubles. 0 becomes -0.0, because
                // negating 0.0 gives negative zero, and 10 becomes -10.0; y values keep their
                // sign, with 0 written as 0.0.
                assertEquals("M -0.0 0.0 L -10.0 0.0 L -10.0 10.0 Z", path.getAttribute("shape"));
            }
        });
    }

    @Test
    public void aFillImageIsEmbeddedFromItsFile() throws Exception {
        // The 2 by 2 RGB PNG is written before entering the event thread.
        final java.io.File png = tmp.newFile("fill.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                DocElement rect = box(app);
                ImageChooser chooser = (ImageChooser) app.propertyPanel.getItem("fillImg").editor;
                // setValue only names the file; the insert button then embeds it.
                chooser.setValue(png.getPath());
                ((javax.swing.JButton) field(chooser, "insertButton")).doClick();
                // The image path becomes a data URI, and its first 14 characters, data:image/png,
                // are checked.
                assertEquals("data:image/png", rect.imagePath.substring(0, 14));
            }
        });
    }

    @Test
    public void theDocumentsSubmitActionIsEditedInTheLinkPanel() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                // Matched as a plain JDialog, so answer fills it but does not press OK; the pane
                // closes it instead.
                answer(javax.swing.JDialog.class, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The JOptionPane and the HrefEditorPanel inside it are found by walking
                        // the dialog's components.
                        javax.swing.JOptionPane pane = (javax.swing.JOptionPane) find((java.awt.Container) e.getSource(), javax.swing.JOptionPane.class);
                        com.hg.swing.PropertyPanel link = (com.hg.swing.PropertyPanel) find(pane, HrefEditorPanel.class);
                        link.setValue("href", "save.jsp");
                        link.setValue("target", "_blank");
                        // Setting the pane's value to OK_OPTION closes the JOptionPane dialog,
                        // ending the modal wait of the click below.
                        pane.setValue(Integer.valueOf(javax.swing.JOptionPane.OK_OPTION));
                    }
                });
                ((com.hg.swing.ButtonField) app.propertyPanel.getItem("action").editor).button.doClick();
                // The action is stored as three lines: href, target, then post, which the fill
                // never set.
                assertEquals("save.jsp\n_blank\npost", app.getEditor().getDocument().getAttr("action"));
            }
        });
    }

    @Test
    public void aBuiltInParameterIsImportedFromItsMenu() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                shownBox(app);
                // The frame from shownBox lets the parameter popup show; its item 1 is expected to
                // import the built-in _source parameter.
                app.paramMenu.button.doClick();
                ((javax.swing.JMenuItem) app.paramMenu.popupMenu.getComponent(1)).doClick();
                // Disposed before asserting, so the frame closes even if the check fails.
                SwingUtilities.getWindowAncestor(app).dispose();
                TreeItem param = (TreeItem) app.getEditor().getDocument().paramDefaults.get(0);
                // The imported parameter is expected to arrive with its built-in type boolean and
                // default false.
                assertEquals("_source boolean false", param.name + " " + param.type + " " + param.value);
            }
        });
    }

    @Test
    public void aChartsDataItemIsTickedInTheSelectDialog() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                ChartElement chart = new ChartElement(app.getEditor().getDocument());
                // Data with the header a,b.
                chart.data = "a,b\n1,2";
                Widget widget = Widget.create(app, chart);
                app.getEditor().addWidget(widget);
                app.showProperties(widget);
                answer(SelectDialog.class, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        javax.swing.JTable table = (javax.swing.JTable) field(e.getSource(), "table");
                        // editCellAt on row 1, column 0 starts the checkbox editor, and clicking
                        // it ticks that row, expected to be the column b.
                        table.editCellAt(1, 0);
                        ((javax.swing.JCheckBox) table.getEditorComponent()).doClick();
                    }
                });
                ((com.hg.swing.ButtonField) app.propertyPanel.getItem("dataItem").editor).button.doClick();
                // The ticked column name is written to the chart's dataItem attribute.
                assertEquals("b", chart.getAttribute("dataItem"));
            }
        });
    }

    @Test
    public void aParameterDoubleClickedInTheFieldTreeIsEdited() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                TreeItem param = new TreeItem("region", "");
                app.getEditor().getDocument().paramDefaults.add(param);
                // The tree is rebuilt from the document so it shows the added parameter, expected
                // at row 1.
                app.fieldTree.setDocument(app.getEditor().getDocument());
                app.fieldTree.setSelectionRow(1);
                answer(FormFieldDialog.class, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ((FormFieldDialog) e.getSource()).setItemValue("caption", "Area");
                    }
                });
                // A MOUSE_CLICKED event with a click count of 2 at point 1,1, dispatched directly
                // to the tree, stands for a double-click on the selected row.
                app.fieldTree.dispatchEvent(new java.awt.event.MouseEvent(app.fieldTree, java.awt.event.MouseEvent.MOUSE_CLICKED,
                        0, 0, 1, 1, 2, false));
                // The tree row then shows the new caption.
                assertEquals("Area", app.fieldTree.getPathForRow(1).getLastPathComponent().toString());
            }
        });
    }

    /** Shows the designer in a frame (a popup needs a shown owner) with a selected box. */
    private static DocElement shownBox(Application app) {
        // The frame is not disposed here; callers dispose it through the window ancestor of app or
        // of a field inside it.
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.add(app);
        frame.pack();
        frame.setVisible(true);
        return box(app);
    }

    /** A box added to the page and selected, its properties shown. */
    private static DocElement box(Application app) {
        DocElement rect = new DocElement(app.getEditor().getDocument());
        // Widget.create picks the widget for the element, and setSelected is what fills
        // propertyPanel with the rows that tests read through getItem.
        Widget widget = Widget.create(app, rect);
        app.getEditor().addWidget(widget);
        app.setSelected(widget);
        return rect;
    }

    private static javax.swing.JPopupMenu shownPopup() {
        // Index 0 of the menu selection path is the root popup of the menu now open. With no menu
        // open the path is empty and this throws ArrayIndexOutOfBoundsException.
        return (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
    }

    /** Opens a property row's popup and presses its button of that name. */
    private static void pick(Application app, String property, String name) {
        ((com.hg.swing.ButtonField) app.propertyPanel.getItem(property).editor).button.doClick();
        // The popup is looked up right after the click, so the button must open it during that
        // click.
        press(shownPopup(), name);
    }

    /**
     * Depth-first search in component order that returns the first component of the given type. A
     * match is returned without searching inside it, and parent itself is never tested; the result
     * is null when nothing matches.
     */
    private static java.awt.Component find(java.awt.Container parent, Class type) {
        for (int i = 0; i < parent.getComponentCount(); i++) {
            java.awt.Component c = parent.getComponent(i);
            java.awt.Component found = type.isInstance(c) ? c : c instanceof java.awt.Container ? find((java.awt.Container) c, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Clicks every button with that component name anywhere under parent, not only the first, and
     * does not look inside a matched button.
     */
    private static void press(java.awt.Container parent, String name) {
        for (int i = 0; i < parent.getComponentCount(); i++) {
            java.awt.Component c = parent.getComponent(i);
            if (c instanceof javax.swing.AbstractButton && name.equals(c.getName()))
                ((javax.swing.AbstractButton) c).doClick();
            else if (c instanceof java.awt.Container)
                press((java.awt.Container) c, name);
        }
    }

    /** The dock (AlignmentPopup), gradient (ColorPopup) and line pattern (BitPatternPopup) rows. */
    @Test
    public void eachPopupWritesThePickedValueIntoTheElement() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = designer();
                DocElement rect = shownBox(app);
                // Each pair names a property row and the popup button to press, and that button
                // name is also the value the row must then hold.
                String[][] picks = { { "dock", "righttop" }, { "gradual", "6" }, { "line", "11110000" } };
                for (int i = 0; i < picks.length; i++) {
                    pick(app, picks[i][0], picks[i][1]);
                    // The property name serves as the failure message, so a failure shows which
                    // popup wrote the wrong value.
                    assertEquals(picks[i][0], picks[i][1], rect.getAttribute(picks[i][0]));
                }
                // The frame is disposed after the loop, once all three picks have passed.
                SwingUtilities.getWindowAncestor(app).dispose();
            }
        });
    }
}
