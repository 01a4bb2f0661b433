/*
 * Writes the paginated document as a slide show with Apache POI's HSLF model, one slide per page.
 * For each page, export draws the background layer, the laid-out lines, the floating elements and
 * then the foreground layer. It hands every element to renderShape, which draws it as a PNG
 * picture, a text box or both, and recurses into children. Tables go through renderTable, which
 * sizes each cell with cellBounds and renders it like any element. Positions stay in element units
 * plus an origin offset until context.scaleUp converts them for anchors.
 */
package com.report.doc;

import com.hg.doc.XFont;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * 导出为PPT
 */
public class PptExporter extends DocExporter {
	
	public PptExporter(DocumentContext documentCtx) {
		super(documentCtx);
	}
	
	public void export(OutputStream out) throws Exception {
		SlideShow ppt = new SlideShow();
		// The layers are moved to the origin because they span the whole page and are drawn with a
		// zero offset.
		ppt.setPageSize(new Dimension(context.getLayout().getWidth(), context.getLayout().getHeight()));
		context.backLayer.x = 0;
		context.backLayer.y = 0;
		
		context.frontLayer.x = 0;
		context.frontLayer.y = 0;
			
		for (int pageno=0; pageno<context.pageCount; pageno++) {
			context.pageNumber = pageno + 1;
			
			Slide slide = ppt.createSlide();
			
			// 背景层
			renderShape(ppt, slide, context.backLayer, 0, 0);
			DocElement page = (DocElement)pages.get(pageno);
			// 内容区域
			ArrayList list = page.getLines();
			for (int index=0; index<list.size(); index++) {
				LineLayout layout = (LineLayout)list.get(index);
				// Line positions are stored scaled, so dividing by context.scale brings them back
				// to element units.
				int indent = (int)(layout.indent / context.scale);

				// Items sit side by side, so indent grows by each item's width; with scale 1.5 and
				// layout.indent 150 the first item starts at 100, and a 40-wide element moves the
				// next one to 140.
				for (int i=0; i<layout.items.size(); i++) {
					Object item = layout.items.get(i);
					if (item instanceof Block) {
						// 文本框
						Rectangle2D area = ((Block)item).getBounds();
						// A text block has no shape of its own, so it is wrapped in a throwaway
						// element holding one paragraph. The "$txt$" name later turns on word
						// wrap. The box is 20% wider than the text, while indent advances only by
						// the text width.
						DocElement fly = new DocElement(context);
						fly.x = indent;
						fly.y = (int)(layout.position / context.scale);
						fly.width = (int)(area.getWidth() * 1.2);
						fly.height = (int)area.getHeight();
						fly.borderColor = null;
						fly.name = "$txt$";
						fly.background = ((Block)item).background;
						
						DocParagraph para = new DocParagraph(context);
						para.children.add(item);
						
						fly.children.add(para);
						indent += area.getWidth();
						renderShape(ppt, slide, fly, context.getLayout().getLeft(), context.getLayout().getTop());
					} else if (item instanceof DocElement) {
						DocElement fly = (DocElement)item;
						fly.x = indent;
						fly.y = (int)(layout.position / context.scale);
						indent += fly.width;
						renderShape(ppt, slide, fly, context.getLayout().getLeft(), context.getLayout().getTop());
						
					}
				}
			}
			
			list = page.getFloatingElements();
			for (int i=0; i<list.size(); i++) {
				Object item = list.get(i);
				if (item instanceof DocElement) {
					renderShape(ppt, slide, (DocElement)item, context.getLayout().getLeft(), context.getLayout().getTop());
				}
			}
			
			
			// 前景层
			renderShape(ppt, slide, context.frontLayer, 0, 0);
		}
		
		ppt.write(out);
	}
	
	private void renderImage(SlideShow ppt, Object parent, DocElement fly, int x, int y) throws Exception {
		// The bitmap is one pixel larger than the scaled size each way, while the anchor uses the
		// exact scaled size.
		BufferedImage bimage = new BufferedImage(context.scaleUp(fly.width)+1, context.scaleUp(fly.height)+1, BufferedImage.TYPE_INT_ARGB);

		boolean success = true;
		if (fly instanceof ImageElement) {
			((ImageElement)fly).paintContent(bimage.createGraphics());
			// An image element with neither src nor data is painted but never added to the slide.
			if (((ImageElement)fly).src.length() == 0 && ((ImageElement)fly).imageData.length() == 0) {
				success = false;
			}
		} else if (fly instanceof FooterElement) {
			((FooterElement)fly).paintShape(bimage.createGraphics());
		} else if (fly.drawData != null && fly.drawData.length() > 0) {
			// Elements with draw data paint their content; any other element paints its shape.
			fly.paintContent(bimage.createGraphics());
		} else {
			fly.paintShape(bimage.createGraphics());
		}
		
		if (success) {
			// The PNG is registered with the slide show and the returned index builds the Picture;
			// a parent that is neither Slide nor SlideMaster receives nothing.
			Picture image = new Picture(addImage(ppt, bimage));
			image.setAnchor(new Rectangle(
					context.scaleUp(fly.x+x), context.scaleUp(fly.y+y), 
					(context.scaleUp(fly.width)), (context.scaleUp(fly.height))));
			
			if (parent instanceof Slide) {
				((Slide)parent).addShape(image);
			} else if (parent instanceof SlideMaster) {
				((SlideMaster)parent).addShape(image);
			}
		}
	}
	
