package com.report.doc;

import com.hg.swing.PopupEditButton;
import com.hg.swing.Resource;
import com.hg.util.RowSetConverter;

import java.awt.Component;

public class RowSetEditButton extends PopupEditButton {
    
    private Component owner;
    
    public RowSetEditButton(Component parent) {
        owner = parent;
        setButtonIcon(Resource.getIcon("edit"));
    }
    
    /**
     * Opens the dialog preloaded with the parsed current value. The value is replaced only when
     * the dialog reports it was confirmed.
     */
    protected void openEditor() {
    	RowSetDialog dialog = new RowSetDialog(owner);
        dialog.setLocationRelativeTo(this);
        dialog.setRowSet(RowSetConverter.parseRowSet(getValue()));
        if(dialog.confirmed){
            setValue(dialog.getRowSet());
        }
    }

}
