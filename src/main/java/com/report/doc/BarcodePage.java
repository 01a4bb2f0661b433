package com.report.doc;

/** The widget of a barcode on a page layer. */
public class BarcodePage extends WrapperNode {
    public BarcodePage(Application app, BarcodeData element) {
        super(app, element);
    }
}
