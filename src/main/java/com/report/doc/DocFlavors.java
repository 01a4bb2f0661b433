package com.report.doc;

import java.awt.datatransfer.DataFlavor;

/**
 * The clipboard and drag and drop flavors of the designer: pages, text, elements and wrapped
 * elements travel as arrays of document text, a web fragment and a page as document text.
 */
public class DocFlavors {
    public static final DataFlavor pagesFlavor = flavor(String[].class, "pages");
    public static final DataFlavor textFlavor = flavor(String[].class, "text");
    public static final DataFlavor elementFlavor = flavor(String[].class, "element");
    public static final DataFlavor wrapFlavor = flavor(String[].class, "wrap");
    public static final DataFlavor webFlavor = flavor(String.class, "web");
    public static final DataFlavor pageFlavor = flavor(String.class, "page");

    private static DataFlavor flavor(Class type, String name) {
        return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + type.getName() + "\"", name) {
        };
    }
}
