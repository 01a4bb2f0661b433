package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Resource;

public class OpenAction extends ButtonField {
    private Application app;

    public OpenAction(Application app) {
        this.app = app;
        setIcon(Resource.getIcon("xdoc"));
    }

    /**
     * The field text is replaced only if the editor reports confirmed after refresh.
     */
    protected void onButtonClick() {
        ValueEditor editor = new ValueEditor(app);

        editor.load(getValue());
        editor.refresh();
        
        if (editor.confirmed) {
            setValue(editor.getContentText());
        }
    }
}
