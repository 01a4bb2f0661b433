/*
 * Field whose button replaces its value with the Application's resolved link, notifying listeners
 * only on a non-null result.
 */
package com.report.doc;

import com.hg.swing.ButtonField;

public class LinkAction extends ButtonField {

	private Application model;
	
	public LinkAction(Application model) {
		this.model = model;
	}
	
	@Override
	protected void onButtonClick() {
		String target = model.resolveLink(getValue());
		if (target != null) {
			setValue(target);
			fireValueChanged();
		}
	}
	
}
