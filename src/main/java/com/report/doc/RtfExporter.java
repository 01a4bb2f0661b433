/*
 * Converts a document model into RTF through iText. Primary layers are written as paragraphs, then
 * secondary layers as free elements, and the finished document is streamed to the caller's output.
 * Text blocks inside paragraphs become styled chunks, while nested elements recurse through
 * addElement. addElement maps groups to tables, framed elements to one-cell tables and images to
 * PNG pictures. A non-null cell argument is threaded through the recursion, so content lands
 * inside that table cell instead of the document body.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.util.HgException;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.document.RtfDocument;
import com.lowagie.text.rtf.graphic.RtfImage;
import com.lowagie.text.rtf.style.RtfFont;
import com.lowagie.text.rtf.table.RtfTable;
import com.lowagie.text.rtf.text.RtfParagraph;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * RTF exporter based on iText
 */
public class RtfExporter
{

  /**
   * Any failure is rethrown wrapped in HgException. The stream is flushed but not closed.
   */
  public static void export(DocumentContext context, OutputStream os) throws HgException {
    File file = null;
    try {
      RtfDocument doc = new RtfDocument();
      addParagraphs(doc, context.primaryLayers);
      addBlocks(doc, context.secondaryLayers);
      doc.writeDocument(os);
      os.flush();
    }
    catch (Exception e) {
      throw new HgException(e);
    }
    finally {
      if (file != null) {
        file.delete();
      }
    }
  }

  private static void addBlocks(RtfDocument doc, ArrayList blocks) throws Exception {
    addItems(doc, blocks, null);
  }

