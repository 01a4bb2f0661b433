/*
 * Lays out each page on a grid built from the edges of everything on it, then passes the grid and
 * its cells to overridable output hooks, which do nothing here. For each page, export flattens the
 * page's lines and walks its children through collectElement and collectGroupClipped. These fill
 * three page-local collections: x edges, y edges, and a list of element/rectangle pairs. The
 * sorted edges define the column widths and row heights. Each rectangle's edges are then turned
 * into grid indices, and the cell is written plainly or as a merged region. Hooks run in this
 * order: startPage, startGrid, defineColumn, defineRow, cell writes, endPage, and endDocument once
 * at the end.
 */
package com.report.doc;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * 自由排列方式的版面渲染用处理。
 * 把页面内容的坐标收集成栅格的行和列后逐格输出。
 */
public class GridLayoutExporter extends DocExporter {

   public GridLayoutExporter(DocumentContext context){
      super(context, false);
   }

   public void export()throws Exception{
      HashSet xSet = new HashSet();
      HashSet ySet = new HashSet();
      ArrayList xs = new ArrayList();
      ArrayList ys = new ArrayList();
      // Holds pairs: an element at each even index and its Rectangle at the next odd index. Each
      // Rectangle stores left and top in x and y, and the right and bottom edges in width and
      // height.
      ArrayList items = new ArrayList();
      for(int pageIndex=0; pageIndex<context.pageCount; pageIndex++){
         // Set before startPage so hooks see the 1-based number of the page being written.
         context.pageNumber = (pageIndex+1);
         startPage(pageIndex);

         // The sets and lists are reused across pages, so each page starts by emptying them.
         xSet.clear();
         ySet.clear();
         xs.clear();
         ys.clear();
         items.clear();
         DocElement page = (DocElement)pages.get(pageIndex);

         //扁平化行。
         ArrayList lines = page.getLines();
         int lx=0;
         for(int row=0; row<lines.size(); row++){
            LineLayout line = (LineLayout)lines.get(row);
            // The x cursor restarts at each line's indent, converted by dividing by context.scale,
            // and then advances by each item's width.
            lx = (int)(line.indent / context.scale);
            ArrayList items0 = flattenBlocks(line.items); //扁平化后的行内容。
            for(int index=0; index<items0.size(); index++){
               Object item = items0.get(index);
               if(item instanceof Block){
                  Block block = (Block)item;
                  Rectangle2D d = block.getBounds();
                  // Each text Block is wrapped in a new element holding a paragraph with just that
                  // block, so isTextCell treats the wrapper as a text cell.
                  DocElement inline = new DocElement(context);
                  inline.x = lx;

                  inline.y = (int)(line.position / context.scale);
                  inline.width = (int)d.getWidth();
                  inline.height = (int)d.getHeight();
                  inline.parent = null;
                  inline.background = block.background;

                  DocParagraph para = new DocParagraph(context);
                  para.children.add(item);
                  inline.children.add(para);
                  // The compound assignment truncates the double width to int.
                  lx += d.getWidth();
                  collectRoot(items, xSet, ySet, inline);
               }else if(item instanceof DocElement){
                  DocElement inline = (DocElement)item;
                  // The inline element's own x and y are overwritten with its place in the line.
                  inline.x = lx;
                  inline.y = (int)(line.position / context.scale);
                  lx += inline.width;
                  collectRoot(items, xSet, ySet, inline);
               }
            }
         }

         //收集文档内容的坐标点。
         for( int i=0;i<page.children.size();i++)
         {
            // Top-level groups take the clipped path, while groups reached inside collectElement
            // are collected whole. This check must come before the DocElement branch.
            if(page.children.get(i) instanceof Group)
            {
                 DocElement cell = (DocElement)page.children.get(i);
                 // Passing minus the group's scaled top as startY makes the window in
                 // collectGroupClipped cover page coordinates 0 to the layout height.
                 int lw = this.context.getLayout().getHeight();
                 //表格只收集页面高度范围内的行。
                 collectGroupClipped(items, xSet, ySet, cell, 0, 0, -this.context.scaleUp(cell.y), lw);
            }else
            if(page.children.get(i) instanceof DocElement){
               collectElement(items, xSet, ySet, (DocElement)page.children.get(i), 0, 0);
            }
         }

         xs.addAll(xSet);
         ys.addAll(ySet);
         Collections.sort(xs);
         Collections.sort(ys);

         //通知栅格的行数和列数。
         // One less than the edges, counting the page edge 0 that is added below.
         startGrid(ys.size() - (ys.contains(new Integer(0)) ? 1 : 0), xs.size() - (xs.contains(new Integer(0)) ? 1 : 0));

         //输出列宽。
         int xPos=0;
         // Column 0 always starts at the page edge. For example, edges [30,80] become [0,30,80],
         // giving columns of width 30 and 50.
         if (xs.size() > 0 && !xs.get(0).equals(new Integer(0)))
         {
            xs.add(0,new Integer(0));
         }
         for(int col=0; col<xs.size(); col++)
         {
            // Each width is the gap between consecutive edges. For example, [0,50,120] defines
            // column 0 as 50 wide and column 1 as 70 wide.
            if(col > 0) defineColumn(col-1, ((Integer)xs.get(col)).intValue()-xPos);
            xPos = ((Integer)xs.get(col)).intValue();
         }

         //输出行高。
         int yPos=0;
         if (ys.size() > 0 && !ys.get(0).equals(new Integer(0)))
         {
            ys.add(0,new Integer(0));
         }
         for(int row=0; row<ys.size(); row++){
            if(row > 0) defineRow(row-1, ((Integer)ys.get(row)).intValue()-yPos);
            yPos = ((Integer)ys.get(row)).intValue();
         }

         Rectangle pos = new Rectangle();
         // Steps by two to read each element with its rectangle.
         for(int index=0; index<items.size(); index+=2){
            DocElement cell = (DocElement)items.get(index);
            //预处理位置。
            Rectangle rect = (Rectangle)items.get(index+1);
            // Every edge was added to xSet during collection, so the left and right edges are both
            // found. For example, with xs [0,50,120,200] and a rectangle from 50 to 200, pos.x is
            // 1 and pos.width is 3.
            for(int ix=0; ix<xs.size(); ix++){
               if(rect.x == ((Integer)xs.get(ix)).intValue())
                  pos.x = ix;
               if(rect.width == ((Integer)xs.get(ix)).intValue()){
                  pos.width = ix;
                  break;
               }
            }
            // The same lookup on ys leaves pos.y as the top row index and pos.height as the index
            // of the bottom edge.
            for(int iy=0; iy<ys.size(); iy++){
               if(rect.y == ((Integer)ys.get(iy)).intValue())
                  pos.y = iy;
               if(rect.height == ((Integer)ys.get(iy)).intValue()){
                  pos.height = iy;
                  break;
               }
            }

            //跨多行或多列、没有嵌套容器且只含文字的单元格才合并。
            boolean merge = ((pos.width-pos.x) > 1 || (pos.height - pos.y) > 1);
            for(int c=0; c<cell.children.size() && merge; c++)
            {
              if(cell.children.get(c) instanceof DocElement)
              {
                merge = false; //有容器，不合并。
                break;
              }
            }
            merge = (merge && isTextCell(cell));
            if(merge)
            {
               // In the example spanning edges 1 to 3, writeCell runs for columns 1 and 2, and
               // mergeCells receives last column 2.
               for( int row=pos.y; row<pos.height; row++)
               {
                   for(int col=pos.x; col<pos.width; col++)
                   {
                      //合并区域内的每一格都输出。
                      writeCell( cell, row, col);
                   }
               }
               mergeCells(pos.y, (short)pos.x,
                   pos.height-1, (short)(pos.width-1));
            }else
            {
               writeCell( cell, pos.y, pos.x);
            }
            // Text cells also get style output at their top-left grid position, whether merged or
            // not.
            if( isTextCell(cell) )
            {
              writeCellStyle(cell, pos.y, pos.x);
            }
            // Table cells are unwrapped so the type and decoration checks below see the wrapped
            // element.
            if(cell instanceof Cell2)
            {
              cell = ((Cell2)cell).unwrap();
            }
            //需要绘制的元素才输出内容。
            if(cell instanceof ImageElement
               || cell instanceof ChartElement
               || cell instanceof EllipseElement
               || cell instanceof FooterElement
               || cell instanceof ChartComponent
               || cell instanceof PolygonEle
               || cell instanceof PathShape
               || cell instanceof BarcodeData
               || cell.imagePath != null
                  && cell.imagePath.length() > 0
               || cell.background != null
                  && cell.fillStyle.length() > 0
                  && cell.fillStyle.equals("0")==false
               || cell.borderColor != null
               || cell.link != null
                  && cell.link.length() > 0
               || cell.borderWidth > 0)
            {
               // Reached for the listed drawing types, or for elements with an image path, a
               // background with a fill style that is non-empty and not "0", a border colour, a
               // non-empty link, or a positive border width.
               writeContent( cell, pos);
            }
         }
         endPage(pageIndex);
      }
      endDocument();
   }

