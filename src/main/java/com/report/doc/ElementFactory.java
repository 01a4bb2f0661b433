package com.report.doc;

/**
 * Tests and wrappers for elements moved between containers.
 */
public class ElementFactory {
	/** A plain box with no frame, fill or name: it takes the look of where it is put. */
	public static boolean isDefault(DocElement element) {
		return element.getClass() == DocElement.class && element.background == null
				&& (element.border == null || element.border.indexOf('1') < 0) && element.name.length() == 0;
	}

	/**
	 * The element to drop for a box of content: the box's only element when its content is just
	 * that element, else the box.
	 */
	public static DocElement wrap(DocumentContext context, DocElement box) {
		if (box.children.size() == 1 && box.children.get(0) instanceof DocParagraph) {
			DocParagraph p = (DocParagraph) box.children.get(0);
			if (p.children.size() == 1 && p.children.get(0) instanceof DocElement) {
				return (DocElement) p.children.get(0);
			}
		}
		box.context = context;
		return box;
	}
}
