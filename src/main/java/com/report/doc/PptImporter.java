/*
 * Converts a PowerPoint binary slide show, read through Apache POI HSLF, into a DocumentContext in
 * slide view. readSlides sizes the page from the presentation, copies the first slide's master
 * shapes into the back layer once, then wraps each slide in a full-page element inside its own
 * paragraph and fills it through convertShape. convertShape turns pictures into rendered PNG
 * images, text shapes into rectangle, ellipse or path regions carrying paragraphs from
 * addTextRuns, groups into nested containers, lines into rules and other shapes into paths,
 * recursing through groups. Title and metadata are filled in after all slides are converted.
 */
package com.report.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

public class PptImporter
{
  //--------------------------------PUBLIC-------------------------------------
  
  public DocumentContext readSlides(InputStream inStream, Map options) throws Exception
  {
    try
    {
      DocumentContext document = new DocumentContext();
      document.attributes.put("view","slide");
      
      HSLFSlideShow hslfSlide = new HSLFSlideShow(inStream);
      SlideShow ppt = new SlideShow(hslfSlide);
      
      // set output dimensions
      PageSize layout = document.getLayout();
      layout.width = ppt.getPageSize().width;
      layout.height = ppt.getPageSize().height;
      layout.setMode(0);
      
      Slide[] slides = ppt.getSlides();
      
      // When this is set the loop stops after slide 0, so only the first slide and its master
      // shapes are converted.
      boolean firstPageOnly = ImageLoader.isFirstPageOnly(options);
      
      for (int i=0; i<slides.length; i++)
      {
        // Only the first slide's master sheet is read, so masters used by later slides are not
        // copied; master shapes pass addTextRects as false and so bring no text.
        if (i == 0)
        {
          // copy master sheet shapes into back layer
          Shape[] shapes = slides[0].getMasterSheet().getShapes();
          for (int si=0; si<shapes.length; si++)
          {
            DocElement docShape = convertShape(document,shapes[si],false,false);
            if (docShape != null)
              document.backLayer.children.add(docShape);
          }
        }
        else if (firstPageOnly)
        {
          break;
        }
        
        // wrapper element for the slide, placed in its own paragraph
        DocElement slideElement = new DocElement(document);
        slideElement.borderColor = null;
        slideElement.width = document.getLayout().getWidth();
        slideElement.height = document.getLayout().getHeight();

        DocParagraph paragraph = new DocParagraph(document);
        paragraph.children.add(slideElement);
        document.primaryLayers.add(paragraph);
        
        // convert the slide's shapes into the wrapper element
        Shape[] shapes = slides[i].getShapes();
        for (int si=0; si<shapes.length; si++)
        {
          // Passing si==0 marks the first shape of each slide as title text, so its first
          // paragraph becomes a level 1 heading.
          DocElement docShape = convertShape(document,shapes[si],si==0,true);
          if (docShape != null)
            slideElement.children.add(docShape);
        }
      }

      // use first slide's text as title
      if (document.primaryLayers.size() > 0)
        document.attributes.put("title", document.primaryLayers.get(0).toString());
      
      // get document meta data
      org.apache.poi.hpsf.SummaryInformation info = hslfSlide.getSummaryInformation();
      DocumentInfoUtil.copyMetadata(document,info);
      
      return document;
    }
    catch (Exception e)
    {
      // Any failure during reading or conversion, including POI read errors, is rethrown wrapped
      // in HgException.
      throw new HgException(e);
    }
  }

  
  //--------------------------------PRIVATE------------------------------------

