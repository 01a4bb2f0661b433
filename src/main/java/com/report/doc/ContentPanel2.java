/*
 * Swing container that fills its center with one DocumentView's component; swapping in another
 * view carries the current selection over to the new view.
 */
package com.report.doc;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class ContentPanel2 extends JComponent {
    private DocumentView content;

    public ContentPanel2(DocumentView content) {
        super();
        this.content = content;
        setLayout(new BorderLayout());
        add(this.content.getViewComponent(), BorderLayout.CENTER);
    }

    public DocumentView getContent() {
        return content;
    }

    /**
     * The argument must be non-null, since its selection is written before its component is added;
     * it receives the old view's selection, or null when there was no old view.
     */
    public void setContent(DocumentView content) {
        removeAll();

        ThumbnailElement se = null;

        if (this.content != null) {
            se = this.content.selection;
        }

        this.content = content;
        this.content.selection = se;
        add(this.content.getViewComponent(), BorderLayout.CENTER);
        revalidate();
        repaint();
    }
}
