/*
 * Converts a laid-out document into HTML written as UTF-8 to a stream. writeDocument walks the
 * primary layers as paragraphs and then the secondary layers as free elements. writeParagraph,
 * writeContent, writeTable and writeChildren call one another recursively, so tables can hold
 * paragraphs that hold tables. Text runs become styled spans and Group elements become tables.
 * Image elements become img tags whose source is their own URL or a JPEG data URI, and a running
 * total on the instance caps how much inline data URI text is emitted.
 */
package com.report.doc;

import com.hg.util.SysMgr;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Writes document content as HTML.
 */
public class HtmlExporter {
	/**
	 * Cap on the summed length of emitted data URIs, read from view.maxHtmlImgsSize on each
	 * writeDocument call; zero or below means no cap.
	 */
	private long maxDataUrlBytes = -1;
	/**
	 * writeDocument does not reset this, so the total carries over across every document written
	 * by the same instance.
	 */
	private long dataUrlBytesTotal = 0;
	
	/**
	 * The cap is read before any output because limitedImageSource depends on it. Primary layers
	 * must be DocParagraphs and secondary layers DocElements, or the casts throw. Closing the
	 * PrintWriter also closes the caller's stream.
	 */
	public void writeDocument(DocumentContext ctx, OutputStream out) throws Exception {
		maxDataUrlBytes = com.hg.util.TextUtils.parseSize(SysMgr.getProperty("view.maxHtmlImgsSize", ""), -1L);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		for (int i = 0; i < ctx.primaryLayers.size(); i++) {
			DocParagraph elem = (DocParagraph)ctx.primaryLayers.get(i);
			writeParagraph(pw, elem, false);
		}
		// the free elements, such as a sheet's table
		for (int i = 0; i < ctx.secondaryLayers.size(); i++) {
			writeContent(pw, (DocElement)ctx.secondaryLayers.get(i), false);
		}
		pw.flush();
		pw.close();
	}
	
	/**
	 * Hidden paragraphs produce nothing, and a paragraph whose only child is a Group is written as
	 * that table alone, with no wrapping element.
	 */
	private void writeParagraph(PrintWriter pw, DocParagraph paragraph, boolean inTable) {
		if (paragraph.isHidden()) {
			return;
		}
		if (paragraph.children.size() == 1 && paragraph.children.get(0) instanceof Group) {
			writeContent(pw, (DocElement)paragraph.children.get(0), inTable);
			return;
		}
		// Strip leading whitespace-only text runs and leading whitespace of the first non-empty one.
		if (paragraph.background == null) {
			int start;
			for (int i = 0; i < paragraph.children.size();) {
				if (!(paragraph.children.get(i) instanceof Block)) {
					break;
				}
				Block tr = (Block)paragraph.children.get(0);
				for (start = 0; start < tr.text.length(); start++) {
					if (!(Character.isWhitespace(tr.text.charAt(start)) || tr.text.charAt(start) == '\t')) {
						break;
					}
				}
				if (start == tr.text.length()) {
					paragraph.children.remove(i);
				} else {
					if (start > 0) {
						tr.text = tr.text.substring(start);
					}
					break;
				}
			}
		}
		// If trimming removed every child, no empty element is written.
		if (paragraph.children.size() == 0) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		// Levels outside 1 to 6 fall back to p; the closing tag repeats the same test so the pair
		// matches.
		if (paragraph.headingLevel > 0 && paragraph.headingLevel < 7) {
			pw.print("<h" + paragraph.headingLevel);
		} else {
			pw.print("<p");
		}
		if (!paragraph.align.equals("justify")) {
			sb.append("text-align:" + paragraph.align + ";");
		}
		if (paragraph.background != null) {
			sb.append("background:" + com.hg.util.ColorUtil.toHex(paragraph.background));
		}
		if (sb.length() > 0) {
			pw.print(" style=\"");
			pw.print(sb.toString());
			sb.setLength(0);
			pw.println("\">");
		} else {
			pw.println(">");
		}
		
		// Layout items from a non-empty prefix are written ahead of the children.
		if (paragraph.prefix.length() > 0 && !paragraph.isHidden()) {
			ArrayList dv = paragraph.getLayoutItems();
			for (int i = 0; i < dv.size(); i++) {
				if (dv.get(i) instanceof Block) {
					writeTextRun(pw, paragraph, (Block)dv.get(i));
				} else {
					writeElement(pw, (DocElement)dv.get(i));
				}
			}
		}
		for (int i = 0; i < paragraph.children.size(); i++) {
			if (paragraph.children.get(i) instanceof Block) {
				writeTextRun(pw, paragraph, (Block)paragraph.children.get(i));
			} else {
				writeContent(pw, (DocElement)paragraph.children.get(i), inTable);
			}
		}
		if (paragraph.headingLevel > 0 && paragraph.headingLevel < 7) {
			pw.println("\n</h" + paragraph.headingLevel + ">");
		} else {
			pw.println("\n</p>");
		}
		if (paragraph.ruleAfter) {
			pw.println("<hr>");
		}
	}
	
