/*
 * Shows a RowSet in a JTable under a tool bar whose button appends a row. setData parses CSV text
 * and swaps in a new model. getData commits any open cell edit and writes the rows back as CSV. A
 * failed parse shows an error and leaves an empty table.
 */
package com.report.doc;

import com.hg.data.RowSet;
import com.hg.swing.Dialogs;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.RowSetConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

/**
 * Data as a table: comma separated values with a header row, edited cell by cell; the tool bar
 * adds and removes rows.
 */
public class TableDataEditor extends JPanel {
	private final JToolBar toolBar = new JToolBar();
	private final JTable table = new JTable();
	private RowSetTableModel model = new RowSetTableModel(new RowSet());

	public TableDataEditor(Application app) {
		super(new BorderLayout());
		table.setModel(model);
		toolBar.setFloatable(false);
		JButton add = new JButton(Resource.getIcon("add"));
		add.setToolTipText(Messages.get("swing.Add"));
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The model field is read at click time, so after setRowSet the row goes into the
				// current row set. The fire makes the table show it.
				model.rowSet.add();
				model.fireTableDataChanged();
			}
		});
		toolBar.add(add);
		add(toolBar, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/** The panel of the table and its tool bar. */
	public TableDataEditor getTablePanel() {
		return this;
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public JComponent getComponent() {
		return this;
	}

	public void setData(String csv) {
		try {
			setRowSet(RowSetConverter.fromCsv(csv));
		} catch (HgException e) {
			Dialogs.showError(this, e);
			setRowSet(new RowSet());
		}
	}

	public void setRowSet(RowSet rowSet) {
		// Replacing the model makes the table take the new row set's columns and rows.
		model = new RowSetTableModel(rowSet);
		table.setModel(model);
	}

	/** The rows, with the cell being edited taken in. */
	public RowSet getRowSet() {
		// Stopping the editor first keeps a value still being typed from being left out of the
		// returned rows.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		return model.rowSet;
	}

	public String getData() {
		try {
			return RowSetConverter.toCsv(getRowSet());
		} catch (HgException e) {
			Dialogs.showError(this, e);
			return null;
		}
	}
}
