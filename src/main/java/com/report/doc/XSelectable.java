package com.report.doc;

/** A form whose items can be filled by name, from a chosen row (PathProvider.fillSelectable). */
public interface XSelectable {
    void setItemValue(String name, String value);
}
