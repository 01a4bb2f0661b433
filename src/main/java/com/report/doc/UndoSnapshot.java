package com.report.doc;

/** One undo step: the owner's document, kept as document text. */
public class UndoSnapshot {
    private final UndoHistory history;
    private String text;

    public UndoSnapshot(UndoHistory history) {
        this.history = history;
        text = Converter.toText(history.owner.saveDocument());
    }

    /** Loads the kept document into the owner. */
    public void restore() throws Exception {
        history.owner.loadDocument(Converter.parse(new java.io.ByteArrayInputStream(text.getBytes("utf-8"))));
    }

    public void dispose() {
        text = null;
    }
}
