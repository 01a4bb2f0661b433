package com.report.doc;

import javax.swing.JComponent;

/**
 * Empty placeholder component.
 */
class PlaceholderComponent extends JComponent {

}
