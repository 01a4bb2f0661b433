/*
 * Wraps a RowListDoc as a size-locked widget that is named "table" by default. Editing opens the
 * application's properties view, copying clones the wrapped element, and executeQuery fetches rows
 * through that element.
 */
package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

public class TableDialog extends WrapperNode {

    public TableDialog(Application app, RowListDoc doc) {
        super(app, doc);
        lockSize = true;
    }

    /**
     * Delegates to the element; HgException goes to the caller.
     */
    public RowSet executeQuery(DbConnection dbc) throws HgException {
        return ((RowListDoc)element).fetchRows(dbc);
    }

    public TableDialog(Application app, DocumentContext dc) {
        this(app, new RowListDoc(dc));
    }

    protected Widget createCopy() {
        // The copy wraps a clone, so it does not share the element with the original.
        return new TableDialog(app, (RowListDoc)element.clone());
    }

    protected void edit() {
        app.showProperties(this);
    }

    protected String getDefaultName() {
        return "table";
    }

}
