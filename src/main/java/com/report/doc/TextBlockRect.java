package com.report.doc;

import java.awt.Rectangle;
import java.util.ArrayList;

public class TextBlockRect extends Rectangle {
	public TextBlockRect(Rectangle r) {
		super(r);
	}

	// overlap checking is disabled; always returns false
	public static boolean isOverlapping(ArrayList l, Rectangle r) {
		return false;
	}

	// finds out the left-most rect in the same y-range
	public static TextBlockRect findLeftmostInRow(ArrayList l, int x, int y,
			int h) {
		// Candidates start at or right of x and overlap the band from y to y+h. As a side effect,
		// rectangles ending above y are removed from l.
		TextBlockRect work, foundone = null;
		for (int n = 0; n < l.size(); n++) {
			work = (TextBlockRect) l.get(n);
			if (work.x >= x && work.y < y + h && work.y + work.height > y) {
				if (foundone == null) {
					foundone = work;
				} else {
					if(foundone.x>work.x){
						foundone=work;
					}
				}
			}
			if(work.y+work.height<y){//drop rectangles that end above this row
				l.remove(n);
				n--;
				continue;
			}
		}
		return foundone;
	}
}
