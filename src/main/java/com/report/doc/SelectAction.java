/*
 * Button field whose click passes the form dialog (given twice), the stored key and the stored
 * value to PathProvider.fillSelectable.
 */
package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Resource;

public class SelectAction extends ButtonField {
    private FormDialog target;
    private String key;
    private String value;

    public SelectAction(FormDialog target, String key, String value) {
        this.target = target;
        setIcon(Resource.getIcon("xselect"));
        this.key = key;
        this.value = value;
    }

    protected void onButtonClick() {
        PathProvider.fillSelectable(target, target, key, value);
    }
}
