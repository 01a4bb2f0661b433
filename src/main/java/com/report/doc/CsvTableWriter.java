package com.report.doc;

import com.hg.util.TextUtils;

import java.io.PrintWriter;

public class CsvTableWriter extends TableWriter
{
	private PrintWriter writer;
	private int[] rowValues;
	private int[] colValues;
	private Object[][] cells;
	
	public CsvTableWriter(DocumentContext document, PrintWriter writer) throws Exception
	{
		super(document);
		this.writer = writer;
	}
	
	protected void write(int page)
	{
			for(int row = 0; row < rowValues.length; row++)
			{
				if(row > 0 || page > 0)
				{
					// Rows, and pages, are separated by line breaks, with none after the last row.
					writer.println();
				}
			    
                for(int col = 0; col < colValues.length; col++)
    			{
    				if(col > 0)
    				{
    					writer.print(",");
    				}
    				// A null cell writes nothing, but its comma is still written, so columns stay
    				// aligned.
    				if(cells[row][col] != null)
    				{
    					String s = (String)cells[row][col];  
    					// Quotes are doubled first, then the field is quoted if it has a quote,
    					// comma, newline, carriage return, or a leading or trailing space. For example, a"b becomes
    					// "a""b".
    					if(s.indexOf("\"") >= 0)
            			{
            				s = TextUtils.replace(s, "\"", "\"\"");
            			}
    					if(s.indexOf("\"") >= 0 || s.indexOf(",") >= 0 || s.indexOf("\n") >= 0 || s.indexOf("\r") >= 0 || s.startsWith(" ") || s.endsWith(" "))
            			{
            				s = new StringBuffer("\"").append(s).append("\"").toString();
            			}
    					writer.print(s.toString());
    				}
                }
			}	    
			writer.flush();
	}
    
	protected void setSize(int rows, int cols)
	{
		rowValues = new int[rows];
		colValues = new int[cols];
		cells = new Object[rows][cols];
	}
	
	protected void setRowValue(int index, int value)
	{
		rowValues[index] = value;
	}
	
	protected void setColValue(int index, int value)
	{
		colValues[index] = value;
	}

	protected void clearRange(int row1, int col1, int row2, int col2)
	{
		for(int t = row1; t < row2 + 1; t++)
		{
			for(int r = col1; r < col2 + 1; r++)
			{
				// The range bounds are inclusive. The top-left cell gets "" and the others null;
				// both write an empty field.
				if(t == row1 && r == col1)
				{
					cells[t][r] = "";
				}
				else
				{
					cells[t][r] = null;
				}
			}
		}
	}
	
	protected void setCell(DocElement elem, int row, int col)
	{
		cells[row][col] = elem.toString();
	}
}
