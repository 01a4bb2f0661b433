/*
 * Widget for an EllipseElement; each copy wraps a clone of the element.
 */
package com.report.doc;

public class ItemView extends Widget {

	public ItemView(Application app, EllipseElement element) {
		super(app, element);
	}

	public ItemView(Application application, DocumentContext layout) {
		this(application, new EllipseElement(layout));
	}

	protected Widget createCopy() {
		return new ItemView(app, (EllipseElement) element.clone());
	}
}