  //扁平化行的Block内容，方便在栅格位置进行布局。
   private ArrayList flattenBlocks(ArrayList list)
   {
     // Lists of zero or one item are returned unchanged as the same list.
     if(list.size() > 1)
     {
        ArrayList merged = new ArrayList();
        //相邻且可以连接的文字块合并为一个。
        for(int i=0;i<list.size(); i++)
        {
          // A block starts a run. Later blocks that canJoin the run's first block have their text
          // appended to it and are dropped. This changes the first block's text in place.
          if(list.get(i) instanceof Block)
          {
            Block lastMatch = (Block)list.get(i);
            // UnmergeableBlock items are carried into the result as they are, without joining.
            if(lastMatch instanceof UnmergeableBlock){
               merged.add(lastMatch);
               continue;
            }
            merged.add(lastMatch);
            // On leaving the inner loop, i is set so the outer loop resumes at the first item that
            // was not joined. For example, in [A, B, E, C] with B joinable and E not a Block, the
            // result is [A+B, E, C].
            int startPos = i+1;
            for( int j=startPos;j<list.size();j++)
            {
              if(!(list.get(j) instanceof Block)){
                 i = j-1;
                break;
              }
              Block nextOne = (Block)list.get(j);
              if(nextOne instanceof UnmergeableBlock){
                 i = j-1;
                 break;
              }

              if( nextOne.canJoin(lastMatch))
              {
                //合并到前面一个，抛弃。
                lastMatch.text += nextOne.text;
                i = j;
              }
              else
              {
                i = j-1;
                break;
              }
            }
          }
          else
          {
            merged.add(list.get(i));
          }
        }
        return merged;
     }
     return list;
   }


