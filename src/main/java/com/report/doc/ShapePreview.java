/*
 * A library panel of path shapes that hides list captions and tooltips. It removes the replace
 * button and adds an edit button at position 2, plus a button that imports glyph outlines from a
 * TrueType file. New shapes go in at the index from getSelectedIndex(false), or at the end when
 * that is negative. Each addition is followed by saveDocument, refreshList and onAdded. Thumbnails
 * and path data use unwrapShape, which swaps an element for the element inside its single
 * paragraph.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FileChooser;
import com.hg.swing.Resource;
import com.hg.util.DataUri;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.swing.JButton;

/**
 * 文本图形库预览，可以预览、插入字体图形，并编辑。
 *
 */
public class ShapePreview extends BaseLibraryPanel {
	
	/**
	 * 图形库的文件名。
	 */
	public static String DEFAULT_FILE_NAME = PathProvider.getAppDir() + "/shape.xdoc";
	/**
	 * Starting point for the next font chooser. It holds the last chosen file, or the directory
	 * left open when the dialog was cancelled.
	 */
	private String fontPath = "";

	/**
	 * 默认的保存文件名
	 * @return
	 */
	protected String getDefaultPath(){
		return DEFAULT_FILE_NAME;
	}

	/**
	 * 初始化
	 * @param editor Application
	 */
	public ShapePreview(Application editor, String path) {
		super(editor, path);
		list.showTooltips = false;
		list.setShowCaption(false);
		mainToolBar.remove(replaceButton);

		//编辑。
		JButton editButton = new JButton(Resource.getIcon("edit"));
		editButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				editSelected();
			}
		});
		mainToolBar.add(editButton, 2);

		//插入字体
		JButton fontButton = new JButton(Resource.getIcon("font&undo"));
		fontButton.setToolTipText(Messages.get("doc.LocalFont"));
		fontButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				chooseFont();
			}
		});
		mainToolBar.add(fontButton);
	}


	/**
	 * 选择字体文件，把其中可显示的字符作为图形插入。
	 */
	protected void chooseFont(){
		FileChooser chooser = new FileChooser();
		chooser.setFileSelectionMode(FileChooser.FILES_ONLY);
		chooser.setFileFilter(new ExtensionFileFilter(new String[]{"ttf"}));
		chooser.setSelectedPath(fontPath);
		if (chooser.showOpenDialog(this)
			       == FileChooser.APPROVE_OPTION){
	      fontPath = chooser.getSelectedPath();
	      try{
	        // The stream is closed in the finally block even when createFont throws.
	        InputStream is = new DataUri(fontPath).openStream();
	        Font font;
	        try{
	          font = Font.createFont(Font.TRUETYPE_FONT, is);
	        }finally{
	          is.close();
	        }
	        // Outlines are taken from the font at size 1000.
	        font = font.deriveFont((float)1000);
	        int index = getSelectedIndex(false);
	        if(index<0){
	           index = items.size();
	        }

	        PathShape shape = null;
	        // Tries character codes 0 to 254. Each displayable glyph with a non-blank outline is
	        // inserted at the same index, so the order is reversed: adding 'A' at 3 and then 'B'
	        // at 3 leaves 'B' at 3 and 'A' at 4.
	        for(int item=0; item < 255; item++){
	           char c = (char)item;
	           if(font.canDisplay(c)){
	             String p = ShapeConverter.format(TextPainter.getOutline(
	       		                           String.valueOf(c),
	        			                       font));
	             if(p.trim().length() > 0){
	               shape = new PathShape(document);
	               shape.path = p;
	               shape.width = 200;
	               shape.height = 200;
	               shape.drawType = PathShape.DRAW_ADJUST;
	               items.add(index, shape);
	             }
	           }
	        }
	        // shape stays null when no glyph was added, and then nothing is saved. Otherwise
	        // onAdded receives the last shape inserted.
	        if(shape != null){
	          saveDocument();
	          refreshList();
	          onAdded(shape);
	        }
	      }catch(Exception ex){
	    	  // Read, parse and outline failures all end up in this error dialog.
	    	  Dialogs.showError(this, ex);
	      }
		 }else{
		    fontPath = chooser.getCurrentDirectory().getPath();
	   }
	}

	/**
	 * 插入到当前页面中。
	 */
	protected void insertSelectedIntoPage(){
	}

	/**
	 * 返回选择的图形的路径数据，没有选择时返回null。
	 */
	public String getSelectedPathData(){
		int index = getSelectedIndex(true);
		if(index>=0){
           Object o = items.get(index);
           String its = "";
           // PathShape items give their stored path. Other elements are unwrapped and their stored
           // size set to 400 by 400, and their outline, shifted by 100 on each axis, is formatted
           // as path data. Any other item type yields an empty string.
           if(o instanceof PathShape){
             PathShape shape = (PathShape)o;
             its = shape.path;
           }else if(o instanceof DocElement){
           	DocElement shape = (DocElement)o;
           	shape = unwrapShape(shape);
           	shape.width = 400;
           	shape.height = 400;
           	AffineTransform tran = new AffineTransform();
           	tran.translate(100,100);
              Shape rit = tran.createTransformedShape(shape.getShape());
              its = ShapeConverter.format(rit);
           }
           return its;
        }
		return null;
	}

	/**
	 * 编辑选择的图形。
	 */
	protected void editSelected(){
		String its = this.getSelectedPathData();
		if(its != null){
           //显示编缉器界面。
           EditShapeDialog dia = new EditShapeDialog(editor);
           dia.setContent(its);
           // A confirmed edit replaces the selected item with a new PathShape carrying the edited
           // path.
           if(dia.confirmed){
             PathShape shape = new PathShape(document);
             shape.path = dia.getContent();
             items.set(getSelectedIndex(true), shape);
             saveDocument();
             refreshList();
           }
        }
	}

	/**
	 * 新建图形，路径在编辑器中输入。
	 */
	public void addFromSelection()throws HgException{
	   EditShapeDialog dia = new EditShapeDialog(editor);
       dia.setContent("");
       // Starts the editor empty, and a confirmed path becomes a 200 by 200 shape.
       if(dia.confirmed){
          int index = getSelectedIndex(false);
          if(index<0){
             index = items.size();
          }
          PathShape shape = new PathShape(document);
          shape.path = dia.getContent();
			 shape.width = 200;
			 shape.height = 200;
          items.add(index, shape);
       	 saveDocument();
          refreshList();
          onAdded(shape);
       }
	}

   /**
    * 生成此窗口。
    */
   protected void buildUi(){
      super.buildUi();
   }
   protected String getLibDir(){
      return "shape";
   }
   protected String getLibName(){
      return Messages.get("doc.ShapeLibrary");
   }

	/**
	 * Renders the outline of the unwrapped element. Items that are not elements get a thumbnail of
	 * an empty Rectangle.
	 */
	public BufferedImage renderThumbnail(int index) {
		Object o = items.get(index);
		if(o instanceof DocElement)
		{
		   DocElement ele = (DocElement)o;
		   ele = unwrapShape(ele);
		   return GraphicsUtil.renderShape(ele.getShape());
		}
		return GraphicsUtil.renderShape(new Rectangle());
	}

	/**
	 * 元素只包着一个段落且段落的第一项是元素时，返回这个内部元素，
	 * 否则返回元素本身。
	 */
	private DocElement unwrapShape(DocElement ele){
      // Unwraps only when ImageLoader.isBlankTarget accepts the element, the element has exactly
      // one child, that child is a paragraph, and the paragraph's first item is an element.
      if(ImageLoader.isBlankTarget(ele)){
      	if(ele.children.size()==1 && ele.children.get(0) instanceof DocParagraph
      	      && ((DocParagraph)ele.children.get(0)).children.size()>0){
      		Object obj = ((DocParagraph)ele.children.get(0)).children.get(0);
      		if(obj instanceof DocElement)
      		   ele = (DocElement)obj;

      	}
      }
      return ele;
	}
}
