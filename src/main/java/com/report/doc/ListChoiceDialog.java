/*
 * Shows a modal single-column table of strings and reports which of them the user picked. Each
 * string is wrapped in a one-entry map under the key STR, and the selection getters read that key
 * back from the model's rows. A double-click on a row calls onOk.
 */
package com.report.doc;

import com.hg.swing.RowTableModel;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Lets the user choose from a list of items.
 */
public class ListChoiceDialog extends com.hg.swing.SwingDialog
{
  private String[] items;
  private String header;
  public JTable table;
  
  
  /**
   * Create a new dialog instance.
   * @param items the items to choose from
   * @param header the column header
   */
  public ListChoiceDialog(String[] items, String header) {
    // items must be set before createListPanel runs, because that method builds the rows from it.
    this.items = items;
    this.header = header;
    JPanel panel = createListPanel();
    panel.setBorder(BorderFactory.createEtchedBorder());
    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(300, 400);
    centerWindow();
    setTitle(Messages.get("swing.PleaseSelect", "")); //$NON-NLS-1$ //$NON-NLS-2$
    setModal(true);
  }
  
  /**
   * creates the panel with the table of items
   */
  protected JPanel createListPanel() {
    ArrayList rows = new ArrayList();
    for (int i = 0; i < items.length; i++) {
      HashMap rowItem = new HashMap();
      rowItem.put("STR", items[i]); //$NON-NLS-1$
      rows.add(rowItem);
    }
    // The column key STR ties the model to the maps built above. The header argument is only the
    // visible column title.
    RowTableModel tableModel = new RowTableModel(new String[] { "STR" }, new String[] { header }, null, rows); //$NON-NLS-1$
    tableModel.editable = false;
    table = new JTable(tableModel);
    table.setRowHeight(24);
    table.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
          onOk();
        }
      }

      public void mousePressed(MouseEvent evt) {
      }

      public void mouseReleased(MouseEvent evt) {
      }

      public void mouseEntered(MouseEvent evt) {
      }

      public void mouseExited(MouseEvent evt) {
      }
    });
    
    JScrollPane listScrollPane = new JScrollPane(table);
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(listScrollPane, BorderLayout.CENTER);
    return panel;
  }
  
  /**
   * @return the item selected in the list
   */
  public String getSelectedItem() {
    // Uses the first selected row index directly as a model row. getSelectedRow returns -1 when no
    // row is selected.
    RowTableModel model = (RowTableModel)table.getModel();
    HashMap item = (HashMap)model.rows.get(table.getSelectedRow());
    return (String)item.get("STR"); //$NON-NLS-1$
  }

  public String[] getSelectedItems() {
    RowTableModel model = (RowTableModel)table.getModel();
    // Each view index is used unchanged as a model index, and the result follows the ascending
    // order that getSelectedRows returns.
    int[] selection = table.getSelectedRows();
    if (selection != null) {
      String[] result = new String[selection.length];
      for (int i = 0; i < result.length; i++) {
        HashMap item = (HashMap)model.rows.get(selection[i]);
        result[i] = (String)item.get("STR"); //$NON-NLS-1$
      }
      return result;
    }
    else {
      return new String[0];
    }
  }

}
