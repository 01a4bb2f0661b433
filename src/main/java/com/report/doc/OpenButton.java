package com.report.doc;

import com.hg.swing.BrowseField;
import com.hg.swing.Resource;

/**
 * Browse field whose button opens a document selection dialog.
 */
public class OpenButton extends BrowseField {

    private Application app;

    public OpenButton(Application app) {
        this.app = app;
        setButtonIcon(Resource.getIcon("open"));
    }

    protected void browse() {
        DocumentSelectDialog dialog = app.mainFrame.createOpenDialog();
        dialog.setLocationRelativeTo(this);
        // The dialog starts from the current path; a null result leaves the path unchanged.
        String filename = dialog.choose(getPath());
        if (filename != null) {
            setPath(filename);
        }
    }
}
