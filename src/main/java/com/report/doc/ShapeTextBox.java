package com.report.doc;

/**
 * A widget showing a shape, or the text held in its content source.
 */
public class ShapeTextBox extends Widget {

	public ShapeTextBox(Application application, LogoData data) {
		super(application, data);
		this.lockAspect = true;
	}
	
	public ShapeTextBox(Application application, DocumentContext context) {
		this(application, new LogoData(context));
	}
	
	protected Widget createCopy() {
		// The copy gets a clone of the content, not this content object.
		return new ShapeTextBox(application, (LogoData) this.content.clone()); 
	}
	
	protected String getShapeType() {
		// A non-empty source gives no shape type; only an empty source gives "gshape".
		return ((LogoData) this.content).src.length() > 0 ?
				null :
					"gshape";
	}
	
	protected void loadText() {
		ValueEditor de = new ValueEditor(application);
		de.load(((LogoData) this.content).src);
		de.refresh();
		// The text value is replaced only when the editor reports a change.
		if (de.confirmed)
			putValue("text", de.getContentText());
	}
}