   /**
     * 本页的栅格收集完成后调用。
     * @param rowCount   行的数量。
     * @param colCount   列的数量。
     */
   protected void startGrid(int rowCount, int colCount){
   }

   /**
     * 所有页面输出完成后调用。
     */
   protected void endDocument(){
   }

   /**
     * 完成本页的输出。
     */
   protected void endPage(int page){
   }

   /**
     * 行定义，row从0开始。
     */
   protected void defineRow(int row, int height){}

   /**
     * 列定义，col从0开始。
     */
   protected void defineColumn(int col, int width){}

   /**
     * 合并单元格，lastRow和lastCol是合并区域最后的行和列。
     */
   protected void mergeCells(int row, int col, int lastRow, int lastCol)
   {

   }

   /**
     * 开始输出一页。
     */
   protected void startPage(int page){
   }

   /**
     * 输出需要绘制的元素内容，loc是它在栅格中的行列位置。
     */
   protected void writeContent(DocElement element, Rectangle loc)throws Exception{
   }

   /**
     * 只含文字的单元格的附加输出。
     */
   protected void writeCellStyle(DocElement element, int row, int col)
   {

   }

   /**
     * 输出一个栅格单元格。
     */
   protected void writeCell(DocElement element, int row, int col)
   {

   }

   /**
    * Starts a collection for a top-level item with zero offsets.
    */
   private void collectRoot(ArrayList list,
                            HashSet xSet, HashSet ySet, DocElement cell){
      collectElement(list, xSet, ySet, cell, 0, 0);
   }


