package com.report.doc;

import com.hg.util.MapUtil;

import java.awt.Rectangle;
import java.util.HashMap;

/**
 * Paper size and margins in pixels (96 a inch). A zero size follows the content.
 */
public class PageSize {
	public DocumentContext context;
	public int width = 794, height = 1123;
	public int left = 96, top = 96, right = 96, bottom = 96;

	public PageSize(DocumentContext context) {
		this.context = context;
	}

	/**
	 * A size given as "width*height", e.g. "800*600".
	 */
	public PageSize(DocumentContext context, String size) {
		this(context);
		int p = size.indexOf('*');
		if (p >= 0) {
			width = Integer.parseInt(size.substring(0, p).trim());
			height = Integer.parseInt(size.substring(p + 1).trim());
		}
	}

	/**
	 * Mode 0 takes the margins away, so the whole page is content (slides).
	 */
	public void setMode(int mode) {
		if (mode == 0) {
			left = top = right = bottom = 0;
		}
	}

	public void copyFrom(PageSize other) {
		width = other.width;
		height = other.height;
		left = other.left;
		top = other.top;
		right = other.right;
		bottom = other.bottom;
	}

	/** The width at the document's scale. */
	public int getWidth() {
		return context.scaleUp(width);
	}

	/** The height at the document's scale. */
	public int getHeight() {
		return context.scaleUp(height);
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	/**
	 * The page less its margins.
	 */
	public Rectangle getPrintArea() {
		return new Rectangle(left, top, width - left - right, height - top - bottom);
	}

	public void loadFrom(HashMap map) {
		width = MapUtil.getInt(map, "width", width);
		height = MapUtil.getInt(map, "height", height);
		left = MapUtil.getInt(map, "left", left);
		top = MapUtil.getInt(map, "top", top);
		right = MapUtil.getInt(map, "right", right);
		bottom = MapUtil.getInt(map, "bottom", bottom);
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("width", String.valueOf(width));
		map.put("height", String.valueOf(height));
		map.put("left", String.valueOf(left));
		map.put("top", String.valueOf(top));
		map.put("right", String.valueOf(right));
		map.put("bottom", String.valueOf(bottom));
		return map;
	}

	/** The number of the first page. */
	public int startPage = 1;

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}
}
