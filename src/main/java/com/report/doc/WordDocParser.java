/*
 * Converts a binary Word document read with Apache POI HWPF into the report model. Paragraphs
 * become DocParagraph elements that hold text Blocks and ImageElements, and tables become a Group
 * of Cell2 cells wrapped in a paragraph. read opens the document, passes its range to
 * convertParagraphs, and copies the result and the summary metadata into a new DocumentContext.
 * convertParagraphs calls convertTable at the first paragraph of each table, and convertTable
 * calls convertParagraphs again for every cell with table handling turned off. List numbering
 * state lives in instance fields, so the numbers depend on the order in which paragraphs are
 * converted.
 */
package com.report.doc;

import com.hg.util.TextUtils;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.ListLevel;
import org.apache.poi.hwpf.model.ListTables;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

public class WordDocParser {
	private ListTables listTables;
	/**
	 * Indents, cell widths and row heights are divided by this value; for example, 720 becomes 48.
	 */
	private static int twipsPerUnit = 15;
	/**
	 * Filled by listNumberText with one slot per number placeholder. There are nine slots, one for
	 * each placeholder value 0 to 8 it accepts.
	 */
	private ListLevel[] levels;
	private int lastLevel;
	/**
	 * Maps each list id to the depth of that list's last numbered paragraph, so numbering carries
	 * on separately for each list even when lists are interleaved.
	 */
	private Map lastLevels = new HashMap();

	public WordDocParser() {
		levels = new ListLevel[9];
		lastLevel = -1;
	}

	public DocumentContext read(InputStream stream, Map options)
			throws Exception {
		DocumentContext document = new DocumentContext();
		HWPFDocument poiDoc = new HWPFDocument(stream);
		listTables = poiDoc.getListTables();
		PicturesTable pictures = poiDoc.getPicturesTable();
		// parse content
		DocElement parser = new DocElement(document);
		// Passing true lets top-level tables be converted. In first-page-only mode, parsing stops
		// early.
		convertParagraphs(poiDoc.getRange(), pictures, parser, true,
				ImageLoader.isFirstPageOnly(options));
		DocElement.finish(parser);
		// copy content
		document.primaryLayers.addAll(parser.children);
		// copy metadata
		DocumentInfoUtil.copyMetadata(document, poiDoc.getSummaryInformation());

		return document;
	}

