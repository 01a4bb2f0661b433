/*
 * Lets a report cell either act as a plain cell or wrap another DocElement so that element fills
 * the cell. When innerElement is null, every override falls back to the DocElement behaviour.
 * Otherwise measuring, loading, serialising, painting and resolving go to the wrapped element, and
 * the cell first pushes its own format, border, padding and background onto it. The wrapped
 * element travels inside the toMap result under a reserved key, and the map constructor restores
 * it from there. resolve returns a new Cell2 that wraps the resolved result.
 */
package com.report.doc;

import com.hg.sql.DbConnection;
import com.hg.util.HgException;

import java.awt.Graphics2D;
import java.util.HashMap;

public class Cell2 extends DocElement {
	public static final int KIND_GROUP=0,KIND_CELL=1;
	/**
	 * Key under which toMap stores the wrapped element object, and under which the map constructor
	 * looks for it to restore the wrapping.
	 */
	private static final String INNER_RECT_KEY="$innerRect$";
	private DocElement innerElement=null;	//包装正常的单元格元素
	public int offsetX=0,offsetY=0,spanCount=0;
	public Cell2 sibling;
	/** the anchor cell of the merged range this cell lies in, or null */
	public Cell2 merged;
	/** selected in the sheet editor */
	public boolean selected;
	/** "__REPEAT_ROW:name" on the first cell of a row repeated for each data row */
	public String marker="";
	
	/**
	 * When wrapped, the cell takes the size the inner element measures for itself, not its own
	 * computed size.
	 */
	public void measure() {
		if(innerElement==null) 
			super.measure();
		else {
			innerElement.measure();
			width=innerElement.width;
			height=innerElement.height;
		}
	}
	
	public Cell2 (DocumentContext doc,HashMap attrs) {
		super(doc,attrs);
		if(attrs.containsKey(INNER_RECT_KEY))
			try {
				DocElement innerRect=(DocElement)attrs.get(INNER_RECT_KEY);
				setInnerElement((DocElement)DocItem.restore(doc,innerRect));
			} catch(Exception e) {}
	}
	
	public Cell2 (DocumentContext doc) {
		super(doc);
	}
	
	public Cell2 (DocElement srcElement) {
		super(srcElement.context);
		// A Cell2 source has its attributes reloaded through its map, and its child objects are
		// added to this cell. Any other element is wrapped directly, and this cell takes over its
		// frame attributes and size.
		if(srcElement instanceof Cell2) {
			loadFrom(srcElement.toMap());
			children.addAll(srcElement.children);
		} else {
			innerElement=srcElement;
			type=srcElement.type;
			border=srcElement.border;
			background=srcElement.background;
			format=srcElement.format;
			padding=srcElement.padding;
			width=srcElement.width;
			height=srcElement.height;
		}
	}
	
	/**
	 * Wrapping itself is ignored. A Cell2 is never nested: its attributes are copied instead.
	 * innerElement is cleared first so that loadFrom writes into this cell rather than the old
	 * inner element.
	 */
	public void setInnerElement(DocElement innerElement) {
		if(innerElement==this)
			return;
		if(innerElement instanceof Cell2) {
			// Copying from another Cell2 makes this a plain "cell" carrying that cell's attributes
			// and children, never a cell inside a cell.
			type="cell";
			this.innerElement=null;
			loadFrom(innerElement.toMap());
			children.clear();
			children.addAll(innerElement.children);
		} else {
			type=innerElement.type;
			this.innerElement=innerElement;
			children.clear();
			// The wrapped element is pinned to the cell's origin and size and takes the cell's
			// frame attributes. The cell's own children are cleared, so its content comes from the
			// inner element alone.
			innerElement.x=innerElement.y=0;
			innerElement.width=width;
			innerElement.height=height;
			innerElement.format=format;
			innerElement.padding=padding;
			innerElement.border=border;
			innerElement.background=background;
		}
	}
	
	/**
	 * Before handing back the wrapped element, the cell's current frame attributes are written
	 * into it, so frame edits made on the cell appear on the returned element.
	 */
	public DocElement unwrap() {
		if(innerElement==null)
			return this;
		else {
			innerElement.format=format;
			innerElement.border=border;
			innerElement.padding=padding;
			innerElement.background=background;
			return innerElement;
		}
	}
	
	public void setBounds(int x,int y,int width,int height) {
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
		// Keeps the wrapped element's bounds identical to the cell's, so painting and layout
		// agree.
		if(innerElement!=null) {
			innerElement.x=x;
			innerElement.y=y;
			innerElement.width=width;
			innerElement.height=height;
		}
	}
	
	protected void setDefaults() {
		super.setDefaults();
		type="cell";
	}

	public void loadFrom(HashMap attrs) {
		// While wrapped, attributes land on the inner element, so the cell's own fields are not
		// updated by this call.
		if(innerElement==null)
			super.loadFrom(attrs);
		else
			innerElement.loadFrom(attrs);
	}

