package com.report.doc;

import com.hg.data.RowSet;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * Edits rows in a table; the result is their comma separated text with a header row.
 */
public class RowSetDialog extends BaseDialog {
	private final TableDataEditor editor = new TableDataEditor(null);

	public RowSetDialog(Component owner) {
		super(owner);
		setTitle(Messages.get("doc.TableData"));
		getContentPane().add(editor, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(400, 300);
	}

	/** Shows the rows; returns when the dialog closes, confirmed telling whether OK was pressed. */
	public void setRowSet(RowSet rowSet) {
		editor.setRowSet(rowSet);
		setVisible(true);
	}

	public String getRowSet() {
		return editor.getData();
	}
}
