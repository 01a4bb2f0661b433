/*
 * Converts an HSSF Excel workbook into the document model. importStream turns each visible sheet
 * into a Group through convertSheet and puts each non-empty group in its own paragraph.
 * convertSheet finds the used column range with lastTextColumn, derives column widths, and builds
 * one styled Cell2 per existing cell through applyCellStyle. It then derives row heights up to the
 * last converted row and applies merged-region spans. cellText gives the shown text both for
 * measuring the used range and for cell content.
 */
package com.report.doc;

import java.awt.Color;
import java.io.InputStream;
import java.math.BigDecimal;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.hg.util.DataUri;
import com.hg.util.DateUtil;

public class ExcelImporter {

	/**
	 * Gives each cell one paragraph with one text block, then maps the POI style onto them; left
	 * and general alignment both become "justify", and any vertical alignment other than center or
	 * bottom becomes "top".
	 */
	private void applyCellStyle(HSSFWorkbook workbook, Cell2 cell2, HSSFCell cell) {

		String text = cellText(cell);
		HSSFCellStyle cs = cell.getCellStyle();
		
		DocParagraph p = new DocParagraph(cell2.context);
		cell2.children.add(p);
		
		Block b = new Block(cell2.context);
		p.children.add(b);
		
		b.setText(text);

		if (cs.getAlignment() == HSSFCellStyle.ALIGN_CENTER) {
			p.align = "center";
		} else if (cs.getAlignment() == HSSFCellStyle.ALIGN_RIGHT) {
			p.align = "right";
		} else {
			p.align = "justify";
		}
		
		if (cs.getVerticalAlignment()==HSSFCellStyle.VERTICAL_CENTER) {
			cell2.verticalAlign = "center";
		} else if (cs.getVerticalAlignment()==HSSFCellStyle.VERTICAL_BOTTOM) {
			cell2.verticalAlign = "bottom";
		} else {
			cell2.verticalAlign = "top";
		}
 
		HSSFFont font = workbook.getFontAt(cs.getFontIndex());
		if (font.getBoldweight()==HSSFFont.BOLDWEIGHT_BOLD) {
			b.bold = true;
		}
		if (font.getItalic()) {
			b.italic = true;
		}
		if (font.getFontName()!=null) {
			b.fontName = font.getFontName();
		}
		// Point size is scaled by 1.2 and truncated, so 10 pt becomes 12 and 11 pt becomes 13.
		b.fontSize = (int)(font.getFontHeightInPoints()*1.2);
		b.underline = font.getUnderline()==HSSFFont.U_NONE ? 0 : 1;
		b.color = paletteColor(workbook, font.getColor(), Color.BLACK);
		
		// Only the bottom border's colour and style are read, and they decide the border of the
		// whole cell.
		cell2.borderColor = paletteColor(workbook, cs.getBottomBorderColor(), Color.BLACK);
		cell2.background = paletteColor(workbook, cs.getFillForegroundColor(), Color.WHITE);
		
		if (cs.getBorderBottom()!=HSSFCellStyle.BORDER_NONE) {
			cell2.border = "1111";
		} else {
			cell2.border = "0";
			cell2.borderWidth = 0.5;
		}		
		
	}

