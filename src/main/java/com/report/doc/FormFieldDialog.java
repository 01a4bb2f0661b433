/*
 * Runs a modal dialog that edits one form field (a TreeItem) through name, caption, input type,
 * default value, option and comment inputs. prepareNew() clears the inputs for a new field and
 * shows an "add and continue" button. loadField() fills the inputs from the existing field and
 * hides that button. onOk() runs the name through PathProvider.passThrough, then either creates a
 * new TreeItem or updates the current one before closing. Because the dialog is modal, both entry
 * methods return only after it closes, and the caller then reads field and continued.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.swing.ButtonField;
import com.hg.swing.PropertyItem;
import com.hg.swing.ComboBox;
import com.hg.swing.IconItem;
import com.hg.swing.IconItemRenderer;
import com.hg.swing.Resource;
import com.hg.swing.TextArea;
import com.hg.util.Messages;
import com.hg.util.RowSetConverter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;

public class FormFieldDialog extends BaseDialog {
	
	
	private Application doc;
	/**
	 * Output of onOk() when adding and input when editing; loadField() dereferences it, so it must
	 * be set before that call.
	 */
	public TreeItem field;
	private JButton addContinueButton;
	/**
	 * True only when the dialog was closed through the add-and-continue button, so the caller can
	 * open it again for the next field.
	 */
	public boolean continued = false;
	
	
	public FormFieldDialog(Component frame, Application doc) {
		super(frame);
		this.doc = doc;
		initFields();
		setTitle(Messages.get("doc.Param"));
		setModal(true);
	}
	
	public FormFieldDialog(Application doc) {
		// The application is also passed as the parent component, so the dialog is placed relative
		// to it.
		this(doc, doc);
	}
	
	
	
	
	public void initFields() {
		items.add(new PropertyItem("name", Messages.get("swing.Name"), new TextArea()));
		items.add(new PropertyItem("caption", Messages.get("doc.Caption"), new TextArea()));
		
		// Each entry's first argument is the key stored as the item value; onButtonClick compares
		// that key, for example "xselect", not the shown label.
		ComboBox inputType = new ComboBox();
		inputType.addItem(new IconItem("text", Messages.get("doc.input.text"), Resource.getIcon("textfield")));
		inputType.addItem(new IconItem("textarea", Messages.get("doc.input.textarea"), Resource.getIcon("textarea")));
		inputType.addItem(new IconItem("data", Messages.get("doc.TableData"), Resource.getIcon("table")));
		inputType.addItem(new IconItem("date", Messages.get("doc.input.date"), Resource.getIcon("date")));
		inputType.addItem(new IconItem("password", Messages.get("doc.input.password"), Resource.getIcon("password")));
		inputType.addItem(new IconItem("combo", Messages.get("doc.input.combo"), Resource.getIcon("combo")));
		inputType.addItem(new IconItem("select", Messages.get("doc.input.select"), Resource.getIcon("combo2")));
		inputType.addItem(new IconItem("xselect", Messages.get("doc.input.xselect"), Resource.getIcon("xselect")));
		inputType.addItem(new IconItem("list", Messages.get("doc.input.list"), Resource.getIcon("list")));
		inputType.addItem(new IconItem("radio", Messages.get("doc.input.radio"), Resource.getIcon("radio")));
		inputType.addItem(new IconItem("check", Messages.get("doc.input.check"), Resource.getIcon("check")));
		inputType.addItem(new IconItem("image", Messages.get("doc.input.image"), Resource.getIcon("iimg")));
		inputType.addItem(new IconItem("file", Messages.get("swing.File"), Resource.getIcon("open")));
		inputType.addItem(new IconItem("color", Messages.get("doc.input.color"), Resource.getIcon("color")));
		inputType.addItem(new IconItem("shape", Messages.get("doc.CompPath"), Resource.getIcon("path")));
		inputType.addItem(new IconItem("xdata", "XData", Resource.getIcon("tree&xdoc")));
		inputType.addItem(new IconItem("xdoc", "XDOC", Resource.getIcon("xdoc")));
		inputType.addItem(new IconItem("hidden", Messages.get("doc.input.hidden"), Resource.getIcon("blank")));
		inputType.setRenderer(new IconItemRenderer());
		items.add(new PropertyItem("inputType", Messages.get("doc.InputType"), inputType));
		// The default value is edited through DefaultValueAction, which gets both the dialog and
		// the document; height 100 gives it a taller row.
		PropertyItem field = new PropertyItem("value", Messages.get("doc.DefaultValue"), new DefaultValueAction(this, doc));
		field.height = 100;
		items.add(field);
		 
		// The option editor behaves differently by input type. For "xselect" it edits a row set;
		// for anything else it fills in an example list.
		field = new PropertyItem("option", Messages.get("doc.OptionValue"), new ButtonField() {
			protected void onButtonClick() {			
				if (FormFieldDialog.this.getItemValue("inputType").equals("xselect")) {
					RowSetDialog  dia = new RowSetDialog(FormFieldDialog.this);
					dia.setLocationRelativeTo(FormFieldDialog.this);
					// The current option text is parsed into a row set to seed the editor, and the
					// option text is replaced only when the editor is confirmed.
					dia.setRowSet(RowSetConverter.parseRowSet(FormFieldDialog.this.getItemValue("option")));
					if (dia.confirmed) {
						FormFieldDialog.this.setItemValue("option", dia.getRowSet());
					}
					
				} else {
					// Choice 0 writes one label per line ("True\nFalse"); choice 1 writes
					// code,label pairs ("1,True\n2,False"). Any other result leaves the option
					// unchanged.
					int sel = Dialogs.selectOne(this, Messages.get("doc.Example"), new String[] {Messages.get("doc.TrueFalse"), Messages.get("doc.TrueFalseWithCode")}, 0);
					if (sel == 0)  FormFieldDialog.this.setItemValue("option", Messages.get("swing.True") + "\n" + Messages.get("swing.False"));
					else if (sel == 1)  FormFieldDialog.this.setItemValue("option", "1," + Messages.get("swing.True") + "\n" + "2," + Messages.get("swing.False"));
				}
			}
		});
		field.height = 100;
		items.add(field);
		items.add(new PropertyItem("comment", Messages.get("doc.a.Comment"), new TextArea()));
		
		
		getContentPane().add(createItemPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(350, 280);
		centerWindow();
	}
	
	
	
	/**
	 * State 0 makes onOk() create a new TreeItem.
	 */
	public void prepareNew() {
		// State 0 makes onOk() create a new TreeItem. State 1 (loadField) updates the existing one
		// in place.
		state = 0;
		((TextArea) getItem("name").editor).setEditable(true);
		// Every input is reset so values from an earlier edit do not carry over; the input type
		// starts as "text".
		setItemValue("name", "");
		setItemValue("inputType", "text");
		setItemValue("value", "");
		setItemValue("option", "");
		setItemValue("caption", "");
		setItemValue("comment", "");
		addContinueButton.setVisible(true);
		// Clears any true left over from an earlier add-and-continue, so a plain OK or cancel is
		// not read as a request to continue.
		continued = false;
		getItem("name").editor.requestFocus();
		setVisible(true);
	}
	
	
	
	/**
	 * Save changes. 
	 */
	public void onOk() {
		// A blank name aborts without saving, and super.onOk() is skipped.
		if (isBlank("name")) {
			return;
		}		
		try {
			// let the document check the name; abort on error
			setItemValue("name", PathProvider.passThrough(doc, getItemValue("name")));
		} catch (Exception e) {
			return;
		}
		// When adding, the name and value go into the TreeItem constructor. When editing, the
		// existing object is changed in place, so any other references to it see the new values.
		if (state == 0) field = new TreeItem(getItemValue("name"), getItemValue("value"));
		else {
			field.name = getItemValue("name");
			field.value = getItemValue("value");
		}
		// These properties are set the same way in both states, before updateText(), so that call
		// sees the final values.
		field.type = getItemValue("inputType");
		field.options = getItemValue("option");
		field.label = getItemValue("caption");
		field.description = getItemValue("comment");
		field.updateText();
		super.onOk();
	}
	

	
	/**
	 * Builds a separate TreeItem from the current inputs without the name check. It does not
	 * change state or field and does not call updateText().
	 */
	public TreeItem buildField() {
		TreeItem  field = new TreeItem(getItemValue("name"), getItemValue("value"));
		field.type = getItemValue("inputType");
		field.options = getItemValue("option");
		field.label = getItemValue("caption");
		field.description = getItemValue("comment");
		return field;
	}
	
	
	public void loadField() {
		// State 1 makes onOk() update field in place; add-and-continue is offered only when
		// adding.
		state = 1;
		addContinueButton.setVisible(false);
		setItemValue("name", field.name);
		setItemValue("value", field.value);
		setItemValue("option", field.options);
		setItemValue("inputType", field.type);
		setItemValue("caption", field.label);
		setItemValue("comment", field.description);
		setVisible(true);
	}
	
	
	
	protected ArrayList createButtons() {
		ArrayList buttons = super.createButtons();
		// prepareNew() and loadField() call setVisible on this button, and only this method
		// assigns it.
		addContinueButton = new JButton(Messages.get("doc.AddContinue"), Resource.getIcon("save&add"));
		addContinueButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				onOk();
				// The early returns in onOk() skip super.onOk(). continued becomes true only if
				// the dialog is hidden afterwards.
				if (! isVisible()) continued = true;
			}
		});
		// Index 0 places the button ahead of the buttons supplied by the base dialog.
		buttons.add(0, addContinueButton);
		return buttons;
	}
	

	
}