	private DocElement convertParagraphs(Range parent,
			PicturesTable pictures, DocElement doc, boolean processTable,
			boolean firstPage) throws IOException {
		// Set at a table's first paragraph. The rest of that table's paragraphs are already
		// covered by getTable, so they are skipped until a paragraph outside the table resets the
		// flag.
		boolean tableAdded = false;
		int nPara = parent.numParagraphs();
		DocParagraph cur = null;
		CharacterRun run = null;
		Block block = null;
		for (int i = 0; i < nPara; i++) {
			Paragraph para = null;
			try {
				para = parent.getParagraph(i);
			} catch (Exception ex) {
				// Paragraphs that POI cannot read are skipped without notice.
				continue;
			}
			// In first-page mode, at most 51 paragraph indexes are examined, and table and skipped
			// paragraphs count toward that limit.
			if (firstPage && i > 50) // only the first paragraphs are needed for the first page
				return doc;
			// A page break before this paragraph is stored on the previous child, but only when
			// that child is a paragraph.
			if (doc.children.size() > 0
					&& (doc.children.get(doc.children.size() - 1) instanceof DocParagraph)
					&& para.pageBreakBefore()) {
				((DocParagraph) doc.children.get(doc.children.size() - 1)).pageBreak = true;
			}
			// paragraph in table
			if (para.isInTable() && processTable) {
				if (!tableAdded) {
					try {
						doc.children.add(convertTable(doc.context, pictures,
								parent.getTable(para)));
					} catch (Exception ex) {
						// skip tables that cannot be read
					}
					tableAdded = true;
				}
				continue;
			}
			tableAdded = false;
			cur = new DocParagraph(doc.context);
			Block oldBlock = null;
			// Only style indexes 0 to 3 are copied; any other index keeps the default.
			if (para.getStyleIndex() < 4) {
				cur.styleIndex = para.getStyleIndex();
			}
			// align
			if (para.getJustification() == 1)
				cur.align = "center";
			else if (para.getJustification() == 2)
				cur.align = "right";
			// add to content
			doc.children.add(cur);
			// Rough positioning for space before
			cur.spacingBefore = 4;
			// indent
			cur.indent = para.getIndentFromLeft() / twipsPerUnit;
			if (cur.indent < 0)
				cur.indent = 0;
			// first line indent
			if (para.getFirstLineIndent() > 0) {
				// Each 420 of first-line indent becomes one leading tab. For example, 840 gives
				// two tabs and 419 gives none. More than 15 tabs (6720 or more) right-aligns the
				// paragraph instead of adding tabs.
				int tabspace = para.getFirstLineIndent() / 420;
				if (tabspace > 15) {
					cur.align = "right";
				} else {
					block = new Block(doc.context);
					block.text = TextUtils.repeat("\t", tabspace);
					cur.children.add(block);
				}
			}
			run = null;
			int nRound = para.numCharacterRuns();
			for (int ind = 0; ind < nRound; ind++) {
				run = para.getCharacterRun(ind);
				if (run.isMarkedDeleted())
					continue;
				// Only run index 0 sets the spacing, so a deleted first run leaves it at 4. For
				// example, spacing 624 with font size 24 gives 2*16=32, no spacing with size 24
				// gives 8, and spacing 300 gives 0, which is then raised to 4.
				if (ind == 0) {
					if (para.getSpacingBefore() > 0)
						cur.spacingBefore = para.getSpacingBefore() / 312
								* (run.getFontSize() * 2 / 3);
					else
						cur.spacingBefore = run.getFontSize() / 3;
					if (cur.spacingBefore < 4)
						cur.spacingBefore = 4;
				}
				if (pictures.hasPicture(run)) {
					ImageElement imageEl = new ImageElement(doc.context);
					Picture imageFile = pictures.extractPicture(run, true);
					imageEl.imageData = toImageDataUri(imageFile
							.getContent());
					imageEl.width = imageFile.getWidth();
					imageEl.height = imageFile.getHeight();
					// size unknown: let the element compute it
					if (imageEl.width == -1 || imageEl.height == -1) {
						imageEl.sizeMode = "autosize";
						imageEl.measure();
						imageEl.sizeMode = "normal";
					}
					double maxWidth = doc.context.getLayout().getWidth();
					// Images wider than the room right of the indent are scaled to keep their
					// proportions; for example, 800x400 in a 600-wide layout with no indent
					// becomes 600x300.
					if (imageEl.width > maxWidth - cur.indent) {
						imageEl.height = (int) (imageEl.height * ((maxWidth - cur.indent) / imageEl.width));
						imageEl.width = (int) (maxWidth - cur.indent);
					}
					cur.children.add(imageEl);
					// A paragraph with a picture is centred, whatever its own justification.
					cur.align = "center";
					continue;
				}
				if (run.isSpecialCharacter())
					continue;
				String text = stripControlChars(run.text());
				block = new Block(doc.context);
				block.setText(text);
				if (run.isBold())
					block.bold = true;
				if (run.isItalic())
					block.italic = true;
				if (run.getIco24() != -1) {
					// The colour is rebuilt with red and blue swapped, so a value of 0x0000FF
					// gives pure red.
					Color color = new Color(run.getIco24());
					block.color = new Color(color.getBlue(), color
							.getGreen(), color.getRed());
				}
				block.shadow = run.isShadowed();
				if (run.getFontName() != null)
					block.fontName = run.getFontName();
				// Integer 2/3 scaling, so size 24 becomes 16. Index 1 (superscript) also aligns to
				// the top, and both index 1 and index 2 halve the size, so 16 becomes 8.
				block.fontSize = (run.getFontSize() * 2 / 3);
				if (run.getSubSuperScriptIndex() == 1) {
					block.verticalAlign = "top";
					block.fontSize /= 2;
				} else if (run.getSubSuperScriptIndex() == 2)
					block.fontSize /= 2;
				block.underline = run.getUnderlineCode() > 0 ? 1 : 0;
				block.strike = (run.isMarkedDeleted()
						|| run.isStrikeThrough() || run.isDoubleStrikeThrough());
				block.shadow = run.isShadowed();
				// For example, a spacing of 4 becomes 6.
				block.charSpacing = run.getCharacterSpacing() * 3 / 2;
				// Neighbouring runs whose formatting can join are merged into one block. oldBlock
				// is the last block added, so a run that cannot join starts a new block.
				if ((oldBlock != null) && block.canJoin(oldBlock)) {
					String oldText = oldBlock.text;
					oldBlock.text = oldText + block.text;
				} else {
					cur.children.add(block);
					oldBlock = block;
				}
			}
			// Field codes are stripped after merging, so a code split across several runs is
			// matched as one string.
			for(int n=0; n< cur.children.size(); n++){
				if((cur.children.get(n) instanceof Block) ){
					Block bl=(Block)cur.children.get(n);
					String value= stripFieldCodes(bl.text);
					bl.text=value;
				}
			}
			// The list number goes in front of the first block's text, or becomes a new first
			// block when the paragraph is empty or starts with an image.
			if (listTables != null && para.getIlfo() > 0) {
				String numberText = listNumberText(listTables, para);
				if (numberText.length() > 0) {
					if (cur.children.size() > 0
							&& cur.children.get(0) instanceof Block) {
						Block fblock = (Block) cur.children.get(0);
						fblock.text = numberText + fblock.text;
					} else {
						block = new Block(cur.context);
						block.text = numberText;
						cur.children.add(0, block);
					}
				}
			}
		}
		return doc;
	}
	
