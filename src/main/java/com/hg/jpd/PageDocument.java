package com.hg.jpd;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A paged document as a viewer shows and prints it: the current page painted on demand, bookmarks and
 * outline entries as label and target pairs, and items placed on the pages.
 */
public abstract class PageDocument {
	protected Object source;
	protected int pageCount;
	protected int pageIndex = 0;
	protected ArrayList bookmarkList = new ArrayList();
	protected ArrayList outlineList = new ArrayList();

	public PageDocument(Object source, int pageCount) {
		this.source = source;
		this.pageCount = pageCount;
	}

	public abstract boolean paintPage(Graphics2D g2, int pageCount, int currentPage);

	public abstract ArrayList getEmptyPages();

	public abstract boolean isReflowable();

	public abstract BufferedImage getPageImage(int pageNo);

	public abstract ArrayList getItems();

	public abstract InputStream openResource(String id);

	public abstract void setOffset(double x, double y);

	public abstract void paint(Graphics2D g2, boolean screen);

	public abstract ArrayList getEmptyOutlines();
}
