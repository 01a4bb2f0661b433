/*
 * Reads comma-separated text into a new document holding one table group with a cell per field.
 * parse walks the input in 4096-char chunks through a small state machine and calls addCell for
 * each finished field. addCell also tracks maxRow and maxColumn, which size the group.
 */
package com.report.doc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class CsvReader {
	private int maxRow = 0;
	private int maxColumn = 0;
	
	public DocumentContext parse(Reader reader) throws IOException {
		DocumentContext context = new DocumentContext();
		maxRow = 0;
		maxColumn = 0;
		Group g = new Group(context);
		context.attributes.put("view", "table");
		context.secondaryLayers.add(g);
		BufferedReader in = new BufferedReader(reader);
		// State 0 is outside quotes, 1 inside quotes, and 2 just after a quote inside quotes.
		int state = 0;
		char[] buffer = new char[0x1000];
		int r = 0;
		int c = 0;
		StringBuffer text = new StringBuffer();
		boolean pendingLf = false;
		for (int i; (i = in.read(buffer)) >= 0;) {
			for (int j = 0; j < i; j++) {
				// skip the LF of a CRLF that was split across two reads
				if (j == 0 && buffer[j] == '\n' && pendingLf) {
					continue;
				}
				pendingLf = false;
				if (state == 0) {
					// CR becomes LF and a following LF is skipped, so CRLF, CR and LF all end a
					// row. A CR at a chunk's end sets pendingLf.
					if (buffer[j] == '\r') {
						buffer[j] = '\n';
						if (j + 1 < i) {
							if (buffer[j + 1] == '\n') {
								j++;
							}
						}
						else {
							pendingLf = true;
						}
					}
					if (buffer[j] == '"') {
						state = 1;
					}
					else if (buffer[j] == ',') {
						addCell(g, text.toString(), r, c);
						text.setLength(0);
						c++;
					}
					else if (buffer[j] == '\n') {
						addCell(g, text.toString(), r, c);
						text.setLength(0);
						r++;
						c = 0;
					}
					else if (buffer[j] != '\r') {
						text.append(buffer[j]);
					}
				}
				else if (state == 1) {
					if (buffer[j] == '"') {
						state = 2;
					}
					else if (buffer[j] != '\r') {
						text.append(buffer[j]);
					}
				}
				else if (state == 2) {
					// Two quotes in a row give one literal quote; any other char ends the quoted
					// part, and j-- hands that char back to state 0.
					if (buffer[j] == '"') {
						text.append(buffer[j]);
						state = 1;
					}
					else {
						state = 0;
						j--;
					}
				}
			}
		}
		// A last field is added only if it has text, so a trailing line break adds no empty row.
		if (text.length() > 0) {
			addCell(g, text.toString(), r, c);
		}
		g.type = "CSV";
		// Each cell is 96 by 24, so 3 rows by 4 columns give 384 by 72.
		g.width = (maxColumn + 1) * 96;
		g.height = (maxRow + 1) * 24;
		g.prepare();
		return context;
	}
	
	private void addCell(Group g, String text, int r, int c) {
		Cell2 c2 = new Cell2(g.context);
		c2.row = r;
		c2.col = c;
		if (r > maxRow) {
			maxRow = r;
		}
		if (c > maxColumn) {
			maxColumn = c;
		}
		g.children.add(c2);
		DocElement.setText(c2, text);
	}
}
