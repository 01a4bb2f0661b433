package com.report.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

/**
 * Edits the options of an "xselect" input: one row an option, its value and its label.
 */
public class XSelectOptionDialog extends BaseDialog {
	private final TableDataEditor editor = new TableDataEditor(null);

	public XSelectOptionDialog(Component owner) {
		super(owner);
		setTitle(Messages.get("doc.a.Option"));
		getContentPane().add(editor, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(300, 300);
	}

	/** Shows the value and label pairs; returns when the dialog closes. */
	public void setOptions(String[][] options) {
		ArrayList fields = new ArrayList();
		fields.add(new Field(Messages.get("doc.a.Value")));
		fields.add(new Field(Messages.get("doc.Label")));
		RowSet rows = new RowSet(fields);
		for (int i = 0; i < options.length; i++) {
			Row row = rows.add();
			row.set(0, options[i][0]);
			row.set(1, options[i].length > 1 ? options[i][1] : options[i][0]);
		}
		editor.setRowSet(rows);
		setVisible(true);
	}

	/** One "value,label" line an option. */
	public String getOptions() {
		RowSet rows = editor.getRowSet();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0)
				sb.append("\n");
			Object value = rows.getCellValue(i, 0), label = rows.getCellValue(i, 1);
			sb.append(value == null ? "" : value).append(",").append(label == null ? "" : label);
		}
		return sb.toString();
	}
}
