/*
 * Adapts one page of a PageRenderer to the PageDocument interface. The constructor turns bookmark
 * and outline ValueItems into label/value pairs and turns column tables into Item objects.
 * Painting hands the graphics to the renderer's print call for pageIndex. The other overrides
 * return fixed values: true for paintPage, null images, new empty lists, empty resource streams,
 * and not reflowable.
 */
package com.report.doc;

import com.hg.jpd.Item;
import com.hg.jpd.PageDocument;
import com.hg.swing.ValueItem;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PrintableDocument extends PageDocument {
	private PageRenderer printable;
	private ArrayList items;
	
	public PrintableDocument (PageRenderer printable,int pageN,List columnTables,
			List bookmarks,List outlineTree) {
		super(null,pageN);
		this.printable=printable;
		bookmarkList=new ArrayList();
		outlineList=new ArrayList();
		// Bookmarks and outline entries must be ValueItem objects and are stored as label/target
		// pairs.
		for(int i=0;i<bookmarks.size();i++) {
			ValueItem href=(ValueItem)bookmarks.get(i);
			// Each pair is an Object array of label then value, in the same order as the input
			// list.
			bookmarkList.add(new Object[]{href.label,href.value});
		}
		for(int i=0;i<outlineTree.size();i++) {
			ValueItem href=(ValueItem)outlineTree.get(i);
			outlineList.add(new Object[]{href.label,href.value});
		}
		items=new ArrayList();
		for(int i=0;i<columnTables.size();i++) {
			ColumnTable col=(ColumnTable)columnTables.get(i);
			// Each column table becomes an Item built from its id, area, name and attributes, in
			// list order.
			items.add(new Item(col.id,col.area,col.name,col.attributes));
		}
	}
	
	public boolean paintPage(Graphics2D g2,int pageCount,int currentPage) {
		return true;
	}

	public ArrayList getEmptyPages() {
		return new ArrayList();
	}

	public boolean isReflowable() {
		return false;
	}

	public BufferedImage getPageImage(int pageNo) {
		return null;
	}

	public ArrayList getItems() {
		return items;
	}

	public InputStream openResource(String id) {
		// Every id gets a new, empty stream.
		return new ByteArrayInputStream(new byte[0]);
	}

	public void setOffset(double x,double y) {
		
	}

	public void paint(Graphics2D g2,boolean screen) {
		try {
			// The renderer is called with a null page format. A PrinterException is dropped, so
			// the page is simply left as painted so far.
			printable.print(g2,null,pageIndex);
		} catch(PrinterException e) {}
	}

	public ArrayList getEmptyOutlines() {
		return new ArrayList();
	}

}
