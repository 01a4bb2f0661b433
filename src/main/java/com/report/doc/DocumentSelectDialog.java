/*
 * Lets the user pick a data source in one of five tabs: a file, table data, XML text, JSON text,
 * or an XDOC format plus content. show(text) guesses the matching tab from the start of the given
 * text, fills and selects that tab, clears result, shows the dialog and returns result. onOk
 * builds a string from whichever tab is selected and closes through super.onOk only when that
 * string is non-null. A double-click or Enter in the file chooser also reaches onOk. Both show and
 * onOk address tabs by position, so their indices must stay in step with the order the constructor
 * adds the tabs.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.swing.ComboBox;
import com.hg.swing.FileChooser;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.TextPanel;
import com.hg.swing.ToolBarUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class DocumentSelectDialog extends BaseDialog {
    private TextPanel xmlPanel;
    private TextPanel extraPanel;
    private JFileChooser fileChooser;
    private JTabbedPane tabs;
    private ComboBox formatBox;
    private TextPanel jsonPanel;
    private JList list = new JList();

    private TableDataEditor tableData;

    /**
     * Null means nothing was chosen; onOk sets it and show reads it back once setVisible returns.
     */
    private String result = null;

    public DocumentSelectDialog(Application owner) {
        super(owner);
        setTitle(Messages.get("doc.Select", Messages.get("doc.a.Data")));

        tabs = new JTabbedPane();
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        fileChooser = new FileChooser();
        ToolBarUtil.configure(fileChooser);

        fileChooser.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Preselects the owner's current data file so the chooser opens on it.
        fileChooser.setSelectedFile(new File(owner.getDataFile()));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter(new String[]{"xml", "json", "xdat", "html", "htm", "xls", "xlsx"}));
        // The chooser's own buttons are hidden, so the dialog's button panel confirms; the
        // chooser's approve action (double-click or Enter) is routed to onOk below.
        fileChooser.setControlButtonsAreShown(false);
        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
                    onOk();
                }
            }
        });
        tabs.addTab(Messages.get("swing.File"), fileChooser);

        tableData = new TableDataEditor(owner);
        tableData.getTablePanel().getToolBar().setVisible(false);
        tabs.addTab(Messages.get("doc.TableData"), tableData.getComponent());

        xmlPanel = new TextPanel();
        jsonPanel = new TextPanel();
        tabs.addTab("XML", ToolBarUtil.createPanel(xmlPanel, 4));
        tabs.addTab("JSON", ToolBarUtil.createPanel(jsonPanel, 4));

        extraPanel = new TextPanel();
        formatBox = new ComboBox();
        formatBox.setToolTipText(Messages.get("doc.Format"));
        // The blank first entry means no format is selected by default, and it is what "xdoc:"
        // with no format maps back to.
        formatBox.addItem("");
        for (String name : ImageLoader.getKnownExtensions()) {
            formatBox.addItem(name);
        }
        JPanel xdocPanel = new JPanel(new BorderLayout());
        xdocPanel.add(formatBox, BorderLayout.NORTH);
        xdocPanel.add(extraPanel, BorderLayout.CENTER);
        tabs.addTab("XDOC", ToolBarUtil.createPanel(xdocPanel, 4));

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(600, 460);
    }

    /**
     * Shows the dialog.
     *
     * @param text initial text content
     * @return the chosen file or data, or null if cancelled
     */
    public String show(String text) {
        int i = 0;
        // The text must be non-null. The first match wins: "<" selects XML (tab 2), "{" or "["
        // selects JSON (tab 3), "xdoc:" selects XDOC (tab 4), and a newline or comma selects table
        // data (tab 1); anything else stays on the file tab (0).
        if (text.startsWith("<")) {
            xmlPanel.setText(text);
            i = 2;
        } else if (text.startsWith("{") || text.startsWith("[")) {
            jsonPanel.setText(text);
            i = 3;
        } else if (text.startsWith("xdoc:")) {
            // Only the first comma splits: "xdoc:png,a,b" gives format "png" and extra content
            // "a,b".
            String[] pair = text.substring(5).split(",", 2);
            if (pair.length > 0) {
                // For "xdoc:" with nothing after it, pair is the single empty string, which
                // selects the blank format item.
                formatBox.setSelectedItem(pair[0]);
            }
            if (pair.length > 1) {
                extraPanel.setText(pair[1]);
            }
            i = 4;
        } else if (text.indexOf('\n') > 0 || text.indexOf(',') > 0) {
            tableData.setData(text);
            i = 1;
        }
        tabs.setSelectedIndex(i);
        // Cleared before showing so that a cancel does not return the previous choice.
        result = null;
        setVisible(true);
        return result;
    }

    @Override
    public void onOk() {
        // i++ walks the tabs in the order they were added: file, table data, XML, JSON, XDOC.
        int i = 0, j = tabs.getSelectedIndex();
        if (j == i++) {
            // The selection must exist and be a regular file; otherwise a message is shown and
            // result stays null.
            if (fileChooser.getSelectedFile() != null && fileChooser.getSelectedFile().isFile()) {
                result = fileChooser.getSelectedFile().getPath();
            } else {
                Dialogs.showMessage(Messages.get("swing.PleaseSelect", Messages.get("swing.File")));
            }
        } else if (j == i++) {
            result = tableData.getData();
        } else if (j == i++) {
            result = xmlPanel.getText();
        } else if (j == i++) {
            result = jsonPanel.getText();
        } else if (j == i++) {
            // Produces the same "xdoc:format,content" shape that show parses, e.g. format png with
            // content "a,b" gives "xdoc:png,a,b".
            result = "xdoc:" + formatBox.getValue() + "," + extraPanel.getText();
        }
        // With no result, for example the file tab without a valid file, returning before
        // super.onOk leaves the dialog open.
        if (result == null) {
            return;
        }
        super.onOk();
    }

    public void setItems(List items) {
        list.setListData(items.toArray());
    }
}
