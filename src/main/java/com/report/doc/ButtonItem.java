package com.report.doc;

/** The widget of a form field or button (a ColumnFormat). */
public class ButtonItem extends WrapperNode {
    public ButtonItem(Application app, ColumnFormat field) {
        super(app, field);
    }
}
