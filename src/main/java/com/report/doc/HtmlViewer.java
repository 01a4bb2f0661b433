/*
 * An inline node for HtmlData. fetchContent sets the "text" attribute from one of two sources. For
 * the "xdoc" format it uses a ValueEditor dialog and applies the result only when confirmed. For
 * other formats it reads the source through the app and skips a null result.
 */
package com.report.doc;

public class HtmlViewer extends WrapperNode {

    public HtmlViewer(Application app, HtmlData source) {
        super(app, source);
        inline = true;
    }

    public HtmlViewer(Application app, DocumentContext doc) {
        this(app, new HtmlData(doc));
    }

    protected WrapperNode createCopy() {
        return new HtmlViewer(app, (HtmlData) element.clone());
    }

    protected String getTypeName() {
        return "html";
    }

    protected void fetchContent() {
        // The editor is loaded with the source and refreshed before confirmed is read.
        if (((HtmlData) element).format.equals("xdoc")) {
            ValueEditor editor = new ValueEditor(app);
            editor.load(((HtmlData) element).source);
            editor.refresh();
            if (editor.confirmed)
                setAttribute("text", editor.getContentText());
        }
        else {
            String content = app.readSource(((HtmlData) element).source);
            if (content != null)
                setAttribute("text", content);
        }
    }
}
