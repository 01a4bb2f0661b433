/*
 * Gives a button field an edit icon; a click opens a row-set dialog seeded from the field's
 * current value and writes the dialog's row set back only when the dialog was confirmed.
 */
package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Resource;
import com.hg.util.RowSetConverter;

import java.awt.Component;

public class RowSetEditButton extends ButtonField {
    
    private Component owner;
    
    public RowSetEditButton(Component parent) {
        owner = parent;
        setIcon(Resource.getIcon("edit"));
    }
    
    protected void onButtonClick() {
    	RowSetDialog dialog = new RowSetDialog(owner);
        dialog.setLocationRelativeTo(this);
        dialog.setRowSet(RowSetConverter.parseRowSet(getValue()));
        if(dialog.confirmed){
            setValue(dialog.getRowSet());
        }
    }

}
