package com.report.doc;

import com.hg.util.Messages;

/**
 * Edits the text of an "xlabel" input, a label written as XML markup.
 */
public class XmlLabelDialog extends EditTextDialog {
	public XmlLabelDialog(Application app) {
		super(app);
		setTitle(Messages.get("doc.input.xlabel"));
	}

	public void setText(String text) {
		editor.setText(text == null ? "" : text);
	}

	public String getText() {
		return editor.getText();
	}

	/** Returns when the dialog closes, confirmed telling whether OK was pressed. */
	public void showDialog() {
		setVisible(true);
	}
}
