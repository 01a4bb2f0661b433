package com.report.doc;

import com.hg.swing.PropertyItem;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Editing goes through the PropertyItem; the check box given to super is never returned as the
 * editor component.
 */
public class CheckBoxCellEditor extends DefaultCellEditor {
	private PropertyItem owner;

	public CheckBoxCellEditor(PropertyItem owner) {
		super(new JCheckBox());
		this.owner = owner;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		owner.setValue((String) value);
		return owner.editor;
	}

	public Object getCellEditorValue() {
		return owner.getValue();
	}
}