	public HashMap toMap() {
		if(innerElement==null)
			return super.toMap();
		else {
			innerElement.border=border;
			innerElement.background=background;
			innerElement.format=format;
			innerElement.padding=padding;
			HashMap m=innerElement.toMap();
			// The element object itself rides along in the map. The map constructor uses it to
			// restore the wrapping, and resolve removes it to build an empty cell.
			m.put(INNER_RECT_KEY,innerElement);
			return m;
		}
	}
	
	public Object clone() {
		if(innerElement==null)
			return new Cell2(context,toMap());
		else {
			innerElement.border=border;
			innerElement.format=format;
			innerElement.background=background;
			innerElement.padding=padding;
			try {
				// Copies the wrapped element through DocItem.restore and wraps the copy. If
				// restore throws HgException, the element's own clone is used instead.
				return new Cell2((DocElement)DocItem.restore(innerElement.context,innerElement));
			} catch(HgException e) {
				return new Cell2((DocElement)innerElement.clone());
			}
		}
	}

	public DocItem resolve (DbConnection db) throws HgException {
		if(innerElement==null) {
			return super.resolve(db);
		} else {
			// An ItemDb result is resolved a second time. If that second step returns null or a
			// non-DocElement, the cell is treated as having no result.
			DocElement retValue=(DocElement)innerElement.resolve(db);
			//数据库元素的结果再解析一次
			if(innerElement instanceof ItemDb && retValue!=null) {
				DocItem c=retValue.resolve(db);
				if(c!=null && c instanceof DocElement)
					retValue=(DocElement)c;
				else
					retValue=null;
			}
			
			if(retValue!=null) {
				// Only the first matching case applies. Summary mode derives a ColumnFormat
				// result. A CdocView or WebContentElement targeting "group" or "gshape" has its
				// result unbound. A Group result is prepared.
				if(context.summary && retValue instanceof ColumnFormat) {
					retValue=(DocElement)ColumnFormat.derive(context,(ColumnFormat)retValue,true);
				} else if(innerElement instanceof CdocView && ((((CdocView)innerElement).tarType.equals("group") || 
						((CdocView)innerElement).tarType.equals("gshape"))) || 
					innerElement instanceof WebContentElement && (((WebContentElement)innerElement).tarType.equals("group") || 
							((WebContentElement)innerElement).tarType.equals("gshape"))) {
					retValue=unbind(retValue);
				} else if(retValue instanceof Group) {
					((Group)retValue).prepare();
				} else if(retValue instanceof ItemDb) {
					// Only when the result is still an ItemDb: the first child element of the wrapped ItemDb,
					// if any, replaces it.
					ItemDb srcElement=(ItemDb)innerElement;
					if(srcElement.children.size()>0 && srcElement.children.get(0) instanceof DocElement) 
						retValue=(DocElement)srcElement.children.get(0);
				}
				// The new cell wraps the resolved element and takes its frame attributes and size.
				return new Cell2(retValue);
			} else {
				// With no result, an empty cell is built from this cell's map minus the wrapped
				// element, so it keeps the wrapped element's attributes. Its context comes from
				// Session.openSession(db).
				HashMap m=toMap();
				m.remove(INNER_RECT_KEY);
				return new Cell2(Session.openSession(db),m);
			}
		}
	}
	
	/**
	 * The cell's own position and frame, for an empty cell in its place.
	 */
	public HashMap getStyle() {
		HashMap m=new HashMap();
		// Row and column are written 1-based (row 0 becomes "1"), while the spans are written
		// unchanged.
		m.put("row",String.valueOf(row+1));
		m.put("col",String.valueOf(col+1));
		m.put("rowSpan",String.valueOf(rowSpan));
		m.put("colSpan",String.valueOf(colSpan));
		m.put("width",String.valueOf(width));
		m.put("height",String.valueOf(height));
		m.put("line",border);
		m.put("fillColor",writeColor(background));
		m.put("format",format);
		m.put("padding",String.valueOf(padding));
		return m;
	}

	public Cell2 getOwnerCell() {
		// A cell inside a merged range reports the anchor cell of that range, and any other cell
		// reports itself.
		return merged!=null?merged:this;
	}

	public void clearFormula() {
		// When a cell is wrapped, the formula is cleared on the inner element, not on the cell.
		DocElement el=unwrap();
		el.formula=null;
	}
	
	protected DocItem copyFor (DocumentContext doc) {
		// The copy is built from this cell's map, with the cell's own context.
		return new Cell2(context,toMap());
	}
	
	public void paint(Graphics2D g) {
		if(innerElement==null) {
			super.paint(g);
		} else {
			// The inner element is resized to the cell's current size before each paint, but its
			// position is left as it is.
			innerElement.width=width;
			innerElement.height=height;
			innerElement.paint(g);
		}
	}

	public String toString() {
		return innerElement==null?super.toString():innerElement.toString();
	}

	protected void setSrc(String rectAttr) {
		if(innerElement==null)
			super.setSrc(rectAttr);
		else
			innerElement.setSrc(rectAttr);
	}
}