	private int addImage(SlideShow ppt, BufferedImage bimage) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(bimage, "png", bos);
		return ppt.addPicture(bos.toByteArray(), Picture.PNG);
	}
	
	private void renderShape(SlideShow ppt, Object parent, DocElement fly, int x, int y) throws Exception {
		boolean asImage = false;
		if (!fly.visible) return;
		if (fly instanceof Group) {
			// 渲染表格
			renderTable(ppt, parent, (Group)fly, x, y);
			return;
		}
		// Any of these kinds makes the element a bitmap, as do non-empty draw data, a background
		// with a fillStyle that is not empty or "0", and external HTML.
		if (fly instanceof ImageElement || fly instanceof ChartElement
				|| fly instanceof FooterElement 
				|| fly instanceof ChartComponent 
				|| fly instanceof PolygonEle
				|| fly instanceof PathShape
				|| fly instanceof BarcodeData
				|| (fly.drawData != null && fly.drawData.length() > 0)
				|| (fly.background != null && fly.fillStyle.length() > 0 && !fly.fillStyle.equals("0"))
				|| (fly.externalHtml != null && fly.externalHtml.length() > 0)) {
			// 渲染图像
			renderImage(ppt, parent, fly, x, y);
			asImage = true;
		}
		
		// Without draw data a text box is added even after a bitmap, so text sits over the
		// picture; with draw data the bitmap is the whole result.
		if (fly.drawData == null || fly.drawData.length() == 0) {
			TextBox shape = new TextBox();
			
			// 形状类型：3为椭圆，2为圆角矩形
			if (fly instanceof EllipseElement) {
				shape.setShapeType(3);
			} else if (fly.radius > 0) {
				shape.setShapeType(2);
			}
			
			if (parent instanceof Slide) {
				((Slide)parent).addShape(shape);
			} else if (parent instanceof SlideMaster) {
				((SlideMaster)parent).addShape(shape);
			}
			
			// Fill and line come from the element only when no bitmap was drawn. A plain fill
			// needs fillStyle to be empty or "0", and the line color needs border to equal
			// "11110000" exactly.
			if (!asImage) {
				if (fly.background != null && (fly.fillStyle.length() == 0 || fly.fillStyle.equals("0"))) {
					shape.setFillColor(fly.background);
				}
				if (fly.borderColor != null && fly.border.equals("11110000")) {
					shape.setLineColor(fly.borderColor);
				}
				if (!fly.borderStyle.equals("0")) {
					shape.setLineDashing(4);
				}
				shape.setLineWidth(fly.borderWidth);
			}
			
			if (fly.name.equals("$txt$")) {
				shape.setWordWrap(2);
			}
			shape.setEscherProperty((short)191, 1);
			// Anchor, font and text are applied only when the element has children.
			if (fly.children.size() > 0) {
				// 文本框形状
				DocParagraph para = null;
				// 取段落属性
				if (fly.children.size() > 0 && fly.children.get(0) instanceof DocParagraph) {
					para = (DocParagraph)fly.children.get(0);
				}
				
				// The whole box takes its font from the first block of the first paragraph;
				// without one, a default Block supplies it.
				Block block = null;
				if (para != null && para.children.size() > 0 && para.children.get(0) instanceof Block) {
					block = (Block)para.children.get(0);
				} else {
					block = new Block(fly.context);
				}
				
				shape.setAnchor(new Rectangle(
						context.scaleUp(fly.x+x), context.scaleUp(fly.y+y), 
						(context.scaleUp(fly.width)), (context.scaleUp(fly.height))));
				RichTextRun run = shape.getTextRun().getRichTextRuns()[0];
				// Size is two points under the block's size before scaling, so a size-12 block
				// gives scaleUp(10).
				run.setFontSize(context.scaleUp(block.fontSize-2));
				String fontName = XFont.toWinName(block.fontName);
				if (fontName.length() <= 32) { // 字体名不超过32个字符时才设置
					run.setFontName(fontName);
				}
				run.setBold(block.bold);
				run.setItalic(block.italic);
				run.setUnderlined(block.underline > 0);
				run.setStrikethrough(block.strike);
				if (block.color != null) {
					run.setFontColor(block.color);
				}
				
				StringBuffer buffer = new StringBuffer();
				// Paragraph text is joined with CRLF. Nested elements become separate shapes
				// offset by this element's position, while horizontal rules keep only the outer
				// offset. A child that is not an Item ends the export with a ClassCastException.
				for (int i=0; i<fly.children.size(); i++) {
					Item item = (Item)fly.children.get(i);
					if ((item instanceof DocParagraph)) {
						if (buffer.length() > 0) {
							buffer.append("\r\n");
						}
						buffer.append(item.toString());
					} else if (item instanceof DocElement) {
						renderShape(ppt, parent, (DocElement)item, fly.x+x, fly.y+y);
					} else if (item instanceof HorizontalRule) {
						// 渲染横线
						renderLine(parent, (HorizontalRule)item, x, y);
					}
				}
				
				// Center maps to 1 and right to 2; any other align value keeps the run's default.
				if (para != null) {
					if (para.align.equals("center")) {
						run.setAlignment(1);
					} else if (para.align.equals("right")) {
						run.setAlignment(2);
					}
				}
				shape.setText(buffer.toString());
			}
		}
	}
	
	private void renderLine(Object parent, HorizontalRule rule, int x, int y) {
		Rectangle line = HorizontalRule.getBounds(rule);
		line.setLocation((int)(line.getX() + context.scaleUp(x)), (int)(line.getY() + context.scaleUp(y)));
		
		Line lineShape = new Line();
		lineShape.setAnchor(line);
		lineShape.setLineColor(rule.borderColor);
		if (!rule.borderStyle.equals("0")) {
			lineShape.setLineDashing(4);
		}
		lineShape.setLineWidth(rule.borderWidth);
		
		if (parent instanceof Slide) {
			((Slide)parent).addShape(lineShape);
		} else if (parent instanceof SlideMaster) {
			((SlideMaster)parent).addShape(lineShape);
		}
	}
	
	private void renderTable(SlideShow ppt, Object parent, Group table, int x, int y) throws Exception {
		int groupX = x + table.x;
		int groupY = y + table.y;
		// Each entry is parsed through NumberUtil.parseInt, with 24 passed as the default for
		// heights and 96 for widths.
		String[] heightsStr = table.rowHeights.split(",");
		String[] widthsStr = table.colWidths.split(",");
		// 输出表格
		int[] rowHeights = new int[heightsStr.length];
		int[] columnWidths = new int[widthsStr.length];
		for (int i=0; i<rowHeights.length; i++) {
			rowHeights[i] = com.hg.util.NumberUtil.parseInt((Object)heightsStr[i], 24);
		}
		
		for (int i=0; i<columnWidths.length; i++) {
			columnWidths[i] = com.hg.util.NumberUtil.parseInt((Object)widthsStr[i], 96);
		}

		Cell2[][] items = new Cell2[rowHeights.length][columnWidths.length];
		// Cells are indexed by row and col; ones outside the grid are dropped, and a later cell at
		// the same position replaces an earlier one.
		for (int i=0; i<table.children.size(); i++) {
			Cell2 root = (Cell2)table.children.get(i);
			if (root.row < rowHeights.length && root.col < columnWidths.length) {
				items[root.row][root.col] = root;
			}
		}
		
		// Every empty slot gets a blank Cell2, including slots covered by another cell's span, so
		// each grid position is rendered.
		for (int row=0; row<rowHeights.length; row++) {
			for (int col=0; col<columnWidths.length; col++) {
				if (items[row][col] == null) {
					items[row][col] = new Cell2(table.context);
				}
			}
		}
		
		for (int row=0; row<rowHeights.length; row++) {
			for (int col=0; col<columnWidths.length; col++) {
				Rectangle r = cellBounds(rowHeights, columnWidths, items, row, col);
				
				Cell2 cell = (items[row][col]);
				// The cell's position is overwritten with its bounds relative to the table, and
				// groupX/groupY add the table origin.
				cell.x = r.x;
				cell.y = r.y;
				cell.width = r.width;
				cell.height = r.height;
				renderShape(ppt, parent, items[row][col], groupX, groupY);
			}
		}
	}
	
	/**
	 * The origin is the sum of the rows above and columns to the left, and the size is the sum of
	 * the spanned rows and columns, cut off at the grid edge. With heights {24,30,20}, widths
	 * {96,80} and a cell at row 1, col 0 spanning 3 rows and 2 columns, y=24 and x=0. Height is
	 * 30+20=50 because the third spanned row is past the edge, and width is 176. A span of 0 gives
	 * zero size.
	 */
	private Rectangle cellBounds(int[] rowHeights, int[] columnWidths,
			Cell2[][] items, int row, int col) {
		int x = 0, y = 0;
		int width = 0, height = 0;
		for (int l=0; l<row; l++) {
			y += rowHeights[l];
		}
		for (int l=0; l<col; l++) {
			x += columnWidths[l];
		}
		
		for (int l=0; l<items[row][col].rowSpan; l++) {
			if (row + l < rowHeights.length)
				height += rowHeights[row+l];
		}
		
		for (int l=0; l<items[row][col].colSpan; l++) {
			if (col + l < columnWidths.length)
				width += columnWidths[col+l];
		}
		Rectangle r = new Rectangle();
		r.setFrame(x, y, width, height);
		return r;
	}
}