	/**
	 * Formula cells are shown through their cached result type. Date values lose the
	 * nine-character " 00:00:00" suffix when the time is exactly midnight. Error cells show their
	 * stored code as a number.
	 */
	private String cellText(HSSFCell cell) {
		String value;
		
		int cellType = cell.getCellType(); 
		// a formula shows the result Excel saved with it
		if (cellType == HSSFCell.CELL_TYPE_FORMULA) {
			cellType = cell.getCachedFormulaResultType();
		}
		value = "";
		switch (cellType) {
		case HSSFCell.CELL_TYPE_NUMERIC:
			if (isDateCell(cell)) {
				value = DateUtil.formatDateTime(HSSFDateUtil.getJavaDate(cell.getNumericCellValue()));
				if (value.endsWith(" 00:00:00")) {
					value = value.substring(0, value.length()-9);
				}
			} else {
				value = String.valueOf(cell.getNumericCellValue());
				// remove trailing ".0"
				if (value.endsWith(".0")) {
					value = value.substring(0, value.length()-2);
				} else {
					// remove "E" notation; convert into standard, e.g. 1.5E-5 gives 0.000015
					if (value.indexOf("E")>0) {
						value = new BigDecimal(value).toPlainString();
					}
				}
			}
			break;
		case HSSFCell.CELL_TYPE_STRING:
			value = cell.getRichStringCellValue().getString();
			break;
		case HSSFCell.CELL_TYPE_FORMULA:
			break;
		case HSSFCell.CELL_TYPE_BOOLEAN:
		    value = String.valueOf(cell.getBooleanCellValue());
			break;
		case HSSFCell.CELL_TYPE_BLANK:
			break;
		case HSSFCell.CELL_TYPE_ERROR:
			value = String.valueOf(cell.getErrorCellValue());
			break;
		default:
		}
		
		if (value==null) {
			value = "";
		}
		
		return value;
	}

	/**
	 * A cell counts as a date when its format index is 28 or 31 or POI's date-format check says
	 * so; an exception during the check makes it a non-date.
	 */
	private boolean isDateCell(HSSFCell cell) {
		
		try {
			return cell.getCellStyle().getDataFormat()==28 || cell.getCellStyle().getDataFormat()==31 || HSSFDateUtil.isCellDateFormatted(cell);
		} catch (Exception ex) {
			return false;
		}
		
	}

	/**
	 * Indexes with no palette entry, or set to the automatic colour, fall back to defaultColor.
	 */
	private Color paletteColor(HSSFWorkbook workbook, short index, Color defaultColor) {
		
		HSSFPalette palette = workbook.getCustomPalette();
		HSSFColor color = palette.getColor((short)index);
		if (color!=null && !color.equals(HSSFColor.AUTOMATIC.getInstance())) {
			short [] rgb = palette.getColor((short)index).getTriplet();
			return new Color(rgb[0],rgb[1],rgb[2]);
		}
		
		return defaultColor;
		
	}

	/**
	 * A sheet whose group has zero width is left out; this happens when no row has non-blank text,
	 * because lastCol stays 0. Workbook summary metadata is copied last.
	 */
	public DocumentContext importStream(InputStream binaryStream) throws Exception {

		DocumentContext context = new DocumentContext();

		context.attributes.put("view", "table");
		context.bodyLayer.sizeMode = "autosize";
		
		HSSFWorkbook workbook = new HSSFWorkbook(new POIFSFileSystem(binaryStream));
		for (int i=0; i<workbook.getNumberOfSheets(); i++) {

			if (!workbook.isSheetHidden(i)) {

				Group group = convertSheet(context, workbook, workbook.getSheetAt(i));
				
				if (group.width>0 && group.height>0) {
					group.name = workbook.getSheetName(i);
					
					DocParagraph p = new DocParagraph(context);
					p.children.add(group);
					context.primaryLayers.add(p);
				}
				
			}
			
		}
		
		DocumentInfoUtil.copyMetadata(context, workbook.getSummaryInformation());
		
		return context;
		
	}

