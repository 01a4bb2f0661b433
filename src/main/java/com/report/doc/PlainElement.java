package com.report.doc;

/**
 * An element that plain text shows as its value (its toString()), such as a barcode.
 */
public interface PlainElement {
}
