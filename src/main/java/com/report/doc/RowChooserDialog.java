/*
 * Offers a modal table of the rows of a RowSet and returns the row the user picked. One dialog
 * instance is created on first use and then reused, and each call installs a fresh read-only
 * model.
 */
package com.report.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class RowChooserDialog extends BaseDialog
{
  public JTable table = new JTable();

  private static RowChooserDialog instance;

  
  /**
   * Constructor
   */
  public RowChooserDialog(java.awt.Component parent) {
    super(parent);
    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          onOk();
        }
      }
    });
    table.setRowHeight(24);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(280, 320);
    centerWindow();
    setTitle(Messages.get("swing.PleaseSelect", "")); //$NON-NLS-1$ //$NON-NLS-2$
    setModal(true);
  }

  /**
   * Returns null when the dialog closes without confirmation or with no row selected. The parent
   * argument matters only on the first call, which creates the shared instance.
   */
  public static Row chooseRow(java.awt.Component parent, RowSet rs) throws HgException {
    if (instance == null) {
      instance = new RowChooserDialog(parent);
    }
    RowSetTableModel tableModel = new RowSetTableModel(rs);
    tableModel.editable = false;
    instance.table.setModel(tableModel);
    instance.setVisible(true);
    return instance.confirmed && instance.table.getSelectedRow() >= 0 ?
        rs.get(instance.table.getSelectedRow()) : null;
  }

}
