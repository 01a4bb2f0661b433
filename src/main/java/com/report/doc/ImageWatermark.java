package com.report.doc;

/** The widget of an image on a page layer: a watermark or a logo. */
public class ImageWatermark extends Widget {
    public ImageWatermark(Application app, ImageElement element) {
        super(app, element);
    }
}
