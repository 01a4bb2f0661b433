package com.report.doc;

import com.hg.swing.ButtonField;

import javax.swing.JOptionPane;

/**
 * The parameter of the element's image filter, such as an angle or a colour: typed, or asked for
 * under the filter's name by the side button.
 */
public class FilterParamField extends ButtonField {
	private final FilterFactory panel;

	public FilterParamField(FilterFactory panel) {
		this.panel = panel;
	}

	protected void onButtonClick() {
		Object label = FilterFactory.getFilterMap().get(panel.getValue("filter"));
		String text = JOptionPane.showInputDialog(this, label == null ? panel.getValue("filter") : label, getText());
		if (text != null) {
			setText(text);
			fireValueChanged();
		}
	}
}
