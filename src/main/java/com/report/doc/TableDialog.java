package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;

public class TableDialog extends Widget {

    public TableDialog(Application app, RowListDoc doc) {
        super(app, doc);
        sizeFixed = true;
    }

    /**
     * Delegates to the node; HgException goes to the caller.
     */
    public RowSet executeQuery(DbConnection dbc) throws HgException {
        return ((RowListDoc)node).fetchRows(dbc);
    }

    public TableDialog(Application app, DocumentContext dc) {
        this(app, new RowListDoc(dc));
    }

    protected Widget copy() {
        return new TableDialog(application, (RowListDoc)node.clone());
    }

    protected void edit() {
        application.getDialog(0).open(this);
    }

    /**
     * Always "table", unlike PathDialog, whose default depends on its content.
     */
    protected String getDefaultName() {
        return "table";
    }

}
