package com.hg.swing;

import java.awt.Shape;

/**
 * A link on a rendered page: the target it leads to (an address, "#page" or "@:anchor"; an
 * address may carry "\n" and a window name), the area it covers, and the page it is on.
 */
public class LinkArea {
	public String target;
	public Shape area;
	public int page;

	public LinkArea(String target, Shape area) {
		this.target = target;
		this.area = area;
	}
}
