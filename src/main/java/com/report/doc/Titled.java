package com.report.doc;

import javax.swing.JComponent;

/**
 * Item with a title, a component and an id.
 */
public interface Titled {

    /**
     * Display text; the id from getId is separate.
     */
    String getTitle();

    JComponent getComponent();

    String getId();
}
