package com.report.doc;

import com.hg.swing.ActionButton;
import com.hg.swing.Resource;

public class SelectAction extends ActionButton {
    private FormDialog target;
    private String key;
    private String value;

    public SelectAction(FormDialog target, String key, String value) {
        this.target = target;
        setButtonIcon(Resource.getIcon("xselect"));
        this.key = key;
        this.value = value;
    }

    /**
     * The form dialog is passed as both the first and the second argument, together with the key
     * and value given at construction.
     */
    protected void execute() {
        PathProvider.fillSelectable(target, target, key, value);
    }
}
