package com.report.doc;

import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Writes each page's grid as a sheet of an .xls workbook: the cells' text, the column widths and
 * row heights, and the merged ranges. Sizes are scaled as ExcelImporter reads them back: a width
 * times 36, a height times 16.
 */
public class ExcelTableWriter extends TableWriter
{
	private HSSFWorkbook workbook = new HSSFWorkbook();
	private HSSFSheet sheet;
	
	public ExcelTableWriter(DocumentContext document) throws Exception
	{
		super(document);
	}
	
	/** Writes every page, then the workbook to out. */
	public void export(OutputStream out) throws Exception
	{
		export();
		workbook.write(out);
	}
	
	protected void write(int page)
	{
		// The cells are already in the page's sheet; the workbook is written once all pages are done.
	}
	
	protected void setSize(int rows, int cols)
	{
		sheet = workbook.createSheet();
	}
	
	/** Rows are made as they are set, so the sheet holds only the rows the grid uses. */
	private HSSFRow row(int index)
	{
		HSSFRow row = sheet.getRow(index);
		return row != null ? row : sheet.createRow(index);
	}
	
	protected void setRowValue(int index, int value)
	{
		row(index).setHeight((short)(value * 16));
	}
	
	protected void setColValue(int index, int value)
	{
		sheet.setColumnWidth(index, value * 36);
	}

	protected void clearRange(int row1, int col1, int row2, int col2)
	{
		// The range bounds are inclusive. Only the top-left cell keeps a value; the others are removed.
		for(int t = row1; t < row2 + 1; t++)
		{
			for(int r = col1; r < col2 + 1; r++)
			{
				HSSFRow row = sheet.getRow(t);
				if(row != null && row.getCell(r) != null)
				{
					row.removeCell(row.getCell(r));
				}
			}
		}
		sheet.addMergedRegion(new CellRangeAddress(row1, row2, col1, col2));
	}
	
	protected void setCell(DocElement elem, int row, int col)
	{
		row(row).createCell(col).setCellValue(elem.toString());
	}
}
