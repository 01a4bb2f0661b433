package com.report.doc;

/**
 * Edits the data of a table, list or group: a query or the rows as text.
 */
public class DataDialog extends EditTextDialog {
	public DataDialog(Application app) {
		super(app);
		setTitle(com.hg.util.Messages.get("doc.a.Data"));
	}

	/** Shows the data; returns when the dialog closes, confirmed telling whether OK was pressed. */
	public void edit(String data) {
		editText(data == null ? "" : data);
	}

	public String getResult() {
		return editor.getText();
	}
}