	/**
	 * Returns a complete style attribute. The border string holds per-side flags in the order
	 * left, top, right, bottom. A null borderColor or a leading 0000 gives no border. Exactly
	 * 11110000 yields one width for all sides; otherwise each side flagged 1 gets its own width,
	 * so 0101 with borderWidth 1.5 gives 2px top and bottom.
	 */
	private String buildStyle(DocElement elem, String addet) {
		StringBuffer sb = new StringBuffer();
		int w;
		sb.append("style=\"");
		if (addet != null) {
			sb.append(addet);
		}
		if (elem instanceof Group) {
			sb.append("border-collapse:collapse;");
		}
		if (elem.verticalAlign != null) {
			if (elem.verticalAlign.equals("top")) {
				sb.append("vertical-align:top;");
			} else if (elem.verticalAlign.equals("center")) {
				sb.append("vertical-align:middle;");
			}
		}
		if (elem.borderColor != null && !elem.border.startsWith("0000")) {
			w = (int)Math.round(elem.borderWidth);
			if (elem.border.equals("11110000")) {
				sb.append("border-width:" + w + "px;");
			} else {
				sb.append("border-width:0;");
				if (elem.border.length() > 0 && elem.border.charAt(0) == '1') {
					sb.append("border-left-width:" + w + "px;");
				}
				if (elem.border.length() > 1 && elem.border.charAt(1) == '1') {
					sb.append("border-top-width:" + w + "px;");
				}
				if (elem.border.length() > 2 && elem.border.charAt(2) == '1') {
					sb.append("border-right-width:" + w + "px;");
				}
				if (elem.border.length() > 3 && elem.border.charAt(3) == '1') {
					sb.append("border-bottom-width:" + w + "px;");
				}
			}
			if (elem.borderStyle.equals("0")) {
				sb.append("border-style:solid;");
			} else {
				sb.append("border-style:dotted;");
			}
			sb.append("border-color:" + com.hg.util.ColorUtil.toHex(elem.borderColor) + ";");
		} else {
			sb.append("border-style:none;");
		}
		if (elem.background != null) {
			sb.append("background-color:" + com.hg.util.ColorUtil.toHex(elem.background) + ";");
		}
		sb.append("\"");
		return sb.toString();
	}
	
