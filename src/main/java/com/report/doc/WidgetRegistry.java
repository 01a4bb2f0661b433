package com.report.doc;

/** Keeps the names of widgets that come into a document unique. */
public class WidgetRegistry {
    /** Gives the widget's element a name that no other widget of the current view has. */
    public static void register(Application app, Widget widget) {
        String name = widget.getName();
        if (name == null || name.length() == 0)
            name = widget.element.type;
        String unique = name;
        for (int i = 2; app.findWidget(unique) != null; i++)
            unique = name + i;
        widget.element.name = unique;
    }
}
