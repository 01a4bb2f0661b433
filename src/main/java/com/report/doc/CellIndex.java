/*
 * Holds a zero-based row and column of a sheet cell, converts to and from letter-digit addresses,
 * and compares equal on both fields.
 */
package com.report.doc;

import com.hg.util.TextUtils;

public class CellIndex {
	public int row;
	public int col;
	
	public CellIndex(int row, int column){
		this.row = row;
		this.col = column;
	}
	
	public CellIndex(){
		this(0,0);
	}
	
	/**
	 * Leading letters form a base-26 column and the rest a one-based row: "AB3" gives col
	 * -1+26+2=27 and row 2. With no non-letter both stay -1, and an unparseable tail leaves row at
	 * -1.
	 */
	public CellIndex(String addr) {
		this(-1,-1);
		addr = addr.toUpperCase();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < addr.length(); i++) {
			char c = addr.charAt(i);
			if(c>='A'&&c<='Z'){
				sb.append(c);
				continue;
			}
			else{
				for (int l = sb.length()-1; l >= 0; l--) {
					char c1 = sb.charAt(l);
					col += (c1-64) * Math.pow(26, sb.length()-l-1);
				}
				try{
					row = Integer.parseInt(addr.substring(i)) - 1;
				}
				catch(Exception e){
				}
				break;
			}
		}
	}
	
	
	public boolean equals(Object obj) {
		if(obj instanceof CellIndex)
			return (((CellIndex)obj).row == row)&&(((CellIndex)obj).col == col);
		else
			return false;
	}
	
	public String toString(){
		return "SPoint["+row+", "+col+"]";
	}
	
	public String toAddress(){
		return TextUtils.columnName(col)+(row+1);
	}
	
	public int hashCode() {
		long l = row ^ col*31;
		return (int)l ^ (int)(l >> 32);
	}
}
