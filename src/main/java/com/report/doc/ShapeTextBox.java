/*
 * Widget that wraps a LogoData element and keeps its aspect ratio locked. getShapeType returns
 * "gshape" only while the element's src is empty, and null otherwise. loadText opens a ValueEditor
 * on src and stores the edited text as the text attribute only when the editor was confirmed.
 */
package com.report.doc;

/**
 * A widget showing a shape, or the text held in its content source.
 */
public class ShapeTextBox extends WrapperNode {

	public ShapeTextBox(Application app, LogoData data) {
		super(app, data);
		this.lockAspect = true;
	}
	
	public ShapeTextBox(Application app, DocumentContext context) {
		this(app, new LogoData(context));
	}
	
	protected Widget createCopy() {
		return new ShapeTextBox(app, (LogoData) this.element.clone()); 
	}
	
	protected String getShapeType() {
		return ((LogoData) this.element).src.length() > 0 ?
				null :
					"gshape";
	}
	
	protected void loadText() {
		ValueEditor de = new ValueEditor(app);
		de.load(((LogoData) this.element).src);
		de.refresh();
		if (de.confirmed)
			setAttribute("text", de.getContentText());
	}
}
