/*
 * Converts an .xls workbook read from a stream into a dom4j Document through Apache POI's HSSF
 * API. firstSheetToXml uses the first sheet's first row as element names and emits one row element
 * for each later row. allSheetsToXml emits every row of every sheet, naming each cell element by
 * its column. Both take cell text from cellText, which turns numbers, strings, formulas, booleans
 * and error codes into strings and yields an empty string for a cell it cannot read.
 */
package com.hg.util;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExcelXmlUtil {
	public static Document firstSheetToXml(InputStream is) throws Exception {
        Document doc = DocumentHelper.createDocument();
        Element xdata = doc.addElement("xdata");
        HSSFWorkbook book = new HSSFWorkbook(new POIFSFileSystem(is));
        HSSFSheet sheet = book.getSheetAt(0);
        if (sheet != null) {
        	// getLastRowNum is the zero-based index of the last row, so the data loop uses <= to
        	// include it.
        	int maxrow = sheet.getLastRowNum();
        	int r = 0;
        	HSSFRow row = sheet.getRow(r);
        	// If the first row is absent, no rows are read and the document holds only the empty
        	// xdata root.
        	if (row != null) {
                // getLastCellNum is one past the last cell index, so it serves as the header
                // count.
                short maxcol = row.getLastCellNum();
                String[] names = new String[maxcol];
                for (int c = 0; c < maxcol; c++) {
                	HSSFCell cell = row.getCell(c);
                	if (cell != null) {
                		names[c] = XmlUtil.fixName(cellText(cell));
                	}
                	else {
                		// A missing header cell is named after its column letter instead.
                		names[c] = TextUtils.columnName(c);
                	}
                }
                for (r = 1; r <= maxrow; r++) {
                	row = sheet.getRow(r);
                	if (row != null) {
                    	Element trow = xdata.addElement("row");
                        maxcol = row.getLastCellNum();
                        // Cells to the right of the header's width are dropped, and absent cells
                        // produce no element, so a row element can hold fewer children than there
                        // are headers.
                        for (int c = 0; c < maxcol && c < names.length; c++) {
                        	HSSFCell cell = row.getCell(c);
                        	if (cell != null) {
                        		Element tcell = trow.addElement(names[c]);
                        		tcell.setText(cellText(cell));
                        	}
                        }
                	}
                }
        	}
        }
		return doc;
	}
	
	public static Document allSheetsToXml(InputStream is) throws Exception {
        Document doc = DocumentHelper.createDocument();
        Element xls = doc.addElement("xls");
        HSSFWorkbook book = new HSSFWorkbook(new POIFSFileSystem(is));
        HSSFSheet sheet;
        int sn = 0;
        // Sheets are read by index until getSheetAt throws or returns null, which ends the loop
        // after the last sheet.
        while (true) {
            try {
                sheet = book.getSheetAt(sn);
            }
            catch (Exception e) {
            	break;
            }
            if (sheet == null) {
            	break;
            }
            Element sheetEl = xls.addElement("sheet");
            sheetEl.addAttribute("name", book.getSheetName(sn));
            int maxrow = sheet.getLastRowNum();
            for (int r = 0; r <= maxrow; r++) {
            	HSSFRow row = sheet.getRow(r);
            	if (row != null) {
                	Element trow = sheetEl.addElement("row");
                    short maxcol = row.getLastCellNum();
                    for (int c = 0; c < maxcol; c++) {
                    	HSSFCell cell = row.getCell(c);
                    	if (cell != null) {
                    		// Row 0 is included and every cell is named by TextUtils.columnName of
                    		// its index, so header text appears here as ordinary data.
                    		Element tcell = trow.addElement(TextUtils.columnName(c));
                    		tcell.setText(cellText(cell));
                    	}
                    }
            	}
            }
            sn++;
        }
		return doc;
	}

    public static String cellText(HSSFCell cell) {
    	try {
    		int cType = cell.getCellType();
    		String s = "";
    		switch (cType) {
    		case HSSFCell.CELL_TYPE_NUMERIC:
    			s = String.valueOf(cell.getNumericCellValue());
    			// Whole numbers print as "3.0", and large or small ones print in E notation such
    			// as "1.2345E7". Both are reformatted with the default locale's number format and
    			// unlimited fraction digits, giving "3" or "12,345,000" under an English locale,
    			// grouping separators included.
    			if (s.endsWith(".0") || s.indexOf("E") > 0) {
    				NumberFormat nf = DecimalFormat.getNumberInstance();
    				nf.setMaximumFractionDigits(Integer.MAX_VALUE);
    				s = nf.format(cell.getNumericCellValue());
    			}
    			break;
    		case HSSFCell.CELL_TYPE_STRING:
    			s = cell.getRichStringCellValue().getString();
    			break;
    		case HSSFCell.CELL_TYPE_FORMULA:
    			// The formula text is returned, not its computed value.
    			s = String.valueOf(stripSemiVolatile(cell.getCellFormula()));
    			break;
    		case HSSFCell.CELL_TYPE_BOOLEAN:
    			s = String.valueOf(cell.getBooleanCellValue());
    			break;
    		case HSSFCell.CELL_TYPE_ERROR:
    			// The error is written as its numeric code.
    			s = String.valueOf(cell.getErrorCellValue());
    			break;
    		case HSSFCell.CELL_TYPE_BLANK:
    		default:
    		}
    		return s;
    	}
    	catch (Exception e) {
    		// Any exception while reading a cell yields an empty string, so one unreadable cell
    		// does not stop the conversion.
    		return "";
    	}
    }
    
    private static String stripSemiVolatile(String type) {
    	String x = "ATTR(semiVolatile)";
    	Object object = null;
    	StringBuffer sb = new StringBuffer();
    	// Only the first occurrence of the marker is removed; "ATTR(semiVolatile)NOW()" becomes
    	// "NOW()".
    	int n = type.indexOf(x);
    	if (n >= 0) {
    		sb.append(type.substring(0, n));
    		sb.append(type.substring(n+x.length()));
    	}
    	else {
    		sb.append(type);
    	}
    	return sb.toString();
    }
}
