/*
 * A document node of type "dic" that wraps a DictElement; each copy is built around a clone of the
 * wrapped element.
 */
package com.report.doc;

/**
 * 도큐먼트
 */
public class DicDoc extends WrapperNode {

	/**
	 * 생성자
	 */
	public DicDoc(Application app, DictElement data) {
		super(app, data);
	}

	public DicDoc(Application app, DocumentContext docu) {
		this(app, new DictElement(docu));
	}

	protected Widget createCopy() {
		return new DicDoc(app, (DictElement)element.clone());
	}

	protected String getTypeName() {
		return "dic";
	}
}
