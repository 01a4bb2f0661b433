package com.report.doc;

import com.hg.swing.Dialogs;
import com.hg.swing.EditorPanel;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;

/** An editor panel whose content is document text, edited in a designer of its own. */
public class DocEditor extends EditorPanel {
    private final Application designer = new Application();

    public DocEditor(Application owner) {
        setLayout(new BorderLayout());
        designer.setEditable(true);
        add(designer, BorderLayout.CENTER);
    }

    public String getContent() {
        return Converter.toText(designer.getDocument());
    }

    /** Shows the document that text holds; text that is no document opens a new one. */
    public void setContent(String content) {
        DocumentContext doc = new DocumentContext();
        if (content != null && content.startsWith("<"))
            try {
                doc = Converter.parse(new ByteArrayInputStream(content.getBytes("utf-8")));
            } catch (Exception e) {
                Dialogs.showError(this, e);
            }
        designer.setDocument(doc);
    }
}
