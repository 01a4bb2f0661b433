package com.report.doc;

import javax.swing.Icon;

/**
 * Receives the choice made in a ComponentMenu: the component type code (negative codes are
 * commands), the item's label and its icon.
 */
public interface MenuActionHandler {
    void handle(int code, String label, Icon icon);
}
