package com.report.doc;

import com.hg.swing.InputAction;

public class LinkAction extends InputAction {

	private Application model;
	
	public LinkAction(Application model) {
		this.model = model;
	}
	
	@Override
	protected void performAction() {
		// Without a resolved link, the typed value stays as it is.
		String target = model.resolveLink(getValue());
		if (target != null) {
			setValue(target);
		}
	}
	
}
