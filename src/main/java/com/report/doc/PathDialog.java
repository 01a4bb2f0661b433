package com.report.doc;

public class PathDialog extends Widget {

    public PathDialog(Application app, PathShape doc) {
        super(app, doc);
        sizeFixed = true;
    }

    public PathDialog(Application app, DocumentContext dc) {
        this(app, new PathShape(dc));
    }

    protected Widget copy() {
        return new PathDialog(application, (PathShape)node.clone());
    }

    protected String getDefaultName() {
        // Null once a path is set; the fallback name "path" applies only while the path is empty.
        return ((PathShape)node).path.length() > 0 ? null : "path";
    }

    protected void edit() {
        String path = application.choosePath(((PathShape)node).path);
        if (path != null) {
            setAttribute("path", path);
        
            // The cached image is cleared together with the image change so the old cached picture
            // is not kept for the new one.
            if (application.getEditor().getImage() != null) {
                node.image = application.getEditor().getImage();
                node.imageCache = null;
            }
        }
    }

}
