/*
 * Keeps a library of StyleSet entries that are read from and written back to a document's two
 * layer lists. rebuildItems turns each element in secondaryLayers, and each paragraph in
 * primaryLayers, into StyleSets. saveDocument reverses this: it builds every set and sorts the
 * result by type into the two lists before saving to the selected path. Thumbnails and element
 * data both come from toElement. Choosing an item hands its StyleSet to the editor toolbar, which
 * applies it while the toolbar's brush button is briefly selected.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.util.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

public class StyleLibPanel extends BaseLibraryPanel
{
	/**
	 * Default library document under the application directory, returned by getDefaultPath.
	 */
	public static String styleFile = PathProvider.getAppDir() + "/style.xdoc";

	private JButton brushButton;

	protected String getDefaultPath()
	{
		return styleFile;
	}
	
	public StyleLibPanel(Application owner, String name)
	{
		super(owner, name);
	}
	
	protected void setScale(double scale)
	{
		// The width is fixed at 192 whatever the scale, and each list cell adds 12 by 32 pixels
		// around the thumbnail.
		this.thumbWidth = 192;
		list.setCellSize(this.thumbWidth + 12, this.thumbHeight + 32);
	}
	
	protected DocElement getElement(int row)
	{
		return toElement(this.document, row);
	}             
	
	protected Object getElementData(int row)
	{
		return Converter.toText(getElement(row)); 
	}
	
	public void insertElement(int cursor, DocElement element)
	{
		items.add(cursor, new StyleSet(element));
	}
	
	protected void buildUi()
	{
		super.buildUi();
		
		ToolBarUtil.configure(mainToolBar);
		
        brushButton = new JButton(Resource.getIcon("gen&brush"));
        brushButton.setToolTipText(Messages.get("doc.SetStyle"));
        mainToolBar.add(brushButton);
        
        brushButton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){editSelectedStyle();}});

	}
    
    protected void insertSelectedIntoPage()
    {
    	 editSelectedStyle();
    }
	
	private void editSelectedStyle()
	{
		int sel = getSelectedIndex(false);
		if(sel >= 0)
		{
			// The brush button is selected only for the duration of applyStyle and is cleared
			// again afterwards.
			editor.toolbar.style = (StyleSet)items.get(sel);
			editor.toolbar.brushButton.setSelected(true);
			editor.toolbar.applyStyle();
			editor.toolbar.brushButton.setSelected(false);
		}
	}
    
    protected String labelFor(Object item)
    {
    	return ((StyleSet)item).getText();
    }

    protected String getLibKey()
    {
    	return "styleLib";
    }
    
    protected String getLibDir()
    {
    	return "style";
    }
    
    protected String getLibName()
    {
    	return Messages.get("doc.StyleLib");
    }
    
	protected void saveDocument() {
    	
    	// Selected paths that hold inline data are never written back.
    	if(ImageLoader.isInlineData(getSelectedPath()))
    	{
    		return;
    	}
    	
    	try
    	{
	    	DocumentContext doc = document;
	    	doc.sourceName = resolveSelectedPath();
	    	// Both lists are emptied first, so the saved document holds exactly the current items,
	    	// each list in item order.
	    	doc.secondaryLayers.clear();
	    	doc.primaryLayers.clear();
	    	for(int t = 0; t < items.size(); t++)
	    	{
	    		DocItem obj = ((StyleSet)items.get(t)).build(doc);
	    		if(obj instanceof DocElement)
	    		{
	    			doc.secondaryLayers.add(obj);
	    		}
	    		else
	    		{
	    			doc.primaryLayers.add(obj);
	    		}
	    	}
	
			ImageLoader.saveDoc(doc, doc.sourceName);
		}
		catch(Exception e)
		{
			Dialogs.showError(e);
		}
	}
	
	protected void rebuildItems()
	{
		items.clear();
		
    	for(int t = 0; t < document.secondaryLayers.size(); t++)
    	{
    		StyleSet set = new StyleSet(((DocElement)document.secondaryLayers.get(t)));
    		items.add(set);
    	}
    	
    	for(int t = 0; t < document.primaryLayers.size(); t++)
    	{
    		DocParagraph paragraph = (DocParagraph)document.primaryLayers.get(t);
    		// A paragraph with a single element child becomes a style for that element. Otherwise
    		// the paragraph itself becomes one style, plus one style for each Block child from
    		// index 1 on.
    		if(paragraph.children.size() == 1 && paragraph.children.get(0) instanceof DocElement)
    		{
    			StyleSet s = new StyleSet((DocElement)paragraph.children.get(0));
    			items.add(s);
    		}
    		else
    		{
    			StyleSet s = new StyleSet(paragraph);
    			items.add(s);
    			for(int c = 1; c < paragraph.children.size(); c++)
    			{
    				if(paragraph.children.get(c) instanceof Block)
    				{
		    			StyleSet s2 = new StyleSet((Block)paragraph.children.get(c));
		    			items.add(s2);
    				}
    			}
    		}
    	}
	}
	
	protected Object buildSelectedObject()
	{
		return editor.toolbar.buildStyle(false);
	}
	
	protected DocElement toElement(DocumentContext doc, int index)
	{
		DocItem obj = ((StyleSet)items.get(index)).build(doc);
		
		DocElement element;
		if(obj instanceof DocParagraph)
		{
			// A built paragraph is wrapped in a parentless element named "__blank" so that callers
			// always get a DocElement.
			element = new DocElement(doc);
			element.parent = null;
			element.children.add(obj);
			element.name = "__blank";
		}
		else
		{
			element = (DocElement)obj;
		}
		
		// A fixed 96 by 24 size is used for element data, and renderThumbnail replaces it with the
		// image size.
		element.width = 96;
		element.height = 24;
		
		return element;
	}

	public BufferedImage renderThumbnail(int index) {
		BufferedImage image = new BufferedImage(this.thumbWidth, this.thumbHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) image.getGraphics();
		GraphicsUtil.setHighQualityRenderingHints(g);

		Rectangle bound = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.WHITE); // set bg color
		g.fill(bound);

		DocElement element = toElement(this.document, index);

		// One pixel less than the image, so the right and bottom edges stay inside it.
		element.width = image.getWidth() - 1;
		element.height = image.getHeight() - 1;
		element.paint(g);

		g.dispose();

		return image;
	}
}
