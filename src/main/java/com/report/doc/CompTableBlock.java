/*
 * A fixed-size widget that cannot be selected and paints a Group through a wrapper document it
 * builds lazily. rebuildTable creates the wrapper once: a CdocView whose new DocumentContext has
 * one DocParagraph layer containing the current element. Each call to rebuildTable then refreshes
 * the wrapper's source name, parameter defaults and parent document, and attaches it to the app.
 * findTableBody is used by painting, getRenderable and clone. Whenever the wrapper's first layer
 * starts with a Group, findTableBody makes that Group the element.
 */
package com.report.doc;

import com.hg.util.Messages;

import java.awt.Graphics;
import java.awt.Graphics2D;

public class CompTableBlock extends Widget
{
	private CdocView compTable;
	private boolean boundsChanged;

	public CompTableBlock(Application app,Group element)
	{
		super(app,element);
		selectable=false;
		lockSize=true;
	}
	/**
	 * Resizing is refused here as well as through lockSize, which the constructor sets.
	 */
	protected boolean allowsResize()
	{
		return false;
	}
	public CompTableBlock(Application app,DocumentContext context)
	{
		this(app,new Group(context));
	}
	public void setBounds(int x,int y,int w,int h)
	{
		boundsChanged=true;
		super.setBounds(x,y,w,h);
	}
	public Object clone()
	{
		return new CompTableBlock(app,(Group)getRenderable());
	}
	protected void paintContent(Graphics g)
	{
		// The copy is shifted by one pixel size on each axis and clipped to the widget's size.
		// Disposing only the copy leaves g's transform and clip unchanged.
		Graphics2D g2d=(Graphics2D)g.create(app.getPixelSize(),app.getPixelSize(),getWidth(),getHeight());
		findTableBody().paint(g2d);
		g2d.dispose();
	}
	public DocItem getRenderable()
	{
		return findTableBody();
	}
	/**
	 * Once the wrapper document exists, its first layer's first Group becomes element and is marked
	 * expanded. Otherwise element is returned unchanged.
	 */
	private Group findTableBody()
	{
		if(compTable!=null&&compTable.document.primaryLayers.size()>0)
		{
			DocParagraph dp=(DocParagraph)compTable.document.primaryLayers.get(0);
			if(dp.children.size()>0&&dp.children.get(0) instanceof Group)
			{
				element=(Group)dp.children.get(0);
				((Group)element).expanded=true;
			}
		}
		return (Group)element;
	}
	protected void rebuildTable()
	{
		// The wrapper is built only on the first call. Later calls skip to the refresh steps
		// below.
		if(compTable==null)
		{
			compTable=new CdocView(element.context,element.toMap());
			compTable.document=new DocumentContext();
			DocParagraph dp=new DocParagraph(compTable.document);
			dp.children.add(element);
			compTable.document.primaryLayers.add(dp);
			compTable.document.applyLayout(element.context.getLayout());
			compTable.document.setView("table");
		}
		// The name takes the form "[<localized label>]:<element name>".
		compTable.document.sourceName=new StringBuffer(128).append("[").append(Messages.get("doc.CompTable")).append("]:").append(element.name).toString();
		compTable.document.paramDefaults=compTable.parent.paramDefaults;
		compTable.document.document=compTable.parent.document;
		app.attachSource(compTable.document,compTable);
	}
}
