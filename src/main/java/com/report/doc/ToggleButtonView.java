/*
 * Page layer frame whose click presses the editor's back button and hands focus to the element
 * editor.
 */
package com.report.doc;

import java.awt.event.MouseEvent;

class ToggleButtonView extends MarginFrame {
    final Editor editor;

    ToggleButtonView(Editor editor, Application app, DocElement element) {
        super(app, element);
        this.editor = editor;
    }

    protected void mouseClicked(MouseEvent e) {
        editor.backButton.doClick();
        editor.pageEditor.elementEditor.requestFocus();
    }
}
