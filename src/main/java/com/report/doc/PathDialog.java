package com.report.doc;

public class PathDialog extends WrapperNode {

    public PathDialog(Application app, PathShape doc) {
        super(app, doc);
        lockSize = true;
    }

    public PathDialog(Application app, DocumentContext dc) {
        this(app, new PathShape(dc));
    }

    protected Widget createCopy() {
        return new PathDialog(app, (PathShape)element.clone());
    }

    protected String getDefaultName() {
        // Null once a path is set; the fallback name "path" applies only while the path is empty.
        return ((PathShape)element).path.length() > 0 ? null : "path";
    }

    protected void edit() {
        String path = app.chooseShape(((PathShape)element).path);
        if (path != null) {
            setAttribute("path", path);
        
            // What was drawn from the old path is dropped, so the new path is drawn afresh.
            element.invalidate();
        }
    }

}
