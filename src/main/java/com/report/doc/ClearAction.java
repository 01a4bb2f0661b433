/*
 * Clear button handler for DistortDialog: it sets the dialog's result to an empty string and
 * closes the dialog without reading the selection.
 */
package com.report.doc;

import com.hg.swing.BaseAction;

import java.awt.event.ActionEvent;

class ClearAction extends BaseAction {
    final DistortDialog dialog;

    ClearAction(DistortDialog dialog, Object object) {
        super(object);
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.result = "";
        dialog.closeWithResult();
    }
}