	/**
	 * The grid has one row per rowHeights entry and one column per colWidths entry. Each
	 * single-column cell's width is its column's share of the widths plus 10 each: colWidths
	 * 100,200 give 110 and 210 of 320, so 34% and 66%; the sum is floored at 96.
	 */
	private void writeTable(PrintWriter pw, Group table) {
		String[] parts;
		table.prepare();
		parts = table.rowHeights.split(",");
		int cellHeightDef = 96;
		int[] cellWidths = new int[parts.length];
		for (int i = 0; i < cellWidths.length; i++) {
			cellWidths[i] = com.hg.util.NumberUtil.parseInt((Object)parts[i], 24);
		}
		parts = table.colWidths.split(",");
		int[] cellHeights = new int[parts.length];
		int padding = 10, tableHeight = 0;
		for (int i = 0; i < cellHeights.length; i++) {
			cellHeights[i] = com.hg.util.NumberUtil.parseInt((Object)parts[i], cellHeightDef) + padding;
			tableHeight += cellHeights[i];
		}
		int tableHeightDef = Math.max(tableHeight, cellHeightDef);
		// Place cells in the grid by row and column
		Cell2[][] cgrid = new Cell2[cellWidths.length][cellHeights.length];
		Cell2 cell;
		for (int i = 0; i < table.children.size(); i++) {
			cell = (Cell2)table.children.get(i);
			// Cells outside the grid are dropped, and a later cell at the same position replaces
			// an earlier one.
			if (cell.row >= 0 && cell.col >= 0 && cell.row < cgrid.length && cell.col < cgrid[0].length) {
				cgrid[cell.row][cell.col] = cell;
			}
		}
		// Fill empty grid positions with blank cells
		for (int x = 0; x < cgrid.length; x++) {
			for (int y = 0; y < cgrid[0].length; y++) {
				if (cgrid[x][y] == null) {
					// Fillers get no border colour, so buildStyle gives them border-style:none.
					cgrid[x][y] = new Cell2(table.context);
					cgrid[x][y].borderColor = null;
				}
			}
		}
		// Mark cells covered by a row or column span
		Cell2[][] c2grid = cgrid;
		for (int x = 0; x < c2grid.length; x++) {
			for (int y = 0; y < c2grid[0].length; y++) {
				if (c2grid[x][y].colSpan > 1 || c2grid[x][y].rowSpan > 1) {
					for (int i = 0; i < c2grid[x][y].rowSpan; i++) {
						for (int j = 0; j < c2grid[x][y].colSpan; j++) {
							if (i+j > 0 && x+i < c2grid.length && y+j < c2grid[x+i].length) {
								if (cgrid[x+i][y+j] != null) {
									cgrid[x+i][y+j].merged = c2grid[x][y];
									cgrid[x+i][y+j].colSpan = 1;
									cgrid[x+i][y+j].rowSpan = 1;
								}
							}
						}
					}
				}
			}
		}
		int firstVisibleRowIndex = 0, firstVisibleColIndex = 0;
		
		String paintStyle = null;
		pw.print("<table ");
		pw.print(buildStyle(table, paintStyle));
		pw.println(">");
		int rowIndex;
		Cell2 cell1;
		int maxRows = com.hg.util.NumberUtil.parseInt(SysMgr.getProperty("doc.maxHtmlTableRows", "5000"));
		int i, j;
		for (i = firstVisibleRowIndex, rowIndex = 0; i < cgrid.length && rowIndex < maxRows; rowIndex++, i++) {
			pw.println("<tr>");
			for (j = firstVisibleColIndex; j < cgrid[0].length; j++) {
				cell = cgrid[i][j];
				// Covered cells emit no td because the origin's span fills their slot. Computed
				// bounds are stored on the unwrapped element before it is rendered.
				if (cell.merged == null) {
					cell1 = cgrid[i][j];
					Rectangle br = table.cellBounds(cellWidths, cellHeights, cgrid, i, j);
					cell1.unwrap().width = br.width;
					cell1.unwrap().height = br.height;
					pw.print("<td ");
					if (cell1.rowSpan > 1) {
						pw.print(" rowspan=\"" + cell1.rowSpan + "\" ");
					}
					if (cell1.colSpan > 1) {
						pw.print(" colspan=\"" + cell1.colSpan + "\" ");
					} else {
						pw.print(" width=\"" + Math.round((double)cellHeights[j] / tableHeightDef * 100.0) + "%\" ");
					}
					DocElement elem2 = cgrid[i][j].unwrap();
					String paintStyle2 = null;
					pw.print(buildStyle(elem2, paintStyle2));
					pw.println(">");
					// Tables with more than four columns write their content in table mode, so
					// cell and rect elements are expanded rather than drawn as images.
					writeContent(pw, elem2, cgrid[0].length - firstVisibleColIndex > 4);
					pw.println("</td>");
				}
			}
			pw.println("</tr>");
		}
		pw.println("</table>");
	}
	
	private void writeElement(PrintWriter pw, DocElement elem) {
		writeContent(pw, elem, false);
	}	
	
