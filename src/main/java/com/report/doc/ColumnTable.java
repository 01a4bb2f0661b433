package com.report.doc;

import java.awt.Rectangle;
import java.util.Map;

/**
 * A form field met while a page is painted: its area on the page and the field it shows.
 */
public class ColumnTable {
	public String id;
	public String name;
	public Rectangle area;
	public ColumnFormat format;
	public Map attributes;

	public ColumnTable(ColumnFormat format, Rectangle area) {
		this.format = format;
		this.area = area;
		this.name = format.name;
		this.id = format.getAttribute("id");
		this.attributes = format.getAttributes();
	}
}