   /**
    * Uses xs as row heights and ys as column widths. It returns the cell's top-left and size in
    * unscaled table units, and any span past the table's last row or column is cut off. For
    * example, with rows [20,30,40], columns [50,60] and the cell at row 1, column 1 with rowSpan
    * 2, the result is x 50, y 20, width 60, height 70.
    */
   private Rectangle cellRect(int[] xs, int[] ys, Cell2[][] cells, int ix, int iy){
      Rectangle rect = new Rectangle();
      int x=0;
      int y=0;
      int cx=0;
      int cy=0;
      for( int i=0;i<ix;i++)
      {
         y += xs[i];
      }

      for( int i=0;i<iy;i++)
      {
         x += ys[i];
      }

      for( int i=0;i<cells[ix][iy].rowSpan;i++)
      {
         if (ix+i < xs.length)
            cy += xs[ix+i];
      }
      for( int i=0;i<cells[ix][iy].colSpan;i++)
      {
         if(iy+i < ys.length)
            cx += ys[iy+i];
      }

      rect.setFrame(x, y, cx, cy);
      return rect;
   }

   /**
    * Collects a group's table cells like collectElement does, but only for rows lying wholly
    * within startY to startY+lw in group-relative scaled units. The cells are added without
    * unwrapping.
    */
   private void collectGroupClipped(ArrayList list,
                            HashSet xSet, HashSet ySet, DocElement cell, int offsetX, int offsetY, int startY, int lw){
      Group group = (Group)cell;
      int ofx = offsetX + context.scaleUp(group.x);
      int ofy = offsetY + context.scaleUp(group.y);

      // An empty or non-numeric entry makes parseInt throw, which stops the export.
      String[] str = group.rowHeights.split(",");
      String[] sth = group.colWidths.split(",");
      int[] xs = new int[str.length];
      int[] ys = new int[sth.length];
      for(int ix=0; ix<xs.length; ix++){
         xs[ix] = Integer.parseInt(str[ix]);
      }
      for(int iy=0; iy<ys.length; iy++){
         ys[iy] = Integer.parseInt(sth[iy]);
      }

      Cell2[][] cells = new Cell2[xs.length][ys.length];
      for(int index=0; index<group.children.size(); index++){
         Cell2 c = (Cell2)group.children.get(index);
         // Cells outside the declared rows and columns are dropped. Two cells at one position
         // leave only the later one.
         if(c.row < xs.length
            && c.col < ys.length)
         {
            cells[c.row][c.col] = c;
         }
      }

      int yPos = 0;
      for(int ix=0; ix<xs.length; ix++){
        // A row that crosses either bound of the window is skipped along with all its cells. yPos
        // still advances by the row's scaled height.
        if(yPos >= startY && yPos + context.scaleUp(xs[ix]) <= (startY + lw))
        {
         for(int iy=0; iy<ys.length; iy++){
            if(cells[ix][iy] == null)
               continue;

            Rectangle rect = cellRect(xs, ys, cells, ix, iy);

            // Converts the unscaled cell to scaled page coordinates in edge form, so width and
            // height become the right and bottom edges.
            rect = new Rectangle(context.scaleUp(rect.x)+ofx,
                                 context.scaleUp(rect.y)+ofy,
                                 context.scaleUp(rect.x+rect.width)+ofx,
                                 context.scaleUp(rect.y+rect.height)+ofy);

            xSet.add(new Integer(rect.x));
            xSet.add(new Integer(rect.width));
            ySet.add(new Integer(rect.y));
            ySet.add(new Integer(rect.height));

            list.add(cells[ix][iy]);
            list.add(rect);
         }
        }
        yPos += context.scaleUp(xs[ix]);
      }
   }

