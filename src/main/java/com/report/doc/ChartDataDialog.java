package com.report.doc;

import com.hg.swing.ChartTypes;
import com.hg.swing.ComboBox;
import com.hg.util.Messages;


/**
 * Edits a chart's data, comma separated values with a header row, together with its chart type.
 */
public class ChartDataDialog extends EditTextDialog {
	private final ComboBox typeCombo = ChartTypes.createCombo();

	public ChartDataDialog(Application app) {
		super(app);
		setTitle(Messages.get("doc.a.Data"));
		toolBar.addSeparator();
		toolBar.add(typeCombo);
	}

	/** Shows the data and type; returns when the dialog closes. */
	public void edit(String data, String type) {
		typeCombo.setValue(type == null ? "" : type);
		editText(data == null ? "" : data);
	}

	public String getResult() {
		return editor.getText();
	}

	public String getChartType() {
		return typeCombo.getValue();
	}
}
