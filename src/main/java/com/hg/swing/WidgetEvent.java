package com.hg.swing;

import java.awt.AWTEvent;

/**
 * An event about a widget, posted to the event queue and delivered to the widget, its source.
 */
public class WidgetEvent extends AWTEvent {
	public static final int WIDGET_ADDED = AWTEvent.RESERVED_ID_MAX + 101;

	public WidgetEvent(Object widget) {
		super(widget, WIDGET_ADDED);
	}
}