   /**
    * Recursively records edges and pairs. Groups contribute their table cells, unwrapped. Other
    * elements need a positive width and height, otherwise they and their children are skipped.
    * Items inside an element are placed relative to the element's scaled top-left.
    */
   private void collectElement(ArrayList list,
                               HashSet xSet, HashSet ySet, DocElement cell, int offsetX, int offsetY){
      if(cell instanceof Group){
         Group group = (Group)cell;
         // The group position is scaled up here before the offsets are added, as in collectGroupClipped.
         int ofx = offsetX + context.scaleUp(group.x);
         int ofy = offsetY + context.scaleUp(group.y);

         String[] str = group.rowHeights.split(",");
         String[] sth = group.colWidths.split(",");
         int[] xs = new int[str.length];
         int[] ys = new int[sth.length];
         for(int ix=0; ix<xs.length; ix++){
            xs[ix] = Integer.parseInt(str[ix]);
         }
         for(int iy=0; iy<ys.length; iy++){
            ys[iy] = Integer.parseInt(sth[iy]);
         }

         Cell2[][] cells = new Cell2[xs.length][ys.length];
         for(int index=0; index<group.children.size(); index++){
            Cell2 c = (Cell2)group.children.get(index);
            if(c.row < xs.length
               && c.col < ys.length)
            {
               cells[c.row][c.col] = c;
            }
         }

         for(int ix=0; ix<xs.length; ix++){
            for(int iy=0; iy<ys.length; iy++){
               if(cells[ix][iy] == null)
                  continue;

               Rectangle rect = cellRect(xs, ys, cells, ix, iy);

               rect = new Rectangle(context.scaleUp(rect.x)+ofx,
                                    context.scaleUp(rect.y)+ofy,
                                    context.scaleUp(rect.x+rect.width)+ofx,
                                    context.scaleUp(rect.y+rect.height)+ofy);

               xSet.add(new Integer(rect.x));
               xSet.add(new Integer(rect.width));
               ySet.add(new Integer(rect.y));
               ySet.add(new Integer(rect.height));

               list.add(cells[ix][iy].unwrap());
               list.add(rect);
            }
         }
      }else if(cell.width>0
               && cell.height>0){
         Rectangle rect = new Rectangle(context.scaleUp(cell.x)+offsetX,
                                        context.scaleUp(cell.y)+offsetY,
                                        context.scaleUp(cell.x+cell.width)+offsetX,
                                        context.scaleUp(cell.y+cell.height)+offsetY);

         xSet.add(new Integer(rect.x));
         xSet.add(new Integer(rect.width));
         ySet.add(new Integer(rect.y));
         ySet.add(new Integer(rect.height));
         int ox = rect.x;
         int oy = rect.y;
         list.add(cell);
         list.add(rect);
         // For elements that are not pure text, their line contents are laid out and collected as
         // separate grid items, like the page-level pass in export.
         if( isTextCell(cell) == false)
         {
           //不是纯文字的元素，逐行收集行内容。
           ArrayList lines = cell.getLines();
           int lx=0;
           for(int row=0; row<lines.size(); row++){
             LineLayout line = (LineLayout)lines.get(row);
             lx = (int)(line.indent / context.scale);
             ArrayList items0 = flattenBlocks(line.items); //扁平化后的行内容。
             for(int index=0; index<items0.size(); index++){
               Object item = items0.get(index);
               if(item instanceof Block){
                 Block block = (Block)item;
                 Rectangle2D d = block.getBounds();
                 DocElement inline = new DocElement(context);
                 inline.x = lx;
                 inline.y = (int)(line.position / context.scale);
                 inline.width = (int)d.getWidth();
                 inline.height = (int)d.getHeight();
                 inline.parent = null;
                 inline.background = block.background;

                 DocParagraph para = new DocParagraph(context);
                 para.children.add(item);
                 inline.children.add(para);
                 lx += d.getWidth();
                 collectElement(list, xSet, ySet, inline, ox,oy);
               }else if(item instanceof DocElement){
                 DocElement inline = (DocElement)item;
                 inline.x = lx;
                 inline.y = (int)(line.position / context.scale);
                 lx += inline.width;
                 collectElement(list, xSet, ySet, inline, ox,oy);
               }
             }
           }
         }

         //收集文档内容的坐标点。
         for( int i=0;i<cell.children.size();i++)
         {
            if(cell.children.get(i) instanceof DocElement){
               collectElement(list, xSet, ySet, (DocElement)cell.children.get(i), ox,oy);
            }
         }
      }
   }


   /**
     * 是否是只含文字的单元格：
     * 至少有一个子元素，所有的子元素必须都是段落，
     * 段落里必须都是文字块。
     */
   protected boolean isTextCell(DocElement ele){
      // Unwraps table cells first, so the test applies to the inner element.
      if(ele instanceof Cell2){
         ele = ((Cell2)ele).unwrap();
      }
      for(int i=0; i<ele.children.size(); i++){
         if(ele.children.get(i) instanceof DocParagraph == false){
            return false;
         }
         DocParagraph para = (DocParagraph)ele.children.get(i);
         for(int j=0; j<para.children.size(); j++){
            if(para.children.get(j) instanceof Block == false){
               return false;
            }
         }
      }
      // An element without children is not a text cell.
      return (ele.children.size()==0) ? false : true;
   }
}
