/*
 * Button field that asks the application for a value and, unless null is returned, stores it and
 * fires a change.
 */
package com.report.doc;

import com.hg.swing.ButtonField;

public class ValueInputAction extends ButtonField {	
	private Application target;
	
	public ValueInputAction (Application target) {
		super();
		this.target=target;
	}
	
	protected void onButtonClick() {
		String value=target.inputValue(this);
		if(value!=null)
			{ setValue(value); fireValueChanged(); }
	}
}
