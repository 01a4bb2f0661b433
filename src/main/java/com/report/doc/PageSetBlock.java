/*
 * A row-list block that splits its fetched rows into groups of pageRows rows. It builds one child
 * DocElement per group, each laid out under the previous one inside a container element. While the
 * children are built, the block sits on top of the context's scope stack. lookupValue gives them n
 * (the group count, as a String), i (the 1-based group number, as a Long) and pageRowSet (the
 * current group's rows). A pageRows of zero or less produces a single child over all rows. After
 * resolve, rows and pageRowSet are cleared.
 */
package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class PageSetBlock extends RowListDoc
{
	private int pageCount;
	private int pageRows;
	private RowSet pageRowSet;

	public PageSetBlock(DocumentContext context,HashMap attrs)
	{
		super(context,attrs);
	}
	public PageSetBlock(DocumentContext context)
	{
		super(context);
	}
	protected void setDefaults()
	{
		super.setDefaults();
		type="pageset";
		pageCount=0;
		pageRows=10;
		pageRowSet=null;
	}
	public DocItem resolve(DbConnection conn)
		throws HgException
	{
		fetchRows(conn);
		DocElement de=new DocElement(Session.openSession(conn),toMap());
		prepare(conn,de);
		de.spacingBefore=0;de.spacingAfter=0;
		DocElement cde;
		DocElement prev=null;
		// the block is the innermost scope while its children are built, so they read i and n
		context.scopeStack.add(this);
		if(pageRows>0)
		{
			// Ceiling division. For example, 25 rows at 10 per group gives 3 groups of 10, 10 and
			// 5 rows. With no rows the count is 0, so no child is built.
			pageCount=(int)Math.ceil((double)rows.size()/(double)pageRows);
			// One RowSet, cleared at the start of each pass, carries the current group's rows
			// while that child is filled.
			pageRowSet=new RowSet(rows.cloneFields());
			for(index=0;index<pageCount;index++)
			{//按每页行数分组生成子元素
				pageRowSet.clear();
				// The second bound stops the last group at the end of rows. With 25 rows, index 2
				// adds only rows 20 to 24.
				for(int i=0;i<pageRows&&index*pageRows+i<rows.size();i++)
				{
					pageRowSet.add(rows.get(index*pageRows+i));
				}
				cde=new DocElement(Session.openSession(conn),toMap());
				// Children are named after the block with a 1-based suffix, such as name_1 and
				// name_2.
				cde.name=new StringBuffer(128).append(name).append("_").append(index+1).toString();
				prepare(conn,cde);
				fillRow(conn,cde);
				cde.layout();
				// Each group of rows goes under the one before it.
				cde.y=prev==null?0:prev.y+prev.height;
				prev=cde;
				// the block holds every group, so none is clipped at the first one's height
				de.height=Math.max(de.height,cde.y+cde.height);
				de.children.add(cde);
			}
		}
		else
		{
			index=0;
			pageCount=1;
			// Without grouping, the whole fetched row set serves as the single group.
			pageRowSet=rows;
			cde=new DocElement(Session.openSession(conn),toMap());
			cde.name=new StringBuffer(128).append(name).append("_").append(index+1).toString();
			prepare(conn,cde);
			fillRow(conn,cde);
			cde.layout();
			de.children.add(cde);
		}
		// Pops the scope pushed before the children were built.
		context.scopeStack.remove(context.scopeStack.size()-1);
		pageRowSet=null;
		rows=null;
		de.layout();
		totalHeight=de.height;
		totalWidth=de.width;
		return de;
	}
	public void loadFrom(HashMap attrs)
	{
		super.loadFrom(attrs);
		// "pageRows" takes precedence over "rowsPerPage", and the current value is used when
		// neither is present.
		pageRows=MapUtil.getInt(attrs,"pageRows",MapUtil.getInt(attrs,"rowsPerPage",pageRows));
	}
	public HashMap toMap()
	{
		HashMap hm=super.toMap();
		hm.put("pageRows",String.valueOf(pageRows));
		// Entries in extraParams are put after pageRows, so an entry with the same key replaces
		// it.
		hm.putAll(extraParams);
		return hm;
	}
	public Object lookupValue(DbConnection conn,String key)
	{
		return "";
	}
	protected Object lookupValue(String key)
	{
		if(key.equals("n"))
		{
			return String.valueOf(pageCount);
		}
		if(key.equals("i"))
		{
			// index is the 0-based loop counter, so i counts from 1.
			return new Long(index+1);
		}
		else if(key.equalsIgnoreCase("pageRowSet"))
		{
			return pageRowSet;
		}
		else
		{
			return super.lookupValue(key);
		}
	}
	public Object clone()
	{
		return new PageSetBlock(context,toMap());
	}
}
