/*
 * A node for a NonTextShapeG whose attribute changes go to a ShapeEngine instead of the element.
 * After each change the element takes the shape's bounds, and the node is resized to that size in
 * pixels plus a margin.
 */
package com.report.doc;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class ShapeView extends WrapperNode {
    public ShapeEngine engine;

    public ShapeView(Application app, NonTextShapeG element) {
        super(app, element);
        engine = new ShapeEngine(new PageRow(app, element.context), app.getScale());
    }

    /**
     * Empty, so the inherited setup does not run.
     */
    protected void setup() {
    }

    public ShapeView(Application app, DocumentContext doc) {
        this(app, new NonTextShapeG(doc));
    }

    public void setAttribute(String key, Object value) {
        engine.set(key, value);
        resize();
    }

    public void resize() {
        Rectangle2D bounds = engine.shape.getBounds();
        // The bounds are truncated to whole units.
        element.width = (int) bounds.getWidth();
        element.height = (int) bounds.getHeight();

        Rectangle r = element.getBounds();
        // The position is kept, and twice the app's pixel size is added to each pixel dimension.
        setBounds(getX(), getY(), app.toPixels((double) r.width) + app.getPixelSize() * 2, app.toPixels((double) r.height) + app.getPixelSize() * 2);
    }
}
