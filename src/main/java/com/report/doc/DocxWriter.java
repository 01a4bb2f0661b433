/*
 * Builds WordprocessingML XML with dom4j from a laid-out document model: paragraphs, formatted
 * text runs, tables, VML text boxes and shapes, and inline or absolutely placed images.
 * writeParagraph enters writeParagraphContent, which sends text blocks through writeTextWithBreaks
 * and writeRun and sends other elements through writeItemAt. writeItemAt dispatches to writeTable
 * or writeImageShape, and writeTable calls back into writeParagraphContent and writeItemAt for
 * cell contents. The add*Rel methods share one relationship document and one id counter: each
 * appends a Relationship to the document root and returns its id for use in the body XML. Image,
 * embedding and chunk parts are collected in the writer for the caller to fetch later, so
 * setDocument must be called before anything that adds a relationship.
 */
package com.report.doc;

import com.hg.doc.XFont;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

import com.hg.swing.ImagePart;
import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;
import com.hg.util.PartChunk;
import com.hg.util.TextUtils;

/**
 * One instance holds the id counters and collected parts for a single output, so every
 * relationship id and drawing id it issues stays distinct within that output.
 */
public class DocxWriter {
    /**
     * Every point-based size written to w: attributes is multiplied by this factor, e.g. an indent
     * of 10 becomes 150.
     */
    private static final int twipsPerPoint = 15;
    /**
     * Indexed by Block.underline minus one, so values 1 to 8 select these eight w:u styles in
     * order.
     */
    private static final String[] underlineStyles =
    {"single", "double","thick","dotted","dash","dotDash","dotDotDash","wave"};

    /**
     * Source of the numeric part of the "xId" relationship ids; every add*Rel method draws from it
     * through nextRelId.
     */
    private int relIdCounter=0;
    /**
     * Relationship document whose root receives every Relationship element; it stays null until
     * setDocument is called.
     */
    private Document document=null;

    /**
     * Holds ImagePart objects in the order they were first added; addImageRel searches it to reuse
     * the id of an equal image.
     */
    private List imageParts=new ArrayList();//media目录中图片
    /**
     * Keyed by relationship id, with the EmbeddedPackage as value; the Target written for each
     * entry uses the same id as its file name.
     */
    private Map embeddedPackages=new HashMap(); //embeddings目录中的文件
    /**
     * Keyed by relationship id followed by the chunk name, which is the same string used after
     * "../part/" in the Target.
     */
    private Map chunkParts=new HashMap(); //part目录中的内容块

    /**
     * Starts high and rises by one per inline image; the value is written as wp:docPr id.
     */
    private int docPrIdCounter=10000;//图片的唯一标识

    /**
     * Writes a top-level paragraph; inCell is false, so nested boxes without text become VML text
     * boxes instead of images.
     */
    public void writeParagraph(Element parent, DocParagraph p) throws CloneNotSupportedException{
        writeParagraphContent(parent, p, false);
    }
    //段落属性中唯一的w:ind元素
    private static Element indElement(Element pPr){
        // Returns the existing ind child when present, so w:left, w:right and w:firstLine set by
        // separate steps all end up on one element.
        Element ind=pPr.element("ind");
        return ind!=null ? ind : pPr.addElement("w:ind");
    }
    //写一个段落
    private void writeParagraphContent(Element parent, DocParagraph p, boolean inCell) throws CloneNotSupportedException{
      Element paragraphEl =parent.addElement("w:p");

      // All paragraph-level properties go into this single w:pPr, which writeTextWithBreaks later
      // clones onto any extra paragraphs created by line breaks.
      Element pPr = paragraphEl.addElement("w:pPr");

      //行间距
      if(p.lineSpacing!=0){
          // Line height is based on the first child: a Block's fontSize, a DocElement's height, or
          // XFont.defaultFontSize when there are no children.
          int fontSize=XFont.defaultFontSize;
          if(p.children.size()>0){
              if(p.children.get(0) instanceof Block)
                  fontSize=((Block)p.children.get(0)).fontSize;
              else if(p.children.get(0) instanceof DocElement)
                  fontSize=((DocElement)p.children.get(0)).height;
          }
          Element spacing=pPr.addElement("w:spacing");
          // Example: fontSize 12 and lineSpacing 6 give (12+6+1)*15 = 285, applied as a minimum
          // height because of the atLeast rule.
          spacing.addAttribute("w:line", String.valueOf((fontSize+p.lineSpacing+1)*twipsPerPoint));
          spacing.addAttribute("w:lineRule","atLeast");
      }
      
      if(p.indent!=0){
          indElement(pPr).addAttribute("w:left",String.valueOf(p.indent*twipsPerPoint));
      }
      if(p.rightIndent!=0)
          indElement(pPr).addAttribute("w:right",String.valueOf(p.rightIndent*twipsPerPoint));

      if(p.background!=null){
          Element bEl=pPr.addElement("w:shd");
          // The first character of the hex string is dropped because w:fill takes a bare hex
          // value, while the VML attributes further down keep it whole.
          bEl.addAttribute("w:fill", ColorUtil.toHex(p.background).substring(1));
      }

      // Alignments other than these three write no w:jc, which leaves the paragraph at Word's
      // default alignment.
      if(p.align.equals("center") || p.align.equals("right") || p.align.equals("distribute"))
          pPr.addElement("w:jc").addAttribute("w:val", p.align);
      // headingLevel is 1-based and w:outlineLvl is 0-based, so heading level 1 is written as 0.
      if(p.headingLevel!=0)
          pPr.addElement("w:outlineLvl").addAttribute("w:val", String.valueOf(p.headingLevel-1));

      //首行缩进两个字符
      boolean firstLineIndent=false;
      if(p.hasFirstLineIndent()){
          firstLineIndent=true;
          int fontSize=XFont.defaultFontSize;
          if(p.children.size()>0 && p.children.get(0) instanceof Block){
              fontSize=((Block)p.children.get(0)).fontSize;
          }
          // Two character widths at the first block's font size, e.g. fontSize 12 gives 12*15*2 =
          // 360; with no leading Block the default font size is used.
          indElement(pPr).addAttribute("w:firstLine",String.valueOf(fontSize*twipsPerPoint*2));
          pPr.addElement("w:rPr").addElement("w:rFonts").addAttribute("w:hint", "eastAsia");
      }
      if(!firstLineIndent){
          ArrayList lines=p.getLayoutItems();
          if(lines!=null){
              for(int i=0;i<lines.size();i++){
                Item item=(Item)lines.get(i);
                if(item instanceof Block)
                    paragraphEl=writeTextWithBreaks(parent, paragraphEl, (Block)item);
                else if(item instanceof DocElement)
                    writeItem(paragraphEl, (DocElement)item, inCell, p);
              }
          }
      }
      // The pageBreak flag is read before the children are written and is assigned back at the end
      // of the method.
      boolean pageBreak=p.pageBreak;
      for(int ix=0;ix<p.children.size();ix++){
          Item item = (Item)p.children.get(ix);
          if (item instanceof Block) {
              //开头的\t改为首行缩进两个字符
              if(ix==0 && p.prefix.length()==0 && ((Block)item).text.startsWith("\t")){
                  // The block is cloned so that stripping the tab changes only the copy being
                  // written and leaves the model's text intact.
                  Block b=(Block)item.clone();
                  indElement(pPr).addAttribute("w:firstLine",String.valueOf(b.fontSize*twipsPerPoint*2));
                  pPr.addElement("w:rPr").addElement("w:rFonts").addAttribute("w:hint", "eastAsia");
                  b.text=b.text.substring(1);
                  // The returned element may be a new w:p created for a newline, so later children
                  // continue in the last line's paragraph.
                  paragraphEl = writeTextWithBreaks(parent, paragraphEl, b);
              }else{
                  paragraphEl = writeTextWithBreaks(parent, paragraphEl, (Block)item);
              }
          }else if(item instanceof DocElement ){
              writeItem(paragraphEl, (DocElement)item, inCell, p);
          }
      }

      //分页
      if(p.pageBreak){
          // The page-break run and the one-unit minimum line spacing go onto the last w:p
          // produced, which carries its own cloned pPr when the text contained newlines.
          Element ppr=paragraphEl.element("pPr");
          ppr.addElement("w:windowControl");

          paragraphEl.addElement("w:r").addElement("w:br").addAttribute("w:type", "page");

          Element space=ppr.addElement("w:spacing");
          space.addAttribute("w:line", String.valueOf(1));
          space.addAttribute("w:lineRule", "atLeast");
      }
      p.pageBreak = pageBreak;
  }

