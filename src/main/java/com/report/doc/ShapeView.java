package com.report.doc;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class ShapeView extends WrapperNode {
    public ShapeEngine engine;

    public ShapeView(Application app, NonTextShapeG data) {
        super(app, data);
        engine = new ShapeEngine(new PageRow(app, data.doc), data.scale);
    }

    protected void setup() {
    }

    public ShapeView(Application app, DocumentContext doc) {
        this(app, new NonTextShapeG(doc));
    }

    /**
     * Every property change resizes the view.
     */
    public void setProperty(String key, Object value) {
        engine.set(key, value);
        resize();
    }

    /**
     * Data size follows the shape bounds, truncated to int. The view is the pixel size plus
     * padding on both sides, e.g. width 100 with padding 4 gives toPixels(100) + 8.
     */
    public void resize() {
        Rectangle2D bounds = engine.shape.getBounds();
        data.width = (int) bounds.getWidth();
        data.height = (int) bounds.getHeight();

        Rectangle r = data.getBounds();
        setViewBounds(getX(), getY(), app.toPixels((double) r.width) + app.getPadding() * 2, app.toPixels((double) r.height) + app.getPadding() * 2);
    }
}