  private DocElement convertShape(DocumentContext document, Shape shape, boolean needText, boolean addTextRects)
  {
    DocElement ret = null;
    
    if (shape instanceof Picture)
    {
      ImageElement docImage = new ImageElement(document);

      Rectangle anchor = shape.getOutline().getBounds();
      docImage.borderColor = null;
      docImage.background = Color.WHITE;
      docImage.x = anchor.x;
      docImage.y = anchor.y;
      docImage.width = anchor.width;
      docImage.height = anchor.height;
      
      // A zero or negative size leaves imageData unset, because a BufferedImage cannot be created
      // with such dimensions.
      if (docImage.width > 0 && docImage.height > 0)
      {
        BufferedImage img = new BufferedImage(docImage.width,docImage.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = (Graphics2D)img.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fill(new Rectangle(0,0,img.getWidth(),img.getHeight()));
        // Shifting by the negative anchor moves what is drawn in slide coordinates to the image
        // origin; with an anchor at (200, 50), a point at (210, 60) is painted at (10, 10).
        graphics.translate(-anchor.x,-anchor.y);
        // Drawing errors are swallowed, so a picture that fails to render is kept as a plain white
        // image of the right size.
        try{ shape.draw(graphics); } catch (Exception e) {}
        docImage.imageData = GraphicsUtil.toPngDataUri((Image)img);
      }
      
      ret = docImage;
    }
    else if (shape instanceof TextShape)
    {
      TextShape textShape = (TextShape)shape;
      
      DocElement textRegion = null;
      java.awt.Shape polygon = shape.getOutline();
      // The region type follows the outline: an axis-aligned rectangle gives a plain element, an
      // ellipse gives an EllipseElement, and any other outline gives a path holding the formatted
      // geometry.
      if (isRectangle(polygon))
        textRegion = new DocElement(document);
      else if (polygon instanceof Ellipse2D)
        textRegion = new EllipseElement(document);
      else
      {
        PathShape pathShape = new PathShape(document);
        pathShape.path = ShapeConverter.format(polygon);
        textRegion = pathShape;
      }
      
      textRegion.setBounds(textShape.getAnchor());
      textRegion.borderColor = null;      
      textRegion.background = textShape.getFillColor();
          
      // With addTextRects false the region keeps only its geometry and fill, so master text shapes
      // appear without their text.
      if (addTextRects)
      {
        // text is in own rect frame
        TextRun textRun = textShape.getTextRun();
        if (textRun != null)
          addTextRuns(textRegion,textRun,needText);
      }
      
      ret = textRegion;
    }
    else if (shape instanceof ShapeGroup)
    {
      // container holding the converted child shapes, positioned relative to the group
      ShapeGroup group = (ShapeGroup)shape;
      
      DocElement docGroup = new DocElement(document);
      docGroup.name = "__blank";
      docGroup.borderColor = null;
      docGroup.setBounds(group.getAnchor());
      
      Shape[] shapes = group.getShapes();
      for (int i=0; i<shapes.length; i++)
      {
        DocElement innerShape = convertShape(document,shapes[i],needText,addTextRects);
        if (innerShape != null)
        {
          docGroup.children.add(innerShape);
          // Children were converted in slide coordinates, so subtracting the group origin makes
          // them relative; a group at x 100 with a child at x 130 leaves the child at x 30.
          innerShape.x -= docGroup.x;
          innerShape.y -= docGroup.y;
        }
      }
      
      ret = docGroup;
    }
    else if (shape instanceof Line)
    {
      Line line = (Line)shape;
      java.awt.Shape polygon = shape.getOutline();
      // The outline of a Line shape is taken as a Line2D, and its endpoints are truncated to int,
      // so 10.7 becomes 10.
      Line2D ln = (Line2D)polygon;
      
      HorizontalRule docLine = new HorizontalRule(document);
      docLine.borderColor = line.getLineColor();
      docLine.startX = (int)ln.getX1();
      docLine.startY = (int)ln.getY1();
      docLine.endX = (int)ln.getX2();
      docLine.endY = (int)ln.getY2();
      ret = docLine;
    }  
    else
    {
      java.awt.Shape polygon = shape.getOutline();
      
      PathShape pathShape = new PathShape(document);
      pathShape.setBounds(shape.getAnchor());
      pathShape.path = ShapeConverter.format(polygon);
      
      ret = pathShape;
    }
  
    return ret;
  }
  

  /**
   * Detect if a shape is a rectangle, also when it is given as a path
   * of five straight points
   * @param polygon the outline to test
   * @return true if the outline is a rectangle
   */
  private boolean isRectangle(java.awt.Shape polygon)
  {
    // test for rectangle
    if (polygon instanceof Rectangle2D)
      return true;
    
    // test for shape with 6 segments and 5 coordinates
    PathIterator iter = polygon.getPathIterator(null);
    // Holds at most five points; a sixth MOVETO or LINETO point returns false before the array
    // would overrun.
    Point2D.Double[] rectPoint = new Point2D.Double[5];
    int index = 0;
    while (!iter.isDone())
    {
      double[] coord = new double[6];
      switch (iter.currentSegment(coord))
      {
        case PathIterator.SEG_MOVETO:
          if (index > 4)
            return false;
          rectPoint[index++] = new Point2D.Double(coord[0],coord[1]);
          break;
        case PathIterator.SEG_LINETO: 
          if (index > 4)
            return false;
          rectPoint[index++] = new Point2D.Double(coord[0],coord[1]);
          break;
        // Close segments carry no point and are skipped, so a closed four-point path stops at
        // index 4 and is not taken as a rectangle.
        case PathIterator.SEG_CLOSE:
          break;
        case PathIterator.SEG_CUBICTO:
          return false;
        case PathIterator.SEG_QUADTO:
          return false;
      }
      iter.next();
    }

    // For the points (0,0), (10,0), (10,5), (0,5), (0,0), the y values of the first pair match,
    // then the x values of the second pair, the y values of the third and the x values of the
    // fourth, so the outline counts as a rectangle. Only this alternation of edges is checked: the
    // fifth point is not compared with the first, and an outline whose first edge is vertical is
    // not matched.
    if (index == 5 &&                 // 5 coordinates: 4 edges
        rectPoint[0].y == rectPoint[1].y &&           // first edge horizontal
        rectPoint[1].x == rectPoint[2].x &&           // second edge vertical
        rectPoint[2].y == rectPoint[3].y &&           // third edge horizontal
        rectPoint[3].x == rectPoint[4].x)             // fourth edge vertical
      return true;
    
    // not identified as a rectangle
    return false;
  }
  
  /**
     * Add shape's text to DocElement
     * @param element element receiving the paragraphs
     * @param textRun text of the shape
     * @param titleText first shape of a slide; its first paragraph gets level 1
     */
  private void addTextRuns(DocElement element, TextRun textRun, boolean titleText)
  {
    DocumentContext context = element.context;
    
    RichTextRun[] runs = textRun.getRichTextRuns();
    
    Hyperlink[] links = textRun.getHyperlinks();
    
    // All runs share this paragraph until a run containing a line break switches to the last
    // paragraph created for it; later runs then append there, keeping the order of the text.
    DocParagraph paragraph = new DocParagraph(context);
    if (titleText)
      paragraph.headingLevel = 1;
    element.children.add(paragraph);
    
    for (int i=0; i<runs.length; i++)
    {
      String runText = "";
      // runText only decides whether a run is skipped as empty; a run whose text cannot be read
      // counts as empty and adds no block.
      try{ runText = runs[i].getText(); } catch (Exception e){}
      
      if (runText != null && runText.length() > 0)
      {
        Block block = new Block(context);
        paragraph.children.add(block);
        
        block.bold = runs[i].isBold();
        block.italic = runs[i].isItalic();
        block.shadow = runs[i].isShadowed();
        block.strike = runs[i].isStrikethrough();
        block.underline = runs[i].isUnderlined()?1:0;
        // Alignment 1 means center, 2 right and 3 justify. Any other value leaves the
        // paragraph's alignment unchanged, and the last such run in a paragraph wins.
        if (runs[i].getAlignment() == 1)
          paragraph.align = "center";
        else if (runs[i].getAlignment() == 2)
          paragraph.align = "right";
        else if (runs[i].getAlignment() == 3)
          paragraph.align = "justify";
        
        // Any bullet run sets the bullet character as the current paragraph's prefix, and later
        // runs without bullets do not clear it.
        if (runs[i].isBullet())
          paragraph.prefix = "\u25CF";
        
        if (runs[i].getFontName() != null)
          block.fontName = runs[i].getFontName();
        block.fontSize = runs[i].getFontSize();
        block.color = runs[i].getFontColor();

        block.setText(runs[i].getText());
        
        if (block.text.indexOf("\n") >= 0)
        { // PowerPoint permits linebreaks inside a paragraph !
          // split drops trailing empty strings, so text ending in a line break, such as "A\n",
          // yields only "A" and no extra paragraph.
          String[] lines = block.text.split("\n");
          if (lines.length > 0)
          {
            block.text = lines[0];
            for (int l=1; l<lines.length; l++)
            {
              // Each further line gets a new paragraph copied from the current paragraph's
              // attributes and a block copied from this block's style, so "A\nB" leaves this block
              // with "A" and adds one paragraph whose block holds "B".
              DocParagraph addParagraph = new DocParagraph(context,paragraph.getAttributes());
              element.children.add(addParagraph);

              Block addBlock = new Block(context,block.getAttributes());
              addParagraph.children.add(addBlock);

              addBlock.text = lines[l];
              paragraph = addParagraph;
            }
          }
        }
        
        // find a matching link for block
        if (links != null)
        {
          for (int l=0; l<links.length; l++)
          {
            // A link is taken only when the block text equals a hyperlink title exactly, and after
            // a split that text is just the first line; the first matching link wins.
            if ( block.text.equals(links[l].getTitle()))
            {
              block.link = links[l].getAddress();
              break;
            }
          }
        }
      }
    }
  } 
}
