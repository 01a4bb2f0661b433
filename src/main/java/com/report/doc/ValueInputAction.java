package com.report.doc;

import com.hg.swing.ValueField;

public class ValueInputAction extends ValueField {	
	private Application target;
	
	public ValueInputAction (Application target) {
		super();
		this.target=target;
	}
	
	protected void editValue() {
		String value=target.inputValue(this);
		// null means the input was cancelled, so the value stays unchanged.
		if(value!=null)
			applyValue(value);
	}
}
