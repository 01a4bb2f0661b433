/*
 * A dialog hosting an editable Application. load parses an element's text into a fresh document
 * and shows the dialog. The caller then reads confirmed and getContentText, which saves the edited
 * document and turns it back into a single element's text.
 */
package com.report.doc;

import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;

public class ValueEditor extends BaseDialog {
    private Application editor = new Application();

    public ValueEditor(Component app) {
        super(app);
        editor.setEditable(true);
        getContentPane().add(editor, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        setSize(720, 440);
        centerWindow();
        setTitle(Messages.get("swing.Edit") + " " + "XDOC");
    }

    public void load(String text) {
        // Reset so that an earlier confirmation does not carry over.
        confirmed = false;
        DocumentContext doc = new DocumentContext();
        // The text is an element's, as getContentText gives it. A "__blank" box gives its paragraphs
        // and elements back to the layers that buildResultBox took them from.
        DocElement box = ImageLoader.parseShapeText(doc, text);
        if (box != null) {
            java.util.List items = ImageLoader.isBlankTarget(box) ? box.children : java.util.Collections.singletonList(box);
            for (int i = 0; i < items.size(); i++)
                (items.get(i) instanceof DocParagraph ? doc.primaryLayers : doc.secondaryLayers).add(items.get(i));
        }
        doc.setView("web");

        editor.setDocument(doc);
        setSize(getSize());
        setVisible(true);
    }

    public DocElement buildResultBox() {
        DocumentContext rdoc = editor.getEditor().saveDocument();
        // A single element beside one empty paragraph is returned on its own, without a wrapper.
        if (rdoc.secondaryLayers.size() == 1 && rdoc.primaryLayers.size() == 1 && rdoc.primaryLayers.get(0).toString().length() == 0) {
            return (DocElement) rdoc.secondaryLayers.get(0);
        }

        DocElement box = new DocElement(rdoc);
        // Laid out with autosize and then set back to normal, so the box keeps the size that
        // layout computed.
        box.layoutMode = "autosize";
        box.children.addAll(rdoc.primaryLayers);
        box.children.addAll(rdoc.secondaryLayers);
        box.parent = null;
        // The "__blank" name marks the wrapper that load unwraps.
        box.name = "__blank";
        box.type = "";
        box.layout();
        box.layoutMode = "normal";

        return box;
    }

    public String getContentText() {
        return Converter.toText(buildResultBox());
    }

    public void refresh() {
        editor.refresh();
    }
}