	/**
	 * An element is expanded into its children when it does not render as an image, or when it is
	 * a cell or rect in table mode. Of the rest, only type img produces output.
	 */
	private void writeContent(PrintWriter pw, DocElement elem, boolean inTable) {
		String paintStyle;
		if (elem instanceof Group) {
			writeTable(pw, (Group)elem);
		} else if (elem instanceof HorizontalRule) {
			pw.println("<hr/>");
		} else {
			if (inTable && (elem.type.equals("cell") || elem.type.equals("rect")) || !DocElement.rendersAsImage(elem)) {
				writeChildren(pw, elem, inTable);
			} else {
				if (elem.type.equals("img")) {
					paintStyle = limitedImageSource(elem);
					// An empty source means the data URI cap was passed, so the image and its link
					// are skipped.
					if (paintStyle.length() > 0) {
						if (elem.link.length() > 0 && !elem.link.equals("$SIGN$")) {
							pw.print("<a href=" + encodeUrl(elem.link) + ">");
						}
						pw.print("<img " + (elem.radius == -1 ? " style=\"border-radius:100%;\" " : "") + " src=\"" + com.hg.util.TextUtils.escapeHtml(paintStyle) + "\" />");
						if (elem.link.length() > 0 && !elem.link.equals("$SIGN$")) {
							pw.println("</a>");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each data URI is counted, even one that gets dropped, so once a positive cap is passed this
	 * and every later data URI returns empty.
	 */
	private String limitedImageSource(DocElement elem) {
		String resultt = resolveImageSource(elem);
		long dbi = 0;
		if (resultt.startsWith("data:")) {
			dbi = resultt.length();
			dataUrlBytesTotal += dbi;
			if (maxDataUrlBytes > 0 && dataUrlBytesTotal > maxDataUrlBytes) {
				resultt = "";
			}
		}
		return resultt;
	}
	
	/**
	 * Image elements with a data, http or https source and no effect keep it, except data URIs
	 * over 102400 characters (other than GIF and SVG), which are re-encoded as JPEG, keeping the
	 * original if that fails. Everything else is rendered to a JPEG data URI.
	 */
	private String resolveImageSource(DocElement elem) {
		if (elem instanceof ImageElement && DocElement.rendersAsImage(elem)) {
			ImageElement ie = (ImageElement)elem;
			boolean urlResource = ie.src.startsWith("data:") || ie.src.startsWith("http:") || ie.src.startsWith("https:");
			if (urlResource && ie.effect.length() == 0) {
				if (ie.src.startsWith("data:") && !ie.src.startsWith("data:image/gif;") && !ie.src.startsWith("data:image/svg;")) {
					if (ie.src.length() > 200 * 512) {
						try {
							java.awt.image.BufferedImage img = ImageIO.read(new com.hg.util.DataUri(ie.src).openStream());
							return GraphicsUtil.encodeJpegDataUri(img, GraphicsUtil.defaultSize);
						} catch (Exception exc) {
							// Fall back to the original source
						}
					}
				}
				return ie.src;
			}
		}
		return GraphicsUtil.encodeJpegDataUri(DocElement.renderImage(elem, 8, GraphicsUtil.defaultSize), GraphicsUtil.defaultSize);
	}
		
	/**
	 * Runs with empty text or a font size of zero or less are skipped.
	 */
	private void writeTextRun(PrintWriter pw, DocParagraph paragraph, Block textRun) {
		if (textRun.text.indexOf("response") >= 0) {
			System.out.println(textRun.text);
		}
		if (textRun.text.length() > 0 && textRun.fontSize > 0) {
			StringBuffer sb = new StringBuffer("<span style=\"");
			if (textRun.verticalAlign != null) {
				if (textRun.verticalAlign.equals("top")) {
					sb.append("vertical-align:top;");
				} else if (textRun.verticalAlign.equals("center")) {
					sb.append("vertical-align:middle;");
				}
			}
			sb.append("font-size:" + textRun.fontSize + "px;");
			if (textRun.color != null && !textRun.color.equals(Color.black)) {
				sb.append("color:" + com.hg.util.ColorUtil.toHex(textRun.color) + ";");
			}
			if (textRun.background != null) {
				sb.append("background:" + com.hg.util.ColorUtil.toHex(textRun.background) + ";");
			}
			// 13 is the length of the opening span prefix, so a longer buffer holds a declaration.
			if (sb.length() > 13) {
				sb.append("\">");
			} else {
				sb.setLength(0);
				sb.append("<span>");
			}
			// Tags close in the reverse of this order so the nesting stays valid.
			if (textRun.bold) {
				sb.append("<b>");
			}
			if (textRun.italic) {
				sb.append("<i>");
			}
			if (textRun.underline > 0) {
				sb.append("<u>");
			}
			if (textRun.strike) {
				sb.append("<del>");
			}
			if (textRun.link.length() > 0) {
				sb.append("<a href=" + encodeUrl(textRun.link) + ">");
			}
			sb.append(com.hg.util.TextUtils.escapeHtml(textRun.getText()));
			if (textRun.link.length() > 0) {
				sb.append("</a>");
			}
			if (textRun.strike) {
				sb.append("</del>");
			}
			if (textRun.underline > 0) {
				sb.append("</u>");
			}
			if (textRun.italic) {
				sb.append("</i>");
			}
			if (textRun.bold) {
				sb.append("</b>");
			}
			sb.append("</span>");
			pw.print(sb.toString());
		}
	}
	
	/**
	 * Paragraphs keep the inTable flag, while other elements go through writeElement, which passes
	 * false; other Item types are ignored.
	 */
	private void writeChildren(PrintWriter pw, DocElement elem, boolean inTable) {
		DocParagraph cchild;
		Item chitem;
		for (int i = 0; i < elem.children.size(); i++) {
			chitem = (Item)elem.children.get(i);
			if (chitem instanceof DocParagraph) {
				cchild = (DocParagraph)chitem;
				writeParagraph(pw, cchild, inTable);
			} else if (chitem instanceof DocElement) {
				writeElement(pw, (DocElement)chitem);
			}
		}
	}
	
	/**
	 * Returns the HTML-escaped URL wrapped in double quotes, ready to follow href=.
	 */
	private String encodeUrl(String url) {
		url = "\"" + com.hg.util.TextUtils.escapeHtml(url) + "\"";
		return url;
	}
}