  /**
   * Items that are not DocElement instances are skipped without notice.
   */
  private static void addItems(RtfDocument doc, ArrayList items, Cell cell) throws Exception {
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      if (item instanceof DocElement) {
        addElement(doc, (DocElement)item, cell);
      }
    }
  }

  private static void addParagraphs(RtfDocument doc, ArrayList paragraphs) throws Exception {
    addParagraphs(doc, paragraphs, null);
  }

  private static void addParagraphs(RtfDocument doc, ArrayList paragraphs, Cell cell) throws Exception {
    for (int i = 0; i < paragraphs.size(); i++) {
      DocParagraph paragraph = (DocParagraph)paragraphs.get(i);
      Paragraph p = new Paragraph();
      // Alignments other than center and right keep iText's default.
      if (paragraph.align.equals("center")) { //$NON-NLS-1$
        p.setAlignment(Paragraph.ALIGN_CENTER);
      }
      else if (paragraph.align.equals("right")) { //$NON-NLS-1$
        p.setAlignment(Paragraph.ALIGN_RIGHT);
      }
      for (int j = 0; j < paragraph.children.size(); j++) {
        Object item = paragraph.children.get(j);
        if (item instanceof Block) {
          Block block = (Block)item;
          Chunk chunk = new Chunk(block.getText());
          int fontStyle = 0;
          if (block.bold) {
            fontStyle |= Font.BOLD;
          }
          if (block.italic) {
            fontStyle |= Font.ITALIC;
          }
          // Any positive underline value sets the underline style.
          if (block.underline > 0) {
            fontStyle |= Font.UNDERLINE;
          }
          if (block.outline) {
            fontStyle |= 0x20;
          }
          if (block.strike) {
            fontStyle |= Font.STRIKETHRU;
          }
          if (block.background != null) {
            chunk.setBackground(block.background);
          }
          chunk.setFont(new RtfFont(toFontName(block.fontName), block.fontSize - 4, fontStyle, block.color));
          p.add(chunk);
        }
        else if (item instanceof DocElement) {
          addElement(doc, (DocElement)item, cell);
        }
      }
      // Outside a cell, the paragraph gets its indent and becomes an RtfParagraph, marked as
      // header when headingLevel is positive. Inside a cell, neither the indent nor the heading
      // flag is applied.
      if (cell == null) {
        p.setIndentationLeft(paragraph.indent);
        RtfParagraph para = new RtfParagraph(doc, p);
        para.setInHeader(paragraph.headingLevel > 0);
        doc.add(para);
      }
      else {
        cell.add(p);
      }
    }
  }

  /**
   * Returns a name whose first character is below 256 unchanged. Otherwise it puts one space
   * between characters, so three characters come back as five. An empty name also falls through
   * and comes back empty.
   */
  private static String toFontName(String fontName) {
    String result = XFont.toWinName(fontName);
    if (result.length() > 0 && result.charAt(0) < 256) {
      return result;
    }

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < result.length(); i++) {
      if (i > 0) {
        buf.append(" ");
      }
      buf.append(result. charAt(i));
    }
    return buf.toString();
  }

  private static void addElement(RtfDocument doc, DocElement element, Cell cell) throws Exception {
    if (element instanceof Group) {
      Group group = (Group)element;
      // Row heights and column widths come from comma lists. A size that fails to parse is given
      // the default 20 for rows or 60 for columns.
      String[] sRowSizes = group.rowHeights.split(","); //$NON-NLS-1$
      String[] sColSizes = group.colWidths.split(","); //$NON-NLS-1$
      int[] rowSizes = new int[sRowSizes.length];
      int[] colSizes = new int[sColSizes.length];

      // The grid size is the length of each list, so a list like 30,30,30 yields three rows
      // whatever the values are.
      Table table = new Table(colSizes.length, rowSizes.length);
      for (int i = 0; i < rowSizes.length; i++) {
        rowSizes[i] = com.hg.util.NumberUtil.parseInt((Object)sRowSizes[i], 20);
      }
      for (int i = 0; i < colSizes.length; i++) {
        colSizes[i] = com.hg.util.NumberUtil.parseInt((Object)sColSizes[i], 60);
      }
      Cell2[][] cells = new Cell2[rowSizes.length][colSizes.length];

      for (int i = 0; i < group.children.size(); i++) {
        Cell2 cell2 = (Cell2)group.children.get(i);
        // Cells positioned outside the grid are dropped, and a later cell at the same position
        // replaces an earlier one.
        if (cell2.row < rowSizes.length && cell2.col < colSizes.length) {
          cells[cell2.row][cell2.col] = cell2;
        }
      }

      for (int i = 0; i < rowSizes.length; i++) {
        for (int j = 0; j < colSizes.length; j++) {
          if (cells[i][j] == null) {
            continue;
          }
          Cell2 cell2 = cells[i][j];
          Cell cell3 = new Cell();
          applyStyle(cell3, cell2);
          cell3.setWidth(colSizes[j]);
          cell3.setRowspan(cell2.rowSpan);
          cell3.setColspan(cell2.colSpan);
          // skip the columns covered by this cell's span
          j += cell2.colSpan - 1;
          addParagraphs(doc, cell2.getBlocks(), cell3);
          addItems(doc, cell2.children, cell3);
          table.addCell(cell3);
        }
      }

      // A nested group becomes a table inside the enclosing cell. At top level it is wrapped as an
      // RtfTable.
      if (cell != null) {
        cell.add(table);
      }
      else {
        doc.add(new RtfTable(doc, table));
      }
    }
    else if (DocElement.isFramed(element)) {
      // A framed element is boxed in a one-by-one table so its background and border can be drawn.
      // A loaded image is placed before the element's text.
      Table table = new Table(1, 1);
      Cell cell2 = new Cell();
      cell2.setWidth(element.width);

      if (element instanceof ImageElement) {
        if (((ImageElement)element).getImage() != null) {
          cell2.add(toImage(((ImageElement)element).getImage()));
        }
      }

      applyStyle(cell2, element);
      addParagraphs(doc, element.getBlocks(), cell2);
      addItems(doc, element.children, cell2);
      table.addCell(cell2);

      if (cell != null) {
        cell.add(table);
      }
      else {
        doc.add(new RtfTable(doc, table));
      }
    }
    else {
      if (element instanceof ImageElement) {
        // An image that does not load adds nothing, but the element's paragraphs and children
        // are still exported.
        BufferedImage bi = ((ImageElement)element).getImage();
        if (bi != null) {
          Image image = toImage(bi);
          if (cell != null) {
            cell.add(image);
          }
          else {
            doc.add(new RtfImage(doc, image));
          }
        }
      }
      addParagraphs(doc, element.getBlocks(), cell);
      addItems(doc, element.children, cell);
    }
  }

  /**
   * Re-encodes the image as PNG bytes, from which iText builds its Image.
   */
  private static Image toImage(BufferedImage bi) throws IOException, BadElementException 
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ImageIO.write(bi, "png", bout); //$NON-NLS-1$
    bout.flush();
    bout.close();
    return Image.getInstance(bout.toByteArray());
  }

  private static void applyStyle(Cell cell2, DocElement element) {
    if (element.background != null) {
      cell2.setBackgroundColor(element.background);
    }
    if (element.borderColor != null) {
      // A null, empty or 1,1,1,1 border colours all four sides. Otherwise the left, top, right and
      // bottom flags must each be 1 to get borderColor, and a side that isn't 1 is white. Example:
      // 1,0,1 gives coloured left and right sides and white top and bottom, with the missing
      // fourth entry counting as off.
      if (element.border == null || element.border.length() == 0 || element.border.equals("1,1,1,1")) { //$NON-NLS-1$
        cell2.setBorderColor(element.borderColor);
      }
      else {
        String[] sides = element.border.split(","); //$NON-NLS-1$
        cell2.setBorderColorLeft(sides[0].equals("1") ? element.borderColor : Color.WHITE); //$NON-NLS-1$
        cell2.setBorderColorTop(sides.length > 1 && sides[1].equals("1") ? element.borderColor : Color.WHITE); //$NON-NLS-1$
        cell2.setBorderColorRight(sides.length > 2 && sides[2].equals("1") ? element.borderColor : Color.WHITE); //$NON-NLS-1$
        cell2.setBorderColorBottom(sides.length > 3 && sides[3].equals("1") ? element.borderColor : Color.WHITE); //$NON-NLS-1$
      }
    }
    cell2.setBorderWidth((float)element.borderWidth);
    // Vertical alignments other than center and bottom keep iText's default.
    if (element.verticalAlign.equals("center")) { //$NON-NLS-1$
      cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
    }
    else if (element.verticalAlign.equals("bottom")) { //$NON-NLS-1$
      cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
    }
  }

  
}