    private void writeItem(Element pEl, DocElement item, boolean inCell, DocParagraph p) throws CloneNotSupportedException{
        writeItemAt(pEl, item, inCell, p, 0, 0);
    }

    /**
     * x0 and y0 offset absolute positions; every call shown passes 0 for both, so positions come
     * from the element's own x and y.
     */
    private void writeItemAt(Element pEl, DocElement item, boolean inCell, DocParagraph p, int x0, int y0) throws CloneNotSupportedException{
        // Inside a cell or textbox, everything except a nested Group is rasterised. Outside
        // one, only plain boxes without text become VML textboxes.
        if (inCell) {
            if(item instanceof Group)
                writeTable(pEl, (Group) item, p);
            else
                writeImageShape(pEl, item, p, x0, y0);
        } else {
            // Images, rules, charts, logos, barcodes, footers, non-text shapes and any element
            // with text are rasterised; a Group becomes a table; other boxes become VML text
            // boxes.
            if(item instanceof ImageElement ||
               item instanceof HorizontalRule ||
               item instanceof ChartElement || //chart image
               item instanceof LogoData ||
               item instanceof BarcodeData ||
               item instanceof FooterElement ||
               item instanceof NonTextShapeG ||
               (item instanceof DocElement && item.text.length()>0))
                writeImageShape(pEl, item, p, x0, y0);
            else if(item instanceof Group)
                writeTable(pEl, (Group) item, p);
            else if(item instanceof DocElement){
                DocElement box=(DocElement)item;
                StringBuffer style=new StringBuffer();
                // A null paragraph means the box is written from a table cell's element list, so
                // it is placed absolutely by its own coordinates rather than inline.
                if(p==null){
                    style.append("position:absolute;");
                    style.append("left:").append((box.x+x0)).append(";");
                    style.append("top:").append((box.y+y0)).append(";");
                }
                //内容中含有元素时高度加10
                boolean ok=true;
                // Any DocElement among the children, directly or inside a child paragraph, makes
                // the box 10 units taller; the inner break stops scanning only that paragraph.
                for(int i=0;i<box.children.size();i++){
                    if(box.children.get(i) instanceof DocElement){
                        ok=false;
                        break;
                    }else if(box.children.get(i) instanceof DocParagraph){
                        DocParagraph pp=(DocParagraph)box.children.get(i);
                        for(int j=0;j<pp.children.size();j++){
                            if(pp.children.get(j) instanceof DocElement){
                                ok=false;
                                break;
                            }
                        }
                    }
                }
                style.append("width:").append(box.width).append(";");
                style.append("height:").append(box.height+(ok ? 0 : 10)).append(";");
                if(box.verticalAlign.equals("center")){
                    style.append("v-text-anchor:middle;");
                }
                else if(box.verticalAlign.equals("bottom")){
                    style.append("v-text-anchor:bottom;");
                }

                // Negative rotations are shifted by one turn, e.g. -90 becomes 270; values below
                // -360 stay negative.
                if (box.rotation != 0) {
                    int ro = box.rotation;
                    if (ro < 0) {
                        ro += 360;
                    }
                    style.append("rotation:").append(ro).append(";");
                }

                Element pict = pEl.addElement("w:r").addElement("w:pict");
                Element shape = pict.addElement("v:shape");
                // A link of "$SIGN$" is treated the same as an empty link, and no href is written
                // for it.
                if(box.link.length()>0 && !box.link.equals("$SIGN$")){
                    shape.addAttribute("href", box.link);
                }
                shape.addAttribute("style", style.toString());
                // coordsize is ten times the box size, matching the factor of 10 passed to
                // shapePathToVml, so the scaled path fills the box exactly.
                shape.addAttribute("coordsize", (new StringBuffer()).append(box.width*10).append(",").append(box.height*10).toString());
                Shape awtShape=box.getShape();
                // The AWT outline is converted to VML commands, then " x e" closes the path and
                // ends it.
                shape.addAttribute("path", shapePathToVml(awtShape, 10)+" x e");

                // An image that resolves takes precedence over background colour and gradient, and
                // is tiled as the shape fill through a new or reused image relationship.
                if(box.imagePath.length()>0 && GraphicsUtil.resolveImage(box.context, box.imagePath)!=null){
                    String imageRelId = addImageRel(GraphicsUtil.resolveImage(box.context, box.imagePath));
                    Element imageEl = shape.addElement("v:fill");
                    imageEl.addAttribute("r:id", imageRelId);
                    imageEl.addAttribute("rotate", "t");
                    imageEl.addAttribute("type", "tile");
                }
                else if(box.background!=null){
                    shape.addAttribute("fillcolor", ColorUtil.toHex(box.background));
                    if(box.fillStyle.length()>0 && !box.fillStyle.equals("0")){
                        Element fillEl=shape.addElement("v:fill");
                        fillEl.addAttribute("rotate","t");
                        fillEl.addAttribute("type", "gradient");
                        if(box.gradientColor!=null)
                            fillEl.addAttribute("color2",ColorUtil.toHex(box.gradientColor));

                        try{
                            // fillStyle numbers 1 to 16 pick focus from (n-1)%4 and angle from
                            // (n-1)/4. Example: 11 gives 10%4=2, so focus -50, and 10/4=2, so
                            // angle -135. Numbers above 16 keep angle 0.
                            int gNo=Integer.parseInt(box.fillStyle);
                            int focus=0;
                            int angle=0;
                            if((gNo-1)%4==0)
                                focus=100;
                            else if((gNo-1)%4==1)
                                focus=0;
                            else if((gNo-1)%4==2)
                                focus=-50;
                            else if((gNo-1)%4==3)
                                focus=50;
                            if((gNo-1)/4==0)
                                angle=-90;
                            else if((gNo-1)/4==1)
                                angle=0;
                            else if((gNo-1)/4==2)
                                angle=-135;
                            else if((gNo-1)/4==3)
                                angle=-45;
                            fillEl.addAttribute("focus", (new StringBuffer()).append(focus).append("%").toString());
                            fillEl.addAttribute("angle", String.valueOf(angle));
                        }catch(Exception ne){
                        }
                    }
                }
                // A box without a border colour still gets a stroke, drawn white at borderWidth
                // points.
                shape.addAttribute("strokecolor", box.borderColor!=null ? ColorUtil.toHex(box.borderColor) : "#ffffff");
                shape.addAttribute("strokeweight", (new StringBuffer()).append(box.borderWidth).append("pt").toString());
                // Only styles beginning with a digit other than plain "0" are passed through as
                // the VML dashstyle value.
                if(box.borderStyle.length()>0 && !box.borderStyle.equals("0") && Character.isDigit(box.borderStyle.charAt(0))){
                    //虚线
                    Element dashEl=shape.addElement("v:stroke");
                    dashEl.addAttribute("dashstyle",box.borderStyle);
                }

                Element textbox=shape.addElement("v:textbox");
                // w10:anchorlock is added only for boxes written inside a paragraph; absolutely
                // placed boxes do without it.
                if(p!=null)
                    textbox.addElement("w10:anchorlock");
                //style的内部边界
                String inset=(new StringBuffer()).append(box.padding/3.77952768).append("mm").toString();
                // Padding is divided by 3.77952768 and written in millimetres on all four sides,
                // e.g. padding 10 gives about 2.6458mm.
                textbox.addAttribute("inset", new StringBuffer().append(inset).append(",").append(inset).append(",").append(inset).append(",").append(inset).toString());
                if(box.textDirection.equals("v")){
                    textbox.addAttribute("style","layout-flow:vertical-ideographic");
                }

                Element txbxcontentEl=textbox.addElement("w:txbxContent");

                // With text blocks present, each child is written as a paragraph with inCell true,
                // so nested non-group elements inside it are rasterised.
                if(DocElement.hasBlocks(box)){
                    ArrayList paragraphs=box.children;
                    for(int i=0;i < paragraphs.size(); i++){
                        DocParagraph innerP=(DocParagraph)paragraphs.get(i);
                        writeParagraphContent(txbxcontentEl, innerP, true);
                    }
                }
                ArrayList items=box.children;
                //一个textBox放一个p
                if (items.size()>0) {
                    Element pInPElement=txbxcontentEl.addElement("w:p");
                    // When the box has no paragraph, a new DocParagraph is created so that
                    // writeImageShape receives a non-null paragraph and takes the inline image
                    // path.
                    DocParagraph p2=p;
                    if(p2==null)
                        p2=new DocParagraph(box.context);
                    for(int i=0;i<items.size();i++){
                        DocElement docEl=(DocElement)items.get(i);
                        // inCell is true here, so each child becomes an inline image unless it is
                        // a Group, which becomes a nested table.
                        writeItemAt(pInPElement, docEl, true, p2, 0, 0);
                    }
                }
            }
        }
    }

