package com.hg.jpd;

import java.awt.Rectangle;
import java.util.Map;

/**
 * An item placed on a page of a PageDocument, such as a form field: its id, area, name and
 * attributes.
 */
public class Item {
	public String id;
	public Rectangle bounds;
	public String name;
	public Map attributes;

	public Item(String id, Rectangle bounds, String name, Map attributes) {
		this.id = id;
		this.bounds = bounds;
		this.name = name;
		this.attributes = attributes;
	}
}
