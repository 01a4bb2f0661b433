/*
 * Modal dialog listing items with a checkbox column. setItems fills the table model's row set, and
 * getSelectedItems reads the checked rows back. Both look up rows by column name, so SEL_COLUMN
 * and itemColumn must match the fields created in the constructor.
 */
package com.report.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.CheckBoxCellRenderer;
import com.hg.swing.CheckHeaderRenderer;
import com.hg.swing.RowSetTableModel;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

@SuppressWarnings("serial")
public class SelectDialog extends BaseDialog {

	private static final String SEL_COLUMN = "SEL";
	
	/**
	 * Resolved from Messages once per class and used as the item column's field name.
	 */
	private static String itemColumn = Messages.get("doc.a.DataItem");
	
	private JTable table;
	
	public SelectDialog(Component parent, String [] items, String [] selectedItems) {
		super (parent);
		
		ArrayList<Field> fields = new ArrayList<Field>();
		fields.add(new Field(SEL_COLUMN));
		fields.add(new Field(itemColumn));
		RowSet rowSet = new RowSet(fields);
		
		table = new JTable(new RowSetTableModel(rowSet));
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JCheckBox()));
		table.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxCellRenderer());
	
		table.getTableHeader().setDefaultRenderer(new CheckHeaderRenderer(table,true));
		table.setRowHeight(24);
		table.getColumnModel().getColumn(0).setMaxWidth(24);
		
		setItems(items, selectedItems);
		
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(createButtonPanel(), BorderLayout.SOUTH);
		
		this.setSize(200,260);
		centerWindow();
		this.setTitle(Messages.get("swing.Select"));
		this.setModal(true);
		
	}
	

	/**
	 * Joins checked items in table order with commas, for example "A,C"; with nothing checked it
	 * returns an empty string.
	 */
	public String getSelectedItems() {
		
		StringBuffer sel = new StringBuffer();
		RowSet rs = ((RowSetTableModel) table.getModel()).rowSet;
		
		for (int i=0; i<rs.size(); i++) {
			Row row = rs.get(i);
		
			if (row.get(SEL_COLUMN).equals("true")) {
				if (sel.length()>0) { sel.append(","); }
				sel.append(row.get(itemColumn));
			}
		
		}
		return sel.toString();
	}
	
	/**
	 * Clears and refills the rows; an item is checked when any entry of selectedItems equals it.
	 * Both arrays must be non-null, and duplicate items give duplicate rows.
	 */
	public void setItems(String [] items, String [] selectedItems) {
		
		RowSet rs = ((RowSetTableModel) table.getModel()).rowSet;
		rs.clear();
		
		for (int i=0; i<items.length; i++) {
			
			Row row = rs.add();

			row.set(SEL_COLUMN, "false");
			for (int j=0; j<selectedItems.length; j++) {
				if (selectedItems[j].equals(items[i])) {
					row.set(SEL_COLUMN, "true");
				}
			}
			
			row.set(itemColumn, items[i]);
		}
		
		table.updateUI();
	}
	
}