    //路径坐标乘以percent后转为VML路径
    private static String shapePathToVml(Shape shape, int percent){
        StringBuffer sb=new StringBuffer();
        // A null transform yields the shape's own coordinates, which are then scaled by percent.
        PathIterator pi = shape.getPathIterator(null);
        while (!pi.isDone()) {
            if(sb.length()>0)
                sb.append(" ");
            // A fresh six-slot array is used per segment; only the slots that the segment type
            // fills are read.
            double[] coords = new double[6];
            int type = pi.currentSegment(coords);
            for(int i=0;i<coords.length;i++){
                // Scaled coordinates are truncated to int below, e.g. 1.25 scaled by 10 gives
                // 12.5, which is written as 12.
                coords[i]=coords[i]*percent;
            }
            switch (type) {
                // Example: a moveto at (1.25, 3) with percent 10 is written as "m 12 30".
                case PathIterator.SEG_MOVETO:
                    sb.append("m ");
                    sb.append((int)coords[0]).append(" ");
                    sb.append((int)coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    sb.append("l ");
                    sb.append((int)coords[0]).append(" ");
                    sb.append((int)coords[1]);
                    break;
                // Quadratic segments map to VML qb with one control point and an end point; cubic
                // segments map to c with two control points and an end point.
                case PathIterator.SEG_QUADTO:
                    sb.append("qb ");
                    sb.append((int)coords[0]).append(" ");
                    sb.append((int)coords[1]).append(" ");
                    sb.append((int)coords[2]).append(" ");
                    sb.append((int)coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    sb.append("c ");
                    sb.append((int)coords[0]).append(" ");
                    sb.append((int)coords[1]).append(" ");
                    sb.append((int)coords[2]).append(" ");
                    sb.append((int)coords[3]).append(" ");
                    sb.append((int)coords[4]).append(" ");
                    sb.append((int)coords[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    sb.append("x");
                    break;
                default:
            }
            pi.next();
        }
        return sb.toString();
    }

  /**
   * With a paragraph, the w:tbl is added to that paragraph's parent, because a table cannot sit
   * inside a w:p; with no paragraph it goes straight into parent.
   */
  private void writeTable(Element parent, Group table, DocParagraph p ) throws CloneNotSupportedException{
      Element tableEl;
      if(p==null)
          tableEl = parent.addElement("w:tbl");
      else{
          // When the table is the paragraph's only child, the now-empty w:p is removed so no blank
          // line is left in its place.
          Element grandParent=parent.getParent();
          tableEl = grandParent.addElement("w:tbl");
          //只有一个item时去掉所在的段落
          if(p.children.size()==1)
              grandParent.remove(parent);
      }

      Element tblPr = tableEl.addElement("w:tblPr");

      //表格相对于空白页的对齐方式
      if(p!=null && (p.align.equals("center") || p.align.equals("right") || p.align.equals("distribute"))){
          Element jcEl = tblPr.addElement("w:jc");
          jcEl.addAttribute("w:val", p.align);
      }

      //表格缩进
      if(p!=null && p.children.size()==1 && p.indent!=0){
          // The indent is written only when the table is alone in its paragraph, e.g. indent 20
          // becomes tblInd 300 dxa.
          Element tblIndEl = tblPr.addElement("w:tblInd");
          tblIndEl.addAttribute("w:w", String.valueOf(p.indent*twipsPerPoint));
          tblIndEl.addAttribute("w:type", "dxa");
      }

      //设置表格为"自动"宽度
      Element tblW = tblPr.addElement("w:tblW");
      tblW.addAttribute("w:w", "0");
      tblW.addAttribute("w:type", "auto");

      // Cell margins are fixed at 96 on the left and right for every table, whatever the table's
      // own padding.
      Element tblCellMar = tblPr.addElement("w:tblCellMar");
      Element tblCellMar_left= tblCellMar.addElement("w:left");
      tblCellMar_left.addAttribute("w:w","96");//pt*20
      tblCellMar_left.addAttribute("w:type","dxa");

      Element tblCellMar_right = tblCellMar.addElement("w:right");
      tblCellMar_right.addAttribute("w:w","96");//pt*20
      tblCellMar_right.addAttribute("w:type","dxa");

      // prepare() runs before rowHeights and colWidths are read, so the split below sees the
      // strings as prepare leaves them.
      table.prepare();

      // The number of comma-separated entries sets the grid size: one row per height and one
      // column per width.
      String[] rowHeights = table.rowHeights.split(",");
      String[] colWidths = table.colWidths.split(",");
      int[] rowHeightPts=new int[rowHeights.length];
      int[] colWidthPts=new int[colWidths.length];
      for(int i=0; i<rowHeightPts.length; i++)
          rowHeightPts[i]=NumberUtil.parseInt((Object)rowHeights[i], 24);

      Element tblGrid = tableEl.addElement("w:tblGrid");
      for (int i = 0; i < colWidthPts.length; i++) {
          colWidthPts[i]= NumberUtil.parseInt((Object)colWidths[i],96);
          // Example: a last column of 100 becomes 110 and is written as gridCol 1650.
          if(i==colWidthPts.length-1)//最后一列加10
              colWidthPts[i]=colWidthPts[i]+10;
          Element gridCol = tblGrid.addElement("w:gridCol");
          gridCol.addAttribute("w:w", String.valueOf(colWidthPts[i]*twipsPerPoint));
      }
      Cell2 cells[][] = new Cell2[rowHeightPts.length][colWidthPts.length];
      // Children are placed by their row and col; out-of-range children are dropped, and a later
      // child at the same position replaces an earlier one.
      for (int i = 0; i < table.children.size(); i++) {
          DocElement el=(DocElement)table.children.get(i);
          if (el.row >= 0 && el.col >= 0 && el.row < rowHeightPts.length && el.col < colWidthPts.length)
              cells[el.row][el.col] = (Cell2) el;
      }
      // Every empty grid position gets a new Cell2 with a black border, so each row writes a
      // complete set of cells.
      for (int row = 0; row < rowHeightPts.length; row++) {
          for (int col = 0; col < colWidthPts.length; col++) {
              if (cells[row][col] == null) {
                  cells[row][col] = new Cell2(table.context);
                  cells[row][col].row = row;
                  cells[row][col].col = col;
                  cells[row][col].borderColor = Color.BLACK;
              }
          }
      }

      // For a span origin, every other covered cell within the grid points to it through sibling
      // and has its own spans reset to 1. Example: rowSpan 2 and colSpan 2 at (0,0) mark (0,1),
      // (1,0) and (1,1).
      for (int row = 0; row < rowHeightPts.length; row++) {
          for (int col = 0; col < colWidthPts.length; col++) {
              if (cells[row][col].colSpan > 1 || cells[row][col].rowSpan > 1) {
                  for (int i = 0; i < cells[row][col].rowSpan; i++) {
                      for (int j = 0; j < cells[row][col].colSpan; j++) {
                          if (i + j > 0 && row + i < cells.length && col + j < cells[row + i].length) {
                              cells[row + i][col + j].sibling = cells[row][col];
                              //被合并的单元格自身不再跨行跨列
                              cells[row + i][col + j].colSpan = 1;
                              cells[row + i][col + j].rowSpan = 1;
                          }
                      }
                  }
              }
          }
      }

      for (int i = 0; i < rowHeightPts.length; i++) {
          Element trEl = tableEl.addElement("w:tr");
          Element trPrEl = trEl.addElement("w:trPr");
          //前table.headerRows行重复
          if(table.options.indexOf("header")>=0 && i<table.headerRows)
              trPrEl.addElement("w:tblHeader");

          Element trHeightEl = trPrEl.addElement("w:trHeight");
          trHeightEl.addAttribute("w:val",String.valueOf(rowHeightPts[i]*twipsPerPoint));

          for (int j = 0; j < colWidthPts.length; j++) {
              if (cells[i][j] == null)
                  continue;
              // Cell properties and content are taken from the unwrapped element, which also
              // receives the computed bounds.
              DocElement el=cells[i][j].unwrap();

              // Covered cells in a different column from their origin are skipped, because the
              // origin's gridSpan already takes up their width.
              if(cells[i][j].sibling!=null && cells[i][j].col!=cells[i][j].sibling.col)
                  continue;
        // cellBounds gives the cell its final size, so tcW and any rasterised content below use a
        // width that includes the spans.
        Rectangle bounds=table.cellBounds(rowHeightPts, colWidthPts, cells, i, j);
        el.x=bounds.x;
        el.y=bounds.y;
        el.width=bounds.width;
        el.height=bounds.height;

        Element tcEl = trEl.addElement("w:tc");
        Element tcPrEl = tcEl.addElement("w:tcPr");
        if(el.verticalAlign.equals("center") || el.verticalAlign.equals("bottom")){
            tcPrEl.addElement("w:vAlign").addAttribute("w:val",el.verticalAlign);
        }

        // A covered cell in the origin's column continues the vertical merge and repeats the
        // origin's gridSpan, so each row of a 2x2 merge spans two grid columns.
        if(cells[i][j].sibling != null) {//vert merged cell
            tcPrEl.addElement("w:vMerge");
            //horiz merged cell
            if(cells[i][j].sibling.colSpan>1){
                tcPrEl.addElement("w:gridSpan").addAttribute("w:val",String.valueOf(cells[i][j].sibling.colSpan));
            }
        }else{
            //vert merged cell
            if(el.rowSpan > 1)
                tcPrEl.addElement("w:vMerge").addAttribute("w:val","restart");
            //horiz merged cell
            if(el.colSpan > 1)
                tcPrEl.addElement("w:gridSpan").addAttribute("w:val",String.valueOf(el.colSpan));
        }

        if(el.background != null){
            Element shdEl=tcPrEl.addElement("w:shd");
            shdEl.addAttribute("w:val", "clear");
            shdEl.addAttribute("w:fill", ColorUtil.toHex(el.background).substring(1));
        }
        // The border string is read by position: left, top, right, bottom, then the two diagonals.
        // An empty string means "11110000", i.e. all four sides and no diagonals.
        if(el.borderColor != null){//null为不画边
            Element tcBordersEl=tcPrEl.addElement("w:tcBorders");
            String colorStr=ColorUtil.toHex(el.borderColor).substring(1);
            String ms=el.border;
            if (ms!=null && ms.length()==0) {
                ms="11110000";
            }
            String[] items={"left","top","right","bottom","tl2br","tr2bl" };
            for (int ii = 0; ii < ms.length() && ii < items.length; ii++) {
                if (ms.charAt(ii)=='1') {
                    Element itemEl=tcBordersEl.addElement("w:"+items[ii]);
                    itemEl.addAttribute("w:val","single");
                    itemEl.addAttribute("w:color",colorStr);
                    // The size is borderWidth times 5, written as a double, e.g. width 1 gives
                    // "5.0".
                    itemEl.addAttribute("w:sz", String.valueOf((double)el.borderWidth*5));

                }
            }
        }

        Element tcWEl=tcPrEl.addElement("w:tcW");
        tcWEl.addAttribute("w:w", String.valueOf(el.width*twipsPerPoint));
        tcWEl.addAttribute("w:type", "dxa");

        // Image-like or text-bearing cells are wrapped in a new single-item paragraph, so their
        // content is written as an inline image inside the cell.
        if (el instanceof ImageElement || el instanceof HorizontalRule || el instanceof ChartElement||
            el instanceof BarcodeData || el instanceof FooterElement || el.text.length()>0) {
            DocParagraph p2=new DocParagraph(el.context);
            p2.children.add(el);
            //写图片时不画边线
            Color borderColor=el.borderColor;
            // The border is cleared only while the image is rendered and restored in finally, so
            // the model is unchanged even if writing throws.
            el.borderColor=null;
            try{
                writeParagraphContent(tcEl, p2, false);
            }finally{
                el.borderColor=borderColor;
            }
        }else{
            //write p
            ArrayList paragraphs=el.children;
            // Each child is written as its own w:p inside the w:tc, using the top-level, non-cell
            // rules.
            for (int k = 0; k < paragraphs.size(); k++) {
                DocParagraph innerP=(DocParagraph)paragraphs.get(k);
                writeParagraphContent(tcEl, innerP, false);
            }
                    //一个w:tc必须在w:p结束
            if(paragraphs.size()==0){
                // A paragraph containing one empty Block is written so that the cell still
                // contains a w:p.
                DocParagraph p2=new DocParagraph(el.context);
                p2.children.add(new Block(el.context));
                writeParagraphContent(tcEl, p2, false);
            }

            ArrayList items=el.children;
            for (int m = 0; m < items.size(); m++) {
                DocElement docEl=(DocElement)items.get(m);
                // A null paragraph makes any text box here positioned absolutely by its own x and
                // y.
                writeItemAt(tcEl, docEl, false, null, 0, 0);
            }
        }
          }
      }
    }

    private void writeImageShape(Element parent, DocElement item, DocParagraph p, int x0, int y0){
        // The element is rendered to a bitmap first; the image's pixel size then becomes the shape
        // or drawing size.
        BufferedImage img = DocElement.renderImage(item);
        // With no paragraph, the image becomes an absolutely positioned VML rectangle with no
        // stroke, filled by the tiled image.
        if (p==null) {
            String relId = addImageRel(img);

            Rectangle rect=item.getBounds();
            StringBuffer style=new StringBuffer();
            style.append("position:absolute;");
            style.append("left:").append((rect.x+x0)).append(";");
            style.append("top:").append((rect.y+y0)).append(";");
            style.append("width:").append(img.getWidth()).append(";");
            style.append("height:").append(img.getHeight()).append(";");

            Element pict = parent.addElement("w:r").addElement("w:pict");
            Element shape = pict.addElement("v:rect");
            shape.addAttribute("style", style.toString());
            shape.addAttribute("stroked", "f");
            shape.addAttribute("fillcolor", "none");
            Element fill = shape.addElement("v:fill");
            fill.addAttribute("r:id", relId);
            fill.addAttribute("rotate", "t");
            fill.addAttribute("type", "tile");
        }
        else
            writeInlineImage(parent, img);
    }

    /**
     * Appends one run holding a wp:inline drawing of the image; the image relationship is created
     * or reused through addImageRel.
     */
    public void writeInlineImage(Element paragraphEl, BufferedImage img) {
        String relId = addImageRel(img);

        Element imgRunEl = paragraphEl.addElement("w:r");
        Element rPr = imgRunEl.addElement("w:rPr");
        rPr.addElement("w:noProof");
        Element drawingEl = imgRunEl.addElement("w:drawing");
        drawingEl.addNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
        Element inline = drawingEl.addElement("wp:inline");
        inline.addAttribute("distT", "0");
        inline.addAttribute("distB", "0");
        inline.addAttribute("distL", "0");
        inline.addAttribute("distR", "0");
        Element extent = inline.addElement("wp:extent");
        // Pixels are multiplied by 10000 to give the extent, e.g. 120 px wide becomes cx 1200000;
        // the same values are repeated in a:ext.
        extent.addAttribute("cx", String.valueOf(img.getWidth() * 10000));
        extent.addAttribute("cy", String.valueOf(img.getHeight() * 10000));
        Element effectExtent = inline.addElement("wp:effectExtent");
        effectExtent.addAttribute("l", "19050");
        effectExtent.addAttribute("t", "0");
        effectExtent.addAttribute("r", "2216");
        effectExtent.addAttribute("b", "0");
        Element docPr = inline.addElement("wp:docPr");
        // wp:docPr ids come from docPrIdCounter, so two images in one output never get the same
        // id, while cNvPr below uses the fixed id 1.
        docPr.addAttribute("id", nextDocPrId());
        docPr.addAttribute("name", relId + ".png");
        Element cNvGraphicFramePr = inline.addElement("wp:cNvGraphicFramePr");
        Element graphicFrameLocks = cNvGraphicFramePr.addElement("a:graphicFrameLocks", "http://schemas.openxmlformats.org/drawingml/2006/main");
        graphicFrameLocks.addAttribute("noChangeAspect", "1");
        Element graphic = inline.addElement("a:graphic", "http://schemas.openxmlformats.org/drawingml/2006/main");
        Element graphicData = graphic.addElement("a:graphicData");
        graphicData.addAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
        Element pic = graphicData.addElement("pic:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
        Element nvPicPr = pic.addElement("pic:nvPicPr");
        Element cNvPr = nvPicPr.addElement("pic:cNvPr");
        cNvPr.addAttribute("id", "1");
        cNvPr.addAttribute("name", relId + ".png");
        nvPicPr.addElement("pic:cNvPicPr");
        Element blipFill = pic.addElement("pic:blipFill");
        Element blip = blipFill.addElement("a:blip");
        blip.addAttribute("r:embed", relId);
        blip.addAttribute("cstate", "print");
        blipFill.addElement("a:stretch").addElement("a:fillRect");
        Element spPr = pic.addElement("pic:spPr");
        Element xfrm = spPr.addElement("a:xfrm");
        Element off = xfrm.addElement("a:off");
        off.addAttribute("x", "0");
        off.addAttribute("y", "0");
        Element ext = xfrm.addElement("a:ext");
        ext.addAttribute("cx", String.valueOf(img.getWidth() * 10000));
        ext.addAttribute("cy", String.valueOf(img.getHeight() * 10000));
        Element prstGeom = spPr.addElement("a:prstGeom");
        prstGeom.addAttribute("prst", "rect");
        prstGeom.addElement("a:avLst");
    }

    /**
     * Returns "xId0", "xId1" and so on; the same counter serves every relationship type, so all
     * ids issued by one writer are distinct.
     */
    public String nextRelId(){
        return "xId"+relIdCounter++;
    }

    /**
     * Every call adds a new relationship even for a link already added, so writing the same link
     * several times adds several entries.
     */
    public String addHyperlinkRel(String link){
        Element parent=document.getRootElement();
        String relId = nextRelId();
        Element relationships=parent.addElement("Relationship");
        relationships.addAttribute("Id", relId);
        relationships.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
        relationships.addAttribute("Target", link);
        relationships.addAttribute("TargetMode", "External");

        return relId;
    }
    public String addChartRel(String chart) {
        String relId = nextRelId();
        Element relationships = document.getRootElement().addElement("Relationship");
        relationships.addAttribute("Id", relId);
        relationships.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart");
        relationships.addAttribute("Target", chart);

        return relId;
    }

    /**
     * Adds four relationships, for data, layout, quickStyle and colors, targeting names such as
     * diagrams/data3.xml for diagram 3. The new ids are written into the dm, lo, qs and cs
     * attributes, which must already exist on relIds.
     */
    public void addDiagramRels(Element relIds, int diagram) {
        String attributeNames = "dm,lo,qs,cs";
        String attributeFilenamePrefixes = "data,layout,quickStyle,colors";
        String[] relTypes = new String[] {
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramData",
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramLayout",
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramQuickStyle",
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramColors",
        };

        String[] attributeNameArr = attributeNames.split(",");
        String[] attributeFilenamePrefixArr = attributeFilenamePrefixes.split(",");

        Element parent = document.getRootElement();
        for (int i = 0; i < attributeNameArr.length; ++i) {
            String relId = nextRelId();
            Element relationship = parent.addElement("Relationship");
            relationship.addAttribute("Id", relId);
            relationship.addAttribute("Type", relTypes[i]);
            relationship.addAttribute("Target", "diagrams/" + attributeFilenamePrefixArr[i] + diagram + ".xml");

            relIds.attribute(attributeNameArr[i]).setText(relId);
        }
    }

    public String addImageRel(BufferedImage img) {
        ImagePart imagePart = new ImagePart(img);
        String relId;
        // Lookup uses ImagePart equality, so an image equal to one already added reuses its
        // relationship id instead of adding a second media entry.
        int index=imageParts.indexOf(imagePart);
        if(index>=0){
            relId = ((ImagePart)imageParts.get(index)).getRelId();
        }else{
            relId = nextRelId();
            imagePart.setRelId(relId);
            imageParts.add(imagePart);

            Element parent = document.getRootElement();
            Element e = parent.addElement("Relationship");
            e.addAttribute("Id", relId);
            e.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
            e.addAttribute("Target", "media/"+imagePart.getFileName());
        }

        return relId;
    }

    /**
     * The package is stored under its new id, and its Target file is named from that id plus the
     * package's extension, e.g. embeddings/xId5 followed by the extension.
     */
    public String addEmbeddingRel(EmbeddedPackage ti) {
        String relId = nextRelId();

        embeddedPackages.put(relId, ti);

        Element parent = document.getRootElement();
        Element e = parent.addElement("Relationship");
        e.addAttribute("Id", relId);
        e.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/package");
        e.addAttribute("Target", "embeddings/"+relId+"."+ti.getExtension());

        return relId;
    }

    /**
     * Splits the block's text at each '\n'. Each line after the first goes into a new w:p appended
     * to parent, and '\r' is dropped. Returns the last paragraph so callers can keep appending to
     * it.
     */
    private Element writeTextWithBreaks(Element parent, Element paragraphEl, Block block) throws CloneNotSupportedException{
        Element runEl = paragraphEl;
        String text=block.getText();
        if(text.indexOf("\n")<0){
            writeRun(runEl, block, text);
        }else{
               StringBuffer sb = new StringBuffer();
            for(int i=0;i<text.length();i++){
                char c=text.charAt(i);
               if (c == '\n') {
                      if (sb.length() > 0) {
                          writeRun(runEl, block, sb.toString());
                          sb.setLength(0);
                      }
                    // A newline at the start, or two in a row, still opens a new paragraph, but no
                    // empty run is written before it.
                    paragraphEl = parent.addElement("w:p");
                    //每行沿用原段落的格式
                    Element ppr=runEl.element("pPr");
                    if(ppr!=null)
                        paragraphEl.add((Element)ppr.clone());
                    runEl=paragraphEl;
                } else if (c != '\r') {
                    sb.append(c);
                }
            }
            if (sb.length() > 0) {
                writeRun(runEl, block, sb.toString());
            }
        }
        return paragraphEl;
    }

    /**
     * Writes the whole text as a single run without splitting at newlines, unlike
     * writeTextWithBreaks.
     */
    public void writeText(Element runEl, Block block) {
        writeRun(runEl, block, block.getText());
    }

    private void writeRun(Element parent, Block block, String text) {
        Element runEl;
        // A linked block wraps its run in w:hyperlink, and each run adds its own hyperlink
        // relationship.
        if(block.link.length()>0){
            Element link= parent.addElement("w:hyperlink");
            link.addAttribute("r:id", addHyperlinkRel(block.link));
            if(block.tooltip.length()>0)
                link.addAttribute("w:tooltip", block.tooltip);

            runEl=link.addElement("w:r");
        }else
            runEl = parent.addElement("w:r");

        //r下有一个rPr和(在此使用)一个w:t元素
        Element rPrEl = runEl.addElement("w:rPr");

        Element rFontEl=rPrEl.addElement("w:rFonts");
        //宋体的ascii字体设为Times New Roman
        if(block.fontName.equals("\u5b8b\u4f53")){
            rFontEl.addAttribute("w:ascii", "Times New Roman");
        }else{
            rFontEl.addAttribute("w:ascii", XFont.toWinName(block.fontName));
        }
        // The east-Asian font always comes from XFont.toWinName, even when the ASCII font is
        // replaced just above.
        rFontEl.addAttribute("w:eastAsia", XFont.toWinName(block.fontName));
        rFontEl.addAttribute("w:hint", "eastAsia");
        Element szEl=rPrEl.addElement("w:sz");
        // Size is fontSize times 1.5, rounded. Results of 9, 12, 27 or 51 are raised by one, e.g.
        // fontSize 18 gives 27, which becomes 28, while w:szCs keeps 27.
        int szVal=(int)Math.round(block.fontSize*1.5);
        //避开这几个字号值
        if(szVal==51 || szVal==27 || szVal==12 || szVal==9)
            szVal=szVal+1;
        szEl.addAttribute("w:val", String.valueOf(szVal));
        Element szCsEl=rPrEl.addElement("w:szCs");
        szCsEl.addAttribute("w:val", String.valueOf((int)Math.round(block.fontSize*1.5)));
        if (block.charSpacing!=0) {
            Element sEl=rPrEl.addElement("w:spacing");
            // Character spacing is scaled by 7.5 and truncated, e.g. charSpacing 3 gives 22.
            sEl.addAttribute("w:val", String.valueOf((int)(block.charSpacing*7.5)));
        }
        if(block.bold)
            rPrEl.addElement("w:b");
        if(block.italic)
            rPrEl.addElement("w:i");
        if(block.underline>0){
            Element underlineEl=rPrEl.addElement("w:u");
            // underline 3 selects "thick"; any value above 8 falls back to "double".
            underlineEl.addAttribute("w:val", underlineStyles[block.underline>8 ? 1 : block.underline-1]);
            if(block.underlineColor!=null)
                underlineEl.addAttribute("w:color",ColorUtil.toHex(block.underlineColor).substring(1));
        }
        if(block.shadow)
            rPrEl.addElement("w:shadow");
        if(block.strike)
            rPrEl.addElement("w:strike");
        if(block.emphasis){
            rPrEl.addElement("w:em").addAttribute("w:val", "dot");
        }
        if(block.background!=null){
            Element bEl = rPrEl.addElement("w:shd");
            bEl.addAttribute("w:fill", ColorUtil.toHex(block.background).substring(1));
        }
        if (block.color!=null) {
            Element cEl = rPrEl.addElement("w:color");
            cEl.addAttribute("w:val", ColorUtil.toHex(block.color).substring(1));
        }

        writeTextElement(runEl, text);
    }

    /**
     * Accepts either a w:r, reusing its w:t or adding one, or a w:t itself; any other element is
     * left unchanged.
     */
    public void writeTextElement(Element runEl, String text) {
        Element textEl=null;
        if(runEl.getName().equals("r")){
            textEl=runEl.element("t");
            if(textEl==null){
                textEl = runEl.addElement("w:t");
            }
        }else if(runEl.getName().equals("t")){
            textEl=runEl;
        }

        if (textEl!=null) {
            if(text.length()>0){
                textEl.setText(text);
                //需要保留空白时设置xml:space
                if(TextUtils.hasSurroundingWhitespace(text)){
                    Attribute attr=textEl.attribute("space");
                    if(attr==null)
                        attr=textEl.attribute("xml:space");
                    if(attr==null)
                        textEl.addAttribute("xml:space","preserve");
                    else
                        attr.setText("preserve");
                }
            }else{
                // An empty string still sets the text, so the w:t is written with empty content.
                textEl.setText("");
            }
        }
    }

    /**
     * Returns the list field itself, which the caller uses to write each ImagePart under media/
     * with its file name.
     */
    public List getImageParts(){
        return imageParts;
    }

    /**
     * Must be called before any add*Rel method, because each of them dereferences this document's
     * root element.
     */
    public void setDocument(Document doc){
        document=doc;
    }

    public Document getDocument(){
        return document;
    }

    /**
     * Returns the current value and then increments it, so the first id issued is "10000".
     */
    public String nextDocPrId(){
        return String.valueOf(docPrIdCounter++);
    }
    public String addChunkRel(PartChunk chunk){
        String relId=nextRelId();
        // The map key is the relationship id plus the chunk name, the same string written after
        // "../part/" in the Target.
        chunkParts.put(relId+chunk.getName(),chunk);

        Element parent = document.getRootElement();
        Element e = parent.addElement("Relationship");
        e.addAttribute("Id", relId);
        e.addAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/aFChunk");
        e.addAttribute("Target", "../part/"+relId+chunk.getName());
        return relId;
    }
    /**
     * Returns the map field itself, keyed as described for addChunkRel.
     */
    public Map getChunkParts(){
        return chunkParts;
    }
    /**
     * Returns the map field itself, keyed by relationship id.
     */
    public Map getEmbeddedPackages(){
        return embeddedPackages;
    }
}
