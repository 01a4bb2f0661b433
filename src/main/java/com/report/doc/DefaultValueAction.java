/*
 * Button field that sets a default value for the form field being edited. A click builds the field
 * tree from the owning dialog and shows it in a FormDialog. When the user confirms, the value
 * entered under the root field's name becomes this field's value.
 */
package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.util.Messages;

import java.util.ArrayList;

public class DefaultValueAction extends ButtonField {
	private FormFieldDialog page;
	private Application context;
	
	public DefaultValueAction (FormFieldDialog page,Application context) {
		super();
		this.page=page;
		this.context=context;	
	}
	
	protected void onButtonClick() {
		ArrayList params=new ArrayList();
		TreeItem root=page.buildField();
		params.add(root);
		FormDialog formDialog=new FormDialog(params,context);
		formDialog.setTitle(Messages.get("doc.DefaultValue"));
		formDialog.setSize(300,formDialog.getHeight());
		formDialog.setLocationRelativeTo(this);
		formDialog.setVisible(true);
		// If the dialog is not confirmed, the current value stays as it was.
		if(formDialog.confirmed) {
			String defaultValue=formDialog.getItemValue(root.name);
			setValue(defaultValue);
		}
	}
}