	//Remove field codes from the word document
	private static String stripFieldCodes(String text){
		// When a known field keyword starts at i, its helper returns the index of the code's last
		// character and scanning resumes after it. A result not greater than i means no match, and
		// the character is kept.
		StringBuffer sb = new StringBuffer();
		int end=-1;
		for (int i=0; i<text.length(); i++) {
			char ch = text.charAt(i);
			if (ch=='H'){
				if (text.indexOf("HYPERLINK ", i)==i){
					end=hyperlinkEnd(text, i);
					if (end>i){
						// Jumping to end and then letting the loop increment also drops the code's
						// final character, such as the closing quote or space.
						i = end;
						continue;
					}
				}
			}else if (ch=='P'){
				if (text.indexOf("PAGEREF ", i)==i){
					end=pageRefEnd(text, i);
					if (end>i){
						i = end;
						continue;
					}
				}
			}else if (ch=='T'){
				if (text.indexOf("TOC ", i)==i){
					end=tocEnd(text, i);
					if (end>i){
						i = end;
						continue;
					}
				}
			}
			else if (ch=='E'){
				if(text.indexOf("EMBED ",i)==i){
					end=embedEnd(text, i);
					if (end>i){
						i=end;
						continue;
					}
				}
			}else if (ch=='I'){
				if(text.indexOf("INCLUDEPICTURE ",i)==i){
					end=includePictureEnd(text, i);
					if (end>i){
						i=end;
						continue;
					}
				}
			}else if (ch=='S'){
				// The match needs exactly two spaces after SHAPE, and then i lands on the first
				// character after the match.
				String toMatch="SHAPE  \\* MERGEFORMAT";
				if (text.indexOf(toMatch, i)==i){
					i=i+toMatch.length()-1;
					continue;//skip "SHAPE  \* MERGEFORMAT"
				}
			}else if (ch=='M'){
				String toMatch="MACROBUTTON  InsertCrossReference";
				if (text.indexOf(toMatch, i)==i){
					i=i+toMatch.length()-1;
					continue;//skip "MACROBUTTON"
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}
	//INCLUDEPICTURE "file path" \* MERGEFORMATINET
	//INCLUDEPICTURE "file path" \* MERGEFORMAT
	private static int includePictureEnd(String text, int start){
		// A quoted path is required. The result is the closing quote, or the last character of a
		// trailing switch; 19 and 15 are the lengths of the two switch strings, so a closing quote
		// at 20 followed by the INET switch gives 39.
		int first=text.indexOf('"', start);
		if (first>0){
			int second=text.indexOf('"', first+1);
			if (second>=0){
				int endbyte=second;
				if (text.indexOf(" \\* MERGEFORMATINET", second+1)==second+1){
					endbyte=second+19;
				}else if (text.indexOf(" \\* MERGEFORMAT", second+1)==second+1){
					endbyte=second+15;
				}
				return endbyte;
			}
		}
		// Returning start tells the caller that nothing is stripped.
		return start;
	}
	private static int embedEnd(String text, int start){
		if(text.indexOf("EMBED ", start)==start){
			// Ends at the first space after the word that follows "EMBED ", so in "EMBED X.1 rest"
			// the result is the space before "rest".
			int first=text.indexOf(' ', start+6);
			if (first>0){
				return first;
			}
		}
		return start;
	}
	private static int tocEnd(String text, int start){
		int endbyte=text.indexOf("\\u ", start);
		if (endbyte>0){
			return endbyte+2;
		}
		return start;
	}
	private static int pageRefEnd(String text, int start){
		// Prefers the space after a \h switch. Otherwise, searching from the 'c' of " _Toc" finds
		// the space that ends the bookmark name.
		int endbyte=text.indexOf("\\h ", start);
		if (endbyte>start){
			return endbyte+2;
		}
		int tocStart=text.indexOf(" _Toc", start);
		if (tocStart>0){
			int first=text.indexOf(' ', tocStart+4);
			if (first>0){
				return first;
			}
		}
		
		return start;
	}
	private static int hyperlinkEnd(String text, int start){
		// A quoted target ends at its closing quote, or at the window name's closing quote when "
		// \t " follows right after it. The _Toc fallback applies only when no quote is found past
		// position 0.
		int first=text.indexOf('"', start);
		if (first>0){
			int second=text.indexOf('"', first+1);
			if (second>=0){
				int third=text.indexOf(" \\t ", second+1);//HYPERLINK "..." \t "_blank"
				if (third==second+1){
					second=text.indexOf('"', third+4);
					if (second>0){
						int endbyte=text.indexOf('"', second+1);
						if (endbyte>0){
							return endbyte;
						}
					}
				}
				return second;
			}
		}else{
			int tocStart=text.indexOf(" _Toc", start);
			if (tocStart>0){
				int first1=text.indexOf(' ', tocStart+4);
				if (first1>0){
					return first1;
				}
			}
		}

		return start;
	}

	private String toImageDataUri(byte[] data) {
		try {
			// Data that ImageIO cannot decode, and any other failure, give an empty string.
			Image image = ImageIO.read(new ByteArrayInputStream(data));
			return GraphicsUtil.toPngDataUri(image);
		} catch (Exception ex) {
			return "";
		}
	}

	private Object convertTable(DocumentContext document,
			PicturesTable pictures, Table table) throws IOException {
		DocParagraph parent = new DocParagraph(document);
		parent.spacingBefore = 4;
		TableRow row;
		Group tab = new Group(document);
		int totalRow = table.numRows();
		int totalCell;
		// Collects comma-separated row heights first, then is cleared and reused for column
		// widths.
		StringBuffer buffer = new StringBuffer();
		int w = 0;
		ArrayList hs = new ArrayList();
		// The edges come from the whole table, so cells in different rows map to shared column
		// indexes.
		int[] cellPositions = columnEdges(table);
		for (int ind = 0; ind < totalRow; ind++) {
			row = table.getRow(ind);
			if (ind > 0)
				buffer.append(",");
			// A row height that is not positive becomes 24.
			if (row.getRowHeight() > 0) {
				buffer.append(row.getRowHeight() / twipsPerUnit);
			} else {
				buffer.append(24);
			}
			totalCell = row.numCells();
			int startCol = 0;
			for (int ind1 = 0; ind1 < totalCell; ind1++) {
				TableCell cell = row.getCell(ind1);
				// A continuation cell of a vertical merge produces no Cell2 but still advances
				// startCol, so the cells after it get the right column.
				if (cell.isVerticallyMerged()
						&& !cell.isFirstVerticallyMerged()) {
					startCol += spannedColumns(cellPositions, startCol, cell);
					continue;
				}
				Cell2 tabCell = new Cell2(document);
				tabCell.sizeMode = "autoheight";
				tabCell.row = ind;
				tabCell.col = startCol;

				int colSpan = spannedColumns(cellPositions, startCol, cell);
				startCol += colSpan;
				if (colSpan > 1)
					tabCell.colSpan = colSpan;
				// Passes the cell's index within the row, ind1, rather than its column.
				int rowSpan = rowSpan(table, cellPositions, ind, ind1, cell);
				if (rowSpan > 1)
					tabCell.rowSpan = rowSpan;
				// Errors in cell content are ignored, which leaves the cell empty or partly
				// filled.
				try {
					convertParagraphs(cell, pictures, tabCell, false, false);
				} catch (Throwable e) {
					//ignore errors in cell content
				}
				// Widths come from the first row only, and a spanning cell's width is split
				// evenly; for example, 3000 over two columns gives 200, so 100 each.
				if (ind == 0) {
					w += cell.getWidth() / twipsPerUnit;
					if (colSpan > 1) {
						int eachWidth = cell.getWidth() / twipsPerUnit
								/ colSpan;
						for (int c = 0; c < colSpan; c++) {
							hs.add(new Integer(eachWidth));
						}
					} else
						hs.add(new Integer(cell.getWidth() / twipsPerUnit));
				}
				tab.children.add(tabCell);
			}
		}
		tab.rowHeights = buffer.toString();
		buffer.setLength(0);
		for (int w1=0; w1<hs.size(); w1++) {
			if (w1>0)
				buffer.append(",");
			buffer.append(hs.get(w1));
		}
		tab.colWidths = buffer.toString();
		parent.children.add(tab);
		tab.width = w;
		// Layout runs once in the group's current mode and again in autoheight, and the mode ends
		// as normal.
		tab.prepare();
		tab.sizeMode = "autoheight";
		tab.prepare();
		tab.sizeMode = "normal";

		return parent;
	}

	private static String stripControlChars(String s) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Tab, CR and LF are kept, a vertical tab becomes a newline, and every other control
			// character is dropped.
			if (Character.isISOControl(ch) && (ch != '\t') && (ch != '\r')
					&& (ch != '\n')) {
				if (ch == '\013') { // vertical tab; treat as new-line
					buf.append('\n');
				} else {
					continue;
				}
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	// find all horizontal column positions
	static int[] columnEdges(Table table) {
		// The TreeSet sorts the edges and removes duplicates; for example, cells 0-1000, 0-500 and
		// 500-1000 give 0, 500, 1000.
		Set edges = new TreeSet();
		for (int i = 0; i < table.numRows(); i++) {
			TableRow row = table.getRow(i);
			for (int j = 0; j < row.numCells(); j++) {
				TableCell cell = row.getCell(j);
				edges.add(new Integer(cell.getLeftEdge()));
				edges.add(new Integer(cell.getLeftEdge() + cell.getWidth()));
			}
		}
		Object array[] = edges.toArray(new Integer[edges.size()]);
		int result[] = new int[array.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) array[i]).intValue();
		}
		return result;
	}

	protected int spannedColumns(int[] edges, int startCol, TableCell aCell) {
		int spanCount = 0;
		int rightEdge = aCell.getLeftEdge() + aCell.getWidth();
		int col = startCol;
		// Counts edges from startCol that lie left of the cell's right edge. With edges
		// 0,100,200,300, startCol 0 and a cell from 0 with width 200, edges 0 and 100 count, so
		// the span is 2.
		while (edges[col] < rightEdge) {
			spanCount++;
			col++;
		}
		return spanCount;
	}

	protected int rowSpan(Table table, int[] edges, int row, int col,
			TableCell cell) {
		// Only the first cell of a vertical merge can span rows; every other cell returns 1.
		if (!cell.isFirstVerticallyMerged()) {
			return 1;
		}
		int totalRow = table.numRows();
		int rowSpan = 1;
		for (int ind = row + 1; ind < totalRow; ind++) {
			int startCol = 0;
			boolean foundAny = false;

			TableRow nextRow = table.getRow(ind);
			// A following row with fewer cells than this index ends the span.
			if (col >= nextRow.numCells()) {
				break;
			}

			for (int ind2 = 0; ind2 < nextRow.numCells(); ind2++) {
				TableCell aCell = nextRow.getCell(ind2);
				if (aCell.isVerticallyMerged()
						&& !aCell.isFirstVerticallyMerged()) {
					startCol += spannedColumns(edges, startCol, aCell);
					continue;
				}

				// Once some cell covers a column, the cell at the same index is checked: a
				// continuation cell adds a row, and anything else ends the span.
				if (spannedColumns(edges, startCol, aCell) != 0) {
					foundAny = true;
					break;
				}
			}

			if (foundAny) {
				TableCell aCell = nextRow.getCell(col);
				if (aCell.isVerticallyMerged() && !aCell.isFirstVerticallyMerged()) {
					rowSpan++;
				} else {
					return rowSpan;
				}
			}

		}
		return rowSpan;
	}

	public String listNumberText(ListTables listTables, Paragraph para) {
		ListLevel listLevel;
		// The paragraph's ilfo leads to a list id, and ilvl chooses the level within that list.
		int listId = listTables.getOverride(para.getIlfo()).getLsid();
		listLevel = listTables.getLevel(listId, para.getIlvl());
		try{
			if (listLevel == null || listLevel.getNumberText() == null) {
				return "";
			}
		}catch(Exception e){
			return "";
		}
		StringBuffer buf = new StringBuffer();
		char[] data = listLevel.getNumberText().toCharArray();
		ListLevel curLevel = null;
		int level = -1;
		// Characters below 9 in the number text are level placeholders. level ends as the count of
		// placeholders minus one, so "a.b" with two placeholders gives 1.
		for (int n = 0; n < data.length; n++) {
			char ind = data[n];
			if (ind < 9 ) {
				curLevel = listTables.getLevel(listId, ind);
				this.levels[++level] = curLevel;
			}
		}
		if (level >= 0) {
			Integer prev = (Integer) lastLevels.get(new Integer(listId));
			lastLevel = (prev == null) ? -1 : prev.intValue();
			// The counter lives in the ListLevel's own startAt value. A depth not deeper than the
			// last one seen for this list advances it, and every deeper level resets to 1; for
			// example, a second item at depth 1 after depth 1 goes from 1 to 2.
			if (level <= lastLevel)
				this.levels[level].setStartAt(this.levels[level].getStartAt()+1);
			for (int n = level + 1; n < this.levels.length; n++)
				if (this.levels[n] != null)
					this.levels[n].setStartAt(1);
			lastLevel = level;
			lastLevels.put(new Integer(listId), new Integer(lastLevel));
		}

		// Each placeholder is replaced by its level's current startAt, formatted with this
		// paragraph's level format. Other characters are copied, and a trailing space is added.
		for (int ind = 0; ind < data.length; ind++) {
			char ch = data[ind];
			if (ch < 9) {
				curLevel = listTables.getLevel(listId, ch);
				String seqNumText = NumberFormatter.format(curLevel
						.getStartAt(), listLevel.getNumberFormat());
				buf.append(seqNumText);
			} else {
				buf.append(ch);
			}
		}
		buf.append(" ");
		return buf.toString();
	}

}