	public Group convertSheet(DocumentContext context, HSSFWorkbook workbook, HSSFSheet sheet) {

		Group group = new Group(context);

		// lastCol is one past the rightmost column holding non-blank text in any row, so it is
		// used as an exclusive bound and cells further right are not converted.
		int lastRow = sheet.getLastRowNum();
		int lastCol = 0;
		for (int i=0; i<=lastRow; i++) {
			HSSFRow row = sheet.getRow(i);
			if (row!=null) {
				lastCol = Math.max(lastCol, lastTextColumn(row));
			}
		}
		
		// determine column widths
		
		group.width = 0;
		StringBuffer colWidths = new StringBuffer();
		for (int i=0; i<lastCol; i++) {
			if (i>0) {
				colWidths.append(",");
			}
			
			int width = 60;
			// Integer division by 36: a width of 2304 gives 64, and anything under 36 gives 0 and
			// falls back to 60.
			if ((sheet.getColumnWidth((short)i)/36)>0) {
				width = (sheet.getColumnWidth((short)i)/36);
			}
			
			group.width += width;
			colWidths.append(width);
		}
		group.colWidths = colWidths.toString();

		// convert cells
		
		int lastCellRow = 0;
		// Every non-null cell inside the used columns is converted, blank ones included;
		// lastCellRow records the last row that produced a cell.
		for (int i=0; i<=lastRow; i++) {
			HSSFRow row = sheet.getRow(i);
			if (row!=null) {
				
				for (int j=0; j<lastCol; j++) {
					HSSFCell cell = row.getCell((short) j);
					
					if (cell!=null) {

						Cell2 cell2 = new Cell2(context);
						cell2.row = i;
						cell2.col = j;
						cell2.rowSpan = 1;
						cell2.colSpan = 1;
						
						applyCellStyle(workbook, cell2, cell);

						group.children.add(cell2);
						
						lastCellRow = i;
						
					}
					
				}
				
			}
			
		}
		
		
		// determine row heights
		
		group.height = 0;
		StringBuffer rowHeights = new StringBuffer();
		// A missing row gets 20, a raw height of 255 gets 24, and any other height is divided by
		// 16, so 300 gives 18.
		for (int i=0; i<=lastCellRow; i++) {
			HSSFRow row = sheet.getRow(i);
			if (i>0) {
				rowHeights.append(",");
			}
			
			int height = 20;
			if (row!=null) {
				if (row.getHeight()==255) {
					height = 24;
				} else {
					height = row.getHeight()/16;
				}
			}
			
			rowHeights.append(height);
			group.height += height;
		}
		group.rowHeights = rowHeights.toString();
		

		// apply cell merging
		
		for (int i=0; i<sheet.getNumMergedRegions(); i++) {
			// Spans go to the converted cell at the region's top-left corner; rows 2 to 4 and
			// columns 1 to 2 give rowSpan 3 and colSpan 2. If no cell was converted there, the
			// region has no effect.
			Region region = sheet.getMergedRegionAt(i);
			
			for (int j=0; j<group.children.size(); j++) {
				Cell2 cell2 = (Cell2) group.children.get(j);
				
				if (cell2.row==region.getRowFrom() && cell2.col==region.getColumnFrom()) {
					
					cell2.rowSpan = region.getRowTo() - region.getRowFrom() + 1;
					cell2.colSpan = region.getColumnTo() - region.getColumnFrom() + 1;
					break;
				}
				
			}
			
			
		}
		
		return group;
		
	}

	/**
	 * Returns the 1-based position of the rightmost cell whose trimmed text is non-empty, or 0 if
	 * there is none; a last text cell at index 4 gives 5.
	 */
	private int lastTextColumn(HSSFRow row) {
		
		for (int i=row.getLastCellNum(); i>0; i--) {
			if (row.getCell(i-1)!=null) {
				String value = cellText(row.getCell(i-1));
				if (value.trim().length()>0) {
					return i;
				}
			}
		}
		return 0;
		
	}
	
	/**
	 * Converts only the first sheet, hidden or not, without the sheet name or the emptiness check
	 * of importStream.
	 */
	public static Group importFile(DocumentContext context, String path) throws Exception {
		
		HSSFWorkbook workbook = new HSSFWorkbook(new POIFSFileSystem(new DataUri(path).openStream()));
		return new ExcelImporter().convertSheet(context, workbook, workbook.getSheetAt(0));
		
	}
	
}
