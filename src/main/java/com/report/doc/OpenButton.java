/*
 * Text field with an open button; the button shows a document selection dialog seeded with the
 * current value and stores the chosen name.
 */
package com.report.doc;

import com.hg.swing.ButtonField;
import com.hg.swing.Resource;

/**
 * Browse field whose button opens a document selection dialog.
 */
public class OpenButton extends ButtonField {

    private Application app;

    public OpenButton(Application app) {
        this.app = app;
        setIcon(Resource.getIcon("open"));
    }

    protected void onButtonClick() {
        DocumentSelectDialog dialog = new DocumentSelectDialog(app);
        dialog.setLocationRelativeTo(this);
        String filename = dialog.show(getValue());
        // A null result leaves the field unchanged.
        if (filename != null) {
            setValue(filename);
        }
    }
}
