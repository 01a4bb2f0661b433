/*
 * Turns one parsed XML document into a DocumentContext of paragraphs, text blocks, cell groups and
 * form fields. read2 picks a path by the root element's name. A word document goes through
 * readBlocks, which walks paragraphs, tables, sections and content controls and recurses into
 * cells and text boxes. A workbook goes through readSpreadsheet, readWorksheet and readCell and
 * becomes one Group per worksheet, while a flat package is zipped again in memory and handed to
 * PackageReader. The paragraph path reads the styleElement field, so read2 sets it before
 * readBlocks runs, and a root with any other name returns the fresh context with nothing added
 * here.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.TextUtils;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Reads one XML document into a DocumentContext, choosing the reader by the root element's name.
 * Each read replaces the document and styleElement fields, so two reads must not run on one
 * instance at the same time.
 */
public class OfficeXmlParser
{
	/**
	 * The styles element of the word document being read, searched by applyParagraphProperties;
	 * when it is null, paragraph styles are not looked up at all.
	 */
	private Element styleElement;
	/**
	 * Context that elements created during the current read are bound to; readContentControl also
	 * reads its layout's print area for full-width fields.
	 */
	private DocumentContext document;
	/**
	 * Grid column widths come in twips, and integer division by 15 turns them into pixels, e.g.
	 * 1440 twips become 96.
	 */
	private final static int TWIPS_PER_PIXEL = 15;

	/**
	 * underlineStyleIndex turns one of these names into its 1-based position as a string, so
	 * "double" becomes "2".
	 */
	private static final String[] BORDER_STYLES =
	{ "single", "double", "thick", "dotted", "dash", "dotDash", "dotDotDash", "wave" };

	/**
	 * Reads the whole stream before it looks at the root, so a parse failure throws before any
	 * field changes; the SAX reader's and PackageReader's exceptions pass through unchanged.
	 */
	public DocumentContext read2(InputStream stream) throws Exception
	{
		Element rootElement = XmlUtil.createSAXReader().read(stream).getRootElement();

		// Made before the branches because readSpreadsheet writes into this same object and the
		// word path hangs its layers on it.
		this.document = new DocumentContext();

		if(rootElement.getName().equals("wordDocument"))
		{
			Element docPropsElm = rootElement.element("DocumentProperties");
			if(docPropsElm != null)
			{
				// Each pair is the attribute key to store and the child element to read; only
				// children that are present are copied, so a missing Title leaves no "title" key.
				String properties[][] =
				{
						{ "title","Title" },
						{ "author","Author" }
				};
				for (int i = 0; i < properties.length; i++)
				{
					if(docPropsElm.element(properties[i][1]) != null)
					{
						this.document.attributes.put(properties[i][0], docPropsElm.element(properties[i][1]).getText());
					}
				}
			}

			// Must be set before readBlocks, because readParagraph passes this field on to resolve
			// pStyle references.
			this.styleElement = rootElement.element("styles");

			Element bodyElement = rootElement.element("body");
			if(bodyElement != null)
			{
				// A temporary container collects the top-level paragraphs; only after
				// DocElement.finish are its children moved into the primary layers.
				DocElement box = new DocElement(this.document);
				this.readBlocks(bodyElement,box);
				DocElement.finish(box);
				this.document.primaryLayers.addAll(box.children);
			}
		}
		else if(rootElement.getName().equals("Workbook"))
		{
			this.document = this.readSpreadsheet(rootElement);
		}

		else if(rootElement.getName().equals("package"))
		{
			this.document = this.readPackage(rootElement);
		}
		return this.document;
	}

	/**
	 * Marks the context as a table view with an autosizing body, copies title and author, builds a
	 * style map keyed by style ID, then adds each worksheet's Group, wrapped in its own paragraph,
	 * to the primary layers in source order.
	 */
	private DocumentContext readSpreadsheet(Element workbookElm)
	{
		this.document.attributes.put("view", "table");
		this.document.bodyLayer.sizeMode = "autosize";

		Element docPropsElm = workbookElm.element("DocumentProperties");
		if(docPropsElm != null)
		{
			String properties[][] =
			{
					{ "title","Title" },
					{ "author","Author" }
			};
			for (int i = 0; i < properties.length; i++)
			{
				if(docPropsElm.element(properties[i][1]) != null)
				{
					this.document.attributes.put(properties[i][0], docPropsElm.element(properties[i][1]).getText());
				}
			}
		}

		// Maps a style ID to a map with the keys align, valign, fontSize, fontColor and fillColor;
		// a Style element without an ID is stored under the null key.
		Map styles = new HashMap();
		Element elmStyles = workbookElm.element("Styles");
		if(elmStyles != null)
		{
			Iterator iter = elmStyles.elementIterator("Style");
			new HashMap();
			while(iter.hasNext())
			{
				Element styleElm = (Element) iter.next();
				Map style = new HashMap();
				styles.put(styleElm.attributeValue("ID"), style);

				Element alignElm = styleElm.element("Alignment");
				if(alignElm != null)
				{
					// Lower-cased so a value such as "Center" is stored as "center"; a missing
					// attribute is stored as an empty string.
					style.put("align", alignElm.attributeValue("Horizontal", "").toLowerCase());
					style.put("valign", alignElm.attributeValue("Vertical", "").toLowerCase());
				}
				Element fontElm = styleElm.element("Font");
				if(fontElm != null)
				{
					// Size is in points with a default of 9, and times 4/3 gives pixels, e.g. Size
					// 12 is stored as "16.0".
					style.put("fontSize",
							String.valueOf(NumberUtil.parseDouble(fontElm.attributeValue("Size", "9")) * 4.0 / 3.0));
					style.put("fontColor", fontElm.attributeValue("Color", "#000000"));
				}
				Element interiorElm = styleElm.element("Interior");
				if(interiorElm != null)
				{
					// Stored as a Color object rather than text, with null passed to ColorUtil as
					// the fallback; readCell casts it back to Color.
					style.put("fillColor", ColorUtil.parseColor(interiorElm.attributeValue("Color"), null));
				}
			}
		}

		Iterator iter = workbookElm.elementIterator("Worksheet");
		while(iter.hasNext())
		{
			// Each sheet gets its own paragraph, so sheets stay separate top-level layers.
			Group ref = this.readWorksheet((Element) iter.next(), styles);
			DocParagraph p = new DocParagraph(this.document);
			p.children.add(ref);
			this.document.primaryLayers.add(p);
		}
		return this.document;
	}

	/**
	 * Builds a Group named after the sheet, with comma-separated column widths, comma-separated
	 * row heights and one Cell2 per Cell element. A sheet without a Table yields an empty group
	 * that still carries the name.
	 */
	private Group readWorksheet(Element wsElm, Map styles)
	{
		Group blockRef = new Group(this.document);

		Element tableElement = wsElm.element("Table");
		blockRef.name = wsElm.attributeValue("Name", "");
		if(tableElement == null)
			return blockRef;

		StringBuffer buf = new StringBuffer();
		// A Column without Width counts as 96, e.g. two columns with Width 50 and none give
		// "50,96".
		Iterator coliter = tableElement.elementIterator("Column");
		while(coliter.hasNext())
		{
			if(buf.length() > 0)
			{
				buf.append(",");
			}
			buf.append(((Element) coliter.next()).attributeValue("Width", String.valueOf(96)));
		}
		blockRef.colWidths = buf.toString();
		buf.setLength(0);

		// rowIndex is the 0-based row now being filled; buf is reused to collect one height per
		// row, rows skipped by Index included.
		Iterator rowIter = tableElement.elementIterator("Row");
		int rowIndex = 0;
		while(rowIter.hasNext())
		{
			Element rowElm = (Element) rowIter.next();
			// A Row's 1-based Index skips rows; the skipped ones get the default height.
			int next = NumberUtil.parseInt(rowElm.attributeValue("Index", String.valueOf(rowIndex + 1))) - 1;
			// E.g. rowIndex 2 and Index 5 append 24 twice for rows 2 and 3, and row 4 then gets
			// this row's height; an Index at or below the current row adds nothing, and the row is
			// placed at rowIndex.
			for(; rowIndex < next; rowIndex++)
			{
				buf.append(buf.length() > 0 ? "," : "").append(24);
			}
			if(buf.length() > 0)
			{
				buf.append(",");
			}
			buf.append(rowElm.attributeValue("Height", String.valueOf(24)));

			Iterator cellIter = rowElm.elementIterator("Cell");
			// column is the next free 0-based column in this row, and an unindexed cell takes it.
			int column = 0;
			while(cellIter.hasNext())
			{
				Element cellElm = (Element) cellIter.next();
				Cell2 cell = this.readCell(cellElm, styles);
				// A cell without Index follows the one before it.
				if(cellElm.attributeValue("Index") == null)
				{
					cell.col = column;
				}
				// Steps past merged columns, e.g. a cell at column 2 with MergeAcross 1 spans 2,
				// so the next unindexed cell lands at column 4.
				column = cell.col + cell.colSpan;
				// The row comes from the loop position and not from the cell, so MergeDown changes
				// only rowSpan and never shifts later rows.
				cell.row = rowIndex;
				blockRef.children.add(cell);
			}
			rowIndex += 1;
		}
		blockRef.rowHeights = buf.toString();
		return blockRef;
	}

	/**
	 * Builds one Cell2 with its position and spans; readWorksheet may replace col and always sets
	 * row afterwards.
	 */
	private Cell2 readCell(Element cellElm, Map styles)
	{
		Cell2 cell = new Cell2(this.document);
		// Index is 1-based in the source and the column is 0-based. MergeAcross and MergeDown
		// count the cells merged in besides this one.
		cell.col = NumberUtil.parseInt(cellElm.attributeValue("Index", "1")) - 1;
		cell.colSpan = NumberUtil.parseInt(cellElm.attributeValue("MergeAcross", "0")) + 1;
		cell.rowSpan = NumberUtil.parseInt(cellElm.attributeValue("MergeDown", "0")) + 1;

		Element dataElm = cellElm.element("Data");
		// A missing or unknown StyleID gives a null style, and the cell is left unstyled.
		Map style = (Map) styles.get(cellElm.attributeValue("StyleID", ""));

		// A cell without Data gets no paragraph, and its style, fill colour included, is not
		// applied.
		if(dataElm != null)
		{
			DocParagraph paragraph = new DocParagraph(this.document);
			cell.children.add(paragraph);

			Block block = paragraph.getBlock();
			block.text = dataElm.getText();
			if(style != null)
			{
				paragraph.align = MapUtil.getString(style, "align", "left");
				cell.verticalAlign = MapUtil.getString(style, "valign", "top");
				cell.background = (Color) MapUtil.get(style, "fillColor", (Object) null);
				block.fontSize = MapUtil.getInt(style, "fontSize", XFont.defaultFontSize);
				block.color = ColorUtil.parseColor(MapUtil.getString(style, "fontColor", ""), Color.black);
			}
		}
		return cell;
	}

	// Repacks the parts of a flat package into a zip archive and reads that archive.
	private DocumentContext readPackage(Element packageElm) throws Exception
	{
		// The whole archive is built in memory, and PackageReader sees it only after every part
		// has been written.
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		ZipOutputStream zipOutput = new ZipOutputStream(byteOutput);
		Iterator partIter = packageElm.elementIterator();
		while(partIter.hasNext())
		{
			Element partElm = (Element) partIter.next();
			if(partElm.getName().equals("part"))
			{
				String name = partElm.attributeValue("name", "");
				String filePath = name;
				// Only parts whose name begins with "/" become zip entries, without that slash,
				// e.g. "/word/document.xml" becomes "word/document.xml"; other parts are skipped.
				if(name.startsWith("/"))
				{
					filePath = name.substring(1);
					ZipEntry zipEntry = new ZipEntry(filePath);
					zipOutput.putNextEntry(zipEntry);

					// An xmlData part carries its first child element, written out as UTF-8 text;
					// a binaryData part carries base64 text that is decoded into the entry.
					Element xmlDataElm = partElm.element("xmlData");
					if(xmlDataElm != null)
					{
						Element rElm = (Element) xmlDataElm.elementIterator().next();
						if(rElm != null)
						{
							zipOutput.write(rElm.asXML().getBytes("utf-8"));
							zipOutput.flush();
						}
						// The continue skips the binaryData check, so a part with xmlData never
						// gets binary content too.
						continue;
					}

					Element binaryDataElm = partElm.element("binaryData");
					if(binaryDataElm != null)
					{
						zipOutput.write(TextUtils.decodeBase64(binaryDataElm.getTextTrim()));
						zipOutput.flush();
					}
				}
			}
		}
		zipOutput.flush();
		// Closing writes the zip's central directory, so the byte array is complete only after
		// this call.
		zipOutput.close();

		// The context PackageReader returns replaces the one read2 created, and read2 stores it in
		// the document field.
		return new PackageReader().read3(new ByteArrayInputStream(byteOutput.toByteArray()));
	}

	/**
	 * Appends to box one item per known child of a body-like element: p goes to readParagraph, tbl
	 * becomes a paragraph holding a Group of cells, sect and sub-section are read in place, and
	 * sdt becomes a paragraph holding a form field. Other children are ignored, and a null element
	 * adds nothing. Table cells and text boxes call back into this method, so nested content is
	 * read the same way.
	 */
	private void readBlocks(Element bodyElement, DocElement box)
	{
		if(bodyElement == null)
		{
			return;
		}

		Iterator elementIterator = bodyElement.elementIterator();
		while(elementIterator.hasNext())
		{
			Element elm = (Element) elementIterator.next();
			String key = elm.getName();

			if(key.equals("p"))
			{
				this.readParagraph(box, elm);
			}

			else if(key.equals("tbl"))
			{
				DocParagraph cellParagraph = new DocParagraph(box.context);

				Element tblPrElm = elm.element("tblPr");
				// Both flags start true. insideH with val "none" clears h_vborder_remove and
				// insideV with "none" clears h_hlr_remove; tblPr without tblBorders and without
				// tblStyle clears both, while a missing tblPr keeps both. applyCellBorders turns
				// the flags into default cell edges.
				boolean h_vborder_remove = true;
				boolean h_hlr_remove = true;
				if(tblPrElm != null)
				{
					Element bordersElm = tblPrElm.element("tblBorders");
					if(bordersElm != null)
					{
						if(bordersElm.element("insideH") != null
								&& bordersElm.element("insideH").attributeValue("val", "").equals("none"))
						{
							h_vborder_remove = false;
						}
						if(bordersElm.element("insideV") != null
								&& bordersElm.element("insideV").attributeValue("val", "").equals("none"))
						{
							h_hlr_remove = false;
						}
					}
					else if(tblPrElm.element("tblStyle") == null)
					{
						h_vborder_remove = false;
						h_hlr_remove = false;
					}
				}

				box.children.add(cellParagraph);
				Group cellBlock = new Group(box.context);
				cellParagraph.children.add(cellBlock);

				Iterator rowIter = elm.elementIterator();
				int rowPos = 0;
				int h_u = 0;
				// Every row starts at 24; the autoheight reload at the end of the table sets the
				// real heights.
				StringBuffer rowHeights = new StringBuffer();
				StringBuffer columnWidths = new StringBuffer();

				// Widths come from the table grid in twips, e.g. gridCol values 2000 and 3000 give
				// "133,200" and a total width of 333.
				List gridItems = elm.selectNodes("w:tblGrid/w:gridCol/@w:w");
				int width = 0;
				for (int i = 0; i < gridItems.size(); i++)
				{
					if(i > 0)
					{
						columnWidths.append(",");
					}
					int pixel = Integer.parseInt(((Node) gridItems.get(i)).getText()) / OfficeXmlParser.TWIPS_PER_PIXEL;
					columnWidths.append(pixel);
					width += pixel;
				}

				// Maps a column to the cell that opened a vertical merge there; it lives for the
				// whole table, so a continuation cell extends the latest restart seen in its
				// column.
				Map rowSeg = null;
				while(rowIter.hasNext())
				{
					Element rowElm = (Element) rowIter.next();
					if(!rowElm.getName().equals("tr"))
					{
						continue;
					}

					// p is the next grid column to use in this row.
					int p = 0;
					if(rowHeights.length() > 0)
					{
						rowHeights.append(",");
					}
					rowHeights.append(24);

					Iterator cellIter = rowElm.elementIterator();
					Cell2 cellRef = null;
					while(cellIter.hasNext())
					{
						Element cellElm = (Element) cellIter.next();
						ColumnFormat controlField = null;
						// A content control around a cell turns it into a form field, while the
						// cell itself is found at sdtContent/tc; without such a tc the whole
						// control is dropped.
						if(cellElm.getName().equals("sdt"))
						{
							controlField = this.readContentControl(cellElm);
							cellElm = this.selectPath(cellElm, "sdtContent/tc");
							if(cellElm == null)
							{
								continue;
							}
						}

						if(cellElm.getName().equals("tc"))
						{
							if(controlField != null)
							{
								// When the cell holds a content control, it is constructed from
								// that field instead of from the document.
								cellRef = new Cell2(controlField);
							}
							else
							{
								cellRef = new Cell2(this.document);
							}
							cellRef.sizeMode = "autoheight";
							cellBlock.children.add(cellRef);

							cellRef.row = rowPos;
							cellRef.col = p;

							// The cell's content is read recursively first, so any paragraphs and
							// nested tables are in place before borders are applied.
							this.readBlocks(cellElm, cellRef);
							this.applyCellBorders(cellRef, cellElm, h_vborder_remove, h_hlr_remove);

							// A gridSpan moves p by its value, e.g. a cell at column 1 spanning 2
							// puts the next cell at column 3.
							Element gridSpan = (Element) cellElm.selectSingleNode("w:tcPr/w:gridSpan");
							if(gridSpan != null)
							{
								cellRef.colSpan = NumberUtil.parseInt(gridSpan.attributeValue("val"));
								p += cellRef.colSpan;
							}
							else
							{
								p += 1;
							}

							// A vMerge with val "restart" records this cell as the origin for its
							// column; any other vMerge adds one row to that column's origin, if
							// one exists, and the cell itself stays in the group.
							Element vMerge = (Element) cellElm.selectSingleNode("w:tcPr/w:vMerge");
							if(vMerge != null)
							{
								if(vMerge.attributeValue("val", "").equals("restart"))
								{
									if(rowSeg == null)
									{
										rowSeg = new HashMap();
									}
									rowSeg.put(new Integer(cellRef.col), cellRef);
									// Ends only this cell's handling; the row loop goes on with
									// the next cell.
									continue;
								}
								else
								{
									if(rowSeg != null && rowSeg.containsKey(new Integer(cellRef.col)))
									{
										Cell2 originRef = (Cell2) rowSeg.get(new Integer(cellRef.col));
										originRef.rowSpan++;
									}
								}
							}
						}
					}
					// Counts only tr elements, so other children of the table never take up a row.
					rowPos++;
				}
				cellBlock.rowHeights = rowHeights.toString();
				cellBlock.colWidths = columnWidths.toString();
				cellBlock.width = width;
				// prepare runs with the grid set; reloadValues then runs while sizeMode is
				// autoheight, and the mode is set to normal afterwards, the same sequence used for
				// text boxes in addRuns.
				cellBlock.prepare();
				cellBlock.sizeMode = "autoheight";
				cellBlock.reloadValues();
				cellBlock.sizeMode = "normal";
			}

			else if(key.equals("sect"))
			{
				// Section content goes straight into the current box, so sections leave no
				// container of their own.
				this.readBlocks(elm, box);
			}

			else if(key.equals("sub-section"))
			{
				this.readBlocks(elm, box);
			}

			else if(key.equals("sdt"))
			{
				// A null field, from a missing sdtPr or a bound or document-part control, adds
				// nothing at all.
				ColumnFormat cf = this.readContentControl(elm);
				if(cf != null)
				{
					DocParagraph p = new DocParagraph(box.context);
					box.children.add(p);
					p.children.add(cf);
				}
			}
		}
	}

	/**
	 * Sets cellRef.border to eight characters: flags for left, top, right and bottom, then four
	 * zeros. The table flags give the defaults, and each side listed in tcBorders overrides its
	 * flag, "nil" clearing it and any other val setting it; e.g. both flags true and a left side
	 * of "nil" give "01110000". A cell without tcPr keeps its border and background.
	 */
	private void applyCellBorders(Cell2 cellRef, Element cellElement, boolean h_vborder_remove,
			boolean h_hlr_remove)
	{
		Element tcPrElm = cellElement.element("tcPr");
		if(tcPrElm != null)
		{
			// left,top,right,bottom
			String[] border;
			if(h_hlr_remove && h_vborder_remove)
			{
				border = "1,1,1,1".split(",");
			}
			else if(!h_hlr_remove && !h_vborder_remove)
			{
				border = "0,0,0,0".split(",");
			}
			else if(h_hlr_remove)
			{
				// Only h_hlr_remove set gives left and right edges; the last case, only
				// h_vborder_remove set, gives top and bottom.
				border = "1,0,1,0".split(",");
			}
			else
			{
				border = "0,1,0,1".split(",");
			}

			Element tcBordersElm = tcPrElm.element("tcBorders");
			if(tcBordersElm != null)
			{
				String[] borders = "left,top,right,bottom".split(",");
				for (int i = 0; i < borders.length; i++)
				{
					if(tcBordersElm.element(borders[i]) != null)
					{
						if(tcBordersElm.element(borders[i]).attributeValue("val", "").equals("nil"))
						{
							border[i] = "0";
						}
						else
						{
							border[i] = "1";
						}
					}
				}
			}
			cellRef.border = (border[0] + border[1] + border[2] + border[3] + "0000");

			Element shadingElm = tcPrElm.element("shd");
			if(shadingElm != null)
			{
				// fill may lack a leading '#', which parseColor adds on a second attempt.
				cellRef.background = this.parseColor(shadingElm.attributeValue("fill"), null);
			}
		}
	}

	/**
	 * Builds one paragraph from a p-like element: paragraph and style properties first, then runs,
	 * including runs inside hyperlink and ins, and content controls. An empty paragraph gets a
	 * placeholder Block, and the heading level is then checked against text width and font size.
	 */
	public void readParagraph(DocElement box, Element pElement)
	{
		DocParagraph paragraph = new DocParagraph(box.context);

		Element pPr = pElement.element("pPr");
		Element runProperties = null;

		if(pPr != null)
		{
			runProperties = this.applyParagraphProperties(paragraph, pPr, this.styleElement);
		}

		// Zero spacing, whether never set or computed as 0, becomes 4.
		if(paragraph.spacing == 0)
		{
			paragraph.spacing = 4;
		}

		// Added to box before the runs are read, so a page break in a run can find the paragraph
		// before this one at size minus two.
		box.children.add(paragraph);
		Iterator elmIter = pElement.elementIterator();
		while(elmIter.hasNext())
		{
			Element elm = (Element) elmIter.next();
			if(elm.getName().equals("hyperlink") || elm.getName().equals("ins"))
			{
				// Only direct w:r children of the hyperlink or ins are read.
				List runs = elm.selectNodes("w:r");
				for (int i = 0; i < runs.size(); i++)
				{
					this.addRuns(box, runProperties, paragraph, (Element) runs.get(i));
				}
				continue;
			}
			if(elm.getName().equals("r"))
			{
				this.addRuns(box, runProperties, paragraph, elm);
			}
			else if(elm.getName().equals("sdt"))
			{
				ColumnFormat cf = this.readContentControl(elm);
				if(cf != null)
				{
					paragraph.children.add(cf);
				}
			}
		}
		if(paragraph.children.size() == 0)
		{
			// The empty Block keeps a paragraph with no content on a line of its own.
			paragraph.children.add(new Block(box.context));
		}

		// A low outline level only stays for short text with a large font.
		if(paragraph.headingLevel < 3)
		{
			boolean h_normal = true;
			// Characters above code 255 count twice, e.g. "AB" and two CJK characters give 6.
			// h_normal stays true unless a Block has a font size over 16.
			int h_str_width = 0;
			for (int i = 0; i < paragraph.children.size(); i++)
			{
				if(paragraph.children.get(i) instanceof Block)
				{
					Block block2 = (Block) paragraph.children.get(i);
					if(block2.fontSize > 16)
					{
						h_normal = false;
					}
					for (int j = 0; j < block2.text.length(); j++)
					{
						h_str_width += (block2.text.charAt(j) > 255 ? 2 : 1);
					}
				}
			}

			// E.g. a level-1 paragraph with 70 width units is cleared, while a level-2 paragraph
			// with font size 20 and width 10 keeps its level.
			if(h_normal || h_str_width >= 60)
			{
				paragraph.headingLevel = 0;
			}
		}

		if(paragraph.headingLevel > 0)
		{
			for (int i = 0; i < paragraph.children.size(); i++)
			{
				// Every child of a heading paragraph, images and form fields included, is cast to
				// Item and given centered vertical alignment.
				Item item2 = (Item) paragraph.children.get(i);
				item2.setAttribute("valign", "center");
			}
		}
	}

	/**
	 * Applies the referenced paragraph style's pPr first, then the paragraph's own properties, so
	 * direct settings win. The recursive call passes null styles, so style properties are resolved
	 * one level deep. Returns the style's rPr, which addRuns uses as base run properties, or null.
	 */
	private Element applyParagraphProperties(DocParagraph paragraph, Element pPr, Element styleElement)
	{
		Element runProperties = null;
		if(styleElement != null)
		{
			Element pStyle = pPr.element("pStyle");
			if(pStyle != null)
			{
				// The styleId is put into the XPath as written, and the // search runs over the
				// whole document that the styles element belongs to.
				Element styleRef = (Element) styleElement.selectSingleNode("//w:style[@w:type=\"paragraph\" and @w:styleId=\""
						+ pStyle.attributeValue("val") + "\"]");
				if(styleRef != null)
				{
					runProperties = styleRef.element("rPr");
					if(styleRef.element("pPr") != null)
					{
						this.applyParagraphProperties(paragraph, styleRef.element("pPr"), null);
					}
				}
			}
		}

		Iterator iter = pPr.elementIterator();
		while(iter.hasNext())
		{
			Element elm = (Element) iter.next();
			if(elm.getName().equals("ind"))
			{
				if(elm.attributeValue("left", "").length() > 0)
				{
					// left is in twentieths of a point, divided by 20 in integer math, e.g. 720
					// gives 36.
					paragraph.indent = (Integer.parseInt(elm.attributeValue("left")) / 20);
				}

			}
			else if(elm.getName().equals("jc"))
			{
				// Any val other than center, right or distribute, a missing one included, leaves
				// "justify".
				paragraph.align = "justify";
				if("center".equals(elm.attributeValue("val")))
				{
					paragraph.align = "center";
				}
				else if("right".equals(elm.attributeValue("val")))
				{
					paragraph.align = "right";
				}
				else if("distribute".equals(elm.attributeValue("val")))
				{
					paragraph.align = "distribute";
				}
			}
			else if(elm.getName().equals("shd"))
			{
				paragraph.background = this.parseColor(elm.attributeValue("fill"), null);
			}
			else if(elm.getName().equals("outlineLvl"))
			{
				// outlineLvl is 0-based while headingLevel is 1-based; a missing val gives level
				// 1.
				paragraph.headingLevel = (NumberUtil.parseInt(elm.attributeValue("val", "0")) + 1);
			}
			else if(elm.getName().equals("spacing"))
			{
				// before plus after, in twentieths of a point, divided by 15 and truncated, e.g.
				// 120 and 240 give 24.
				paragraph.spacing = ((int) ((NumberUtil.parseDouble(elm.attributeValue("before", "0"))
						+ NumberUtil.parseDouble(elm.attributeValue("after", "0"))) / 15.0));
			}
		}
		return runProperties;
	}

	/**
	 * Merges the style's run properties with the run's own rPr, read second so its values replace
	 * those of the same key. Each t child then becomes a Block, br a line break or a page-break
	 * flag, pict binary data an image, and a text box inside AlternateContent a nested DocElement
	 * read through readBlocks.
	 */
	private void addRuns(DocElement box, Element paragraphRuns, DocParagraph paragraph, Element runs)
	{
		Map parameters = new HashMap();
		this.readRunProperties(parameters, paragraphRuns);
		this.readRunProperties(parameters, runs.element("rPr"));

		Iterator iter = runs.elementIterator();
		while(iter.hasNext())
		{
			Element elm = (Element) iter.next();
			if(elm.getName().equals("t"))
			{
				Block block2 = new Block(this.document);
				block2.setText(elm.getText());

				if(parameters.containsKey("bold"))
				{
					block2.bold = true;
				}
				if(parameters.containsKey("italic"))
				{
					block2.italic = true;
				}
				if(parameters.containsKey("fontColor"))
				{
					block2.color = ((Color) parameters.get("fontColor"));
				}
				if(parameters.containsKey("backColor"))
				{
					block2.background = ((Color) parameters.get("backColor"));
				}

				// Subscript and superscript halve the size in integer math, e.g. 21 becomes 10;
				// only superscript also aligns the block to the top.
				int fontSize = MapUtil.getInt(parameters, "fontSize", XFont.defaultFontSize);
				if(parameters.containsKey("vertAlign"))
				{
					if("subscript".equals(parameters.get("vertAlign")))
					{
						fontSize /= 2;
					}
					else if("superscript".equals(parameters.get("vertAlign")))
					{
						fontSize /= 2;
						block2.verticalAlign = "top";
					}
				}

				block2.fontName = MapUtil.getString(parameters, "fontName", XFont.defaultFontName);
				block2.fontSize = fontSize;
				block2.strike = parameters.containsKey("throughline");
				block2.underline = MapUtil.getInt(parameters, "underline", 0);
				// A missing or empty underline colour gives null.
				block2.underlineColor = parseColor(MapUtil.getString(parameters, "underlineColor", ""), null);
				block2.shadow = parameters.containsKey("shadow");
				block2.emphasis = parameters.containsKey("stress");

				paragraph.children.add(block2);
			}
			else if(elm.getName().equals("br"))
			{
				// A page break adds nothing to this paragraph; it marks the item just before the
				// current paragraph in box, cast to DocParagraph, and does nothing when there is
				// none.
				if(elm.attributeValue("type", "").equals("page"))
				{
					if(box != null)
					{
						if(box.children.size() > 1)
						{
							DocParagraph prevItem = (DocParagraph) box.children.get(box.children.size() - 2);
							prevItem.pageBreak = true;
						}
					}
				}
				else
				{
					Block lineBreak = new Block(this.document);
					lineBreak.text = "\n";
					paragraph.children.add(lineBreak);
				}
			}
			else if(elm.getName().equals("pict"))
			{
				Element binElm = elm.element("binData");
				if(binElm != null)
				{
					String str = binElm.getText().trim();
					if(str.length() > 0)
					{
						ImageElement imgRef = new ImageElement(this.document);
						// The base64 text is wrapped as a PNG data URI, whatever image format it
						// holds.
						imgRef.src = "data:image/png;base64,"+str;
						paragraph.children.add(imgRef);
					}
				}
			}
			else if(elm.getName().equals("AlternateContent"))
			{
				Element fallbackElm = this.selectPath(elm, "Fallback/pict");
				if(fallbackElm == null)
				{
					continue;
				}

				// Only the first shape holding a text box is read.
				Iterator fallbackIter = fallbackElm.elementIterator();
				while(fallbackIter.hasNext())
				{
					Element pictElm = (Element) fallbackIter.next();
					if(pictElm.element("textbox") == null)
					{
						continue;
					}

					Element contentElm = pictElm.element("textbox").element("txbxContent");
					if(contentElm != null)
					{
						// The text box is read in autosize mode and reloaded, then set to normal
						// before it joins the paragraph.
						DocElement subbox = new DocElement(this.document);
						subbox.sizeMode = "autosize";
						this.readBlocks(contentElm, subbox);
						subbox.reloadValues();
						subbox.sizeMode = "normal";
						paragraph.children.add(subbox);
					}
					break;
				}
			}
		}
	}

	/**
	 * Adds keys to parameters from the children of rPr; a null rPr adds nothing. Toggles such as
	 * b, i, strike, shadow and em count as on unless val is "0". Calls only add or overwrite keys
	 * and never remove one.
	 */
	private void readRunProperties(Map parameters, Element rPrElm)
	{
		if(rPrElm == null)
		{
			return;
		}

		Iterator iter = rPrElm.elementIterator();
		while(iter.hasNext())
		{
			Element rprElm = (Element) iter.next();
			if(rprElm.getName().equals("rFonts"))
			{
				// The eastAsia font is taken, else the ascii one.
				parameters.put("fontName",rprElm.attributeValue("eastAsia", rprElm.attributeValue("ascii")));
			}
			else if(rprElm.getName().equals("b"))
			{
				if(!rprElm.attributeValue("val", "").equals("0"))
					parameters.put("bold", "true");
			}
			else if(rprElm.getName().equals("i"))
			{
				if(!rprElm.attributeValue("val", "").equals("0"))
					parameters.put("italic", "true");
			}
			else if(rprElm.getName().equals("strike"))
			{
				if(!rprElm.attributeValue("val", "").equals("0"))
					parameters.put("throughline", "true");
			}
			else if(rprElm.getName().equals("u"))
			{
				String val = rprElm.attributeValue("val", "");
				if(val.length() > 0 && !val.equals("none"))
				{
					// The underline key holds the 1-based index from underlineStyleIndex, so an
					// unknown style name counts as style 1.
					parameters.put("underline",underlineStyleIndex(val));
					parameters.put("underlineColor",rprElm.attributeValue("color", ""));
				}
			}
			else if(rprElm.getName().equals("shadow"))
			{
				if(!rprElm.attributeValue("val", "").equals("0"))
					parameters.put("shadow", "true");
			}
			else if(rprElm.getName().equals("em"))
			{
				if(!rprElm.attributeValue("val", "").equals("0"))
					parameters.put("stress", "true");
			}
			else if(rprElm.getName().equals("color"))
			{
				// An unparseable color falls back to black, and an unparseable highlight to white.
				parameters.put("fontColor",parseColor(rprElm.attributeValue("val"), Color.BLACK));
			}
			else if(rprElm.getName().equals("highlight"))
			{
				parameters.put("backColor",parseColor(rprElm.attributeValue("val"), Color.WHITE));
			}
			else if(rprElm.getName().equals("vertAlign"))
			{
				parameters.put("vertAlign",rprElm.attributeValue("val"));
			}
			else if(rprElm.getName().equals("sz"))
			{
				// sz is in half-points; dividing by 1.5 gives pixels, e.g. 24 half-points, 12 pt,
				// are stored as "16.0".
				parameters.put("fontSize",String.valueOf(NumberUtil.parseDouble(rprElm.attributeValue("val"))/1.5));
			}
		}
	}

	/**
	 * Turns a content control into a ColumnFormat form field, or returns null when sdtPr is
	 * missing or the control is data-bound or a document part. The first match in the order
	 * dropDownList, comboBox, picture, checkbox, date, text sets the kind, and anything else
	 * becomes "html". Fields are 180 by 24 unless the kind sets a size; image, textarea and html
	 * take the full print-area width.
	 */
	private ColumnFormat readContentControl(Element sdtElement)
	{
		Element pr = sdtElement.element("sdtPr");
		if(pr == null)
		{
			return null;
		}
		if(pr.element("dataBinding") != null || pr.element("docPartObj") != null)
		{
			return null;
		}
		String valueList = "";
		String type = null;

		int width = 180;
		int height = 24;

		if(pr.element("dropDownList") != null)
		{
			type = "combo";
			valueList = this.readDropDownItems(pr.element("dropDownList"));
		}
		else if(pr.element("comboBox") != null)
		{
			type = "combo";
			valueList = this.readDropDownItems(pr.element("comboBox"));
		}
		else if(pr.element("picture") != null)
		{
			type = "image";
			width = this.document.getLayout().getPrintArea().width;
			height = 240;
		}
		else if(pr.element("checkbox") != null)
		{
			type = "check";
			width = 24;
			height = 24;
			valueList = "true,";
		}
		else if(pr.element("date") != null)
		{
			type = "date";
		}
		else if(pr.element("text") != null)
		{
			if(pr.element("text").attributeValue("multiLine", "").equals("1"))
			{
				type = "textarea";
				width = this.document.getLayout().getPrintArea().width;
				height = 120;
			}
			else
			{
				type = "text";
			}
		}
		else
		{
			type = "html";
			width = this.document.getLayout().getPrintArea().width;
			height = 120;
		}

		if(type != null)
		{
			ColumnFormat cf = new ColumnFormat(this.document);
			Element alias = pr.element("alias");
			if(alias != null)
			{
				cf.name = alias.attributeValue("val", "");
			}
			else
			{
				// Without an alias the name is "x" followed by the id, e.g. id 5 gives "x5".
				cf.name = ("x" + pr.element("id").attributeValue("val"));
			}

			// A lock with any value other than sdtLocked unlocks the field; without a lock element
			// the default is kept.
			if(pr.element("lock") != null && !pr.element("lock").attributeValue("val", "").equals("sdtLocked"))
			{
				cf.locked=false;
			}
			cf.kind = type;
			cf.options = valueList;
			cf.width = width;
			cf.height = height;

			if(type.equals("check"))
			{
				Element selectElement = this.selectPath(pr, "checkbox/checked");
				if(selectElement != null && selectElement.attributeValue("val", "").equals("1"))
				{
					cf.value="true";
				}
			}
			else if(type.equals("date"))
			{
				// The fullDate attribute is parsed and formatted again by DateUtil.
				cf.value = DateUtil.formatDate(DateUtil
						.parse2(pr.element("date").attributeValue("fullDate", "")));
			}
			else
			{
				// The content is read into a throwaway DocElement: runs directly inside are read
				// as one paragraph, while p or tc content is read as blocks and the field is
				// widened to the print area.
				Element sdtContentRef = sdtElement.element("sdtContent");
				if(sdtContentRef != null)
				{
					if(sdtContentRef.element("r") != null)
					{
						DocElement subbox = new DocElement(this.document);
						this.readParagraph(subbox, sdtContentRef);
						this.fillContentControl(cf, subbox);
					}
					else if(sdtContentRef.element("p") != null)
					{
						DocElement subbox = new DocElement(this.document);
						this.readBlocks(sdtContentRef, subbox);
						this.fillContentControl(cf, subbox);
						cf.width = this.document.getLayout().getPrintArea().width;
					}
					else if(sdtContentRef.element("tc") != null)
					{
						DocElement subbox = new DocElement(this.document);
						this.readBlocks(sdtContentRef.element("tc"), subbox);
						this.fillContentControl(cf, subbox);
						cf.width = this.document.getLayout().getPrintArea().width;
					}
				}
				// While the placeholder is shown, the field's value is empty whatever text was
				// read.
				if(pr.element("showingPlcHdr") != null)
				{
					cf.value="";
				}
			}
			// Applied last, so a temporary control becomes hidden with no options whatever kind
			// and options it had.
			if(pr.element("temporary") != null)
			{
				cf.kind = "hidden";
				cf.options="";
			}
			return cf;
		}
		return null;
	}

	/**
	 * For an image field the value is the src of an image that is the first child of the first
	 * paragraph. For other kinds the value is the subbox's text, the size comes from the first
	 * Block of the first paragraph or from a new Block, and a combo maps the shown text back to
	 * its stored value.
	 */
	private void fillContentControl(ColumnFormat cf, DocElement subbox)
	{
		if(cf.kind == "image")
		{
			if(subbox.children.size() > 0 && subbox.children.get(0) instanceof DocParagraph)
			{
				DocParagraph ph = ((DocParagraph) subbox.children.get(0));
				if(ph.children.size() > 0 && ph.children.get(0) instanceof ImageElement)
				{
					ImageElement gc = (ImageElement) ph.children.get(0);
					cf.value = gc.src;
				}
			}
		}
		else
		{
			String value = subbox.toString();
			Block sample = null;
			if(subbox.children.size() > 0 && subbox.children.get(0) instanceof DocParagraph)
			{
				DocParagraph part = (DocParagraph) subbox.children.get(0);
				if(part.children.size() > 0 && part.children.get(0) instanceof Block)
				{
					sample = (Block) part.children.get(0);
				}
			}

			if(sample == null)
			{
				sample = new Block(this.document);
			}
			cf.setAttribute("size", String.valueOf(sample.fontSize));

			if(!cf.kind.equals("textarea"))
			{
				// E.g. font size 16 gives a field height of 30; textarea keeps its own height.
				cf.height = (sample.fontSize + 14);
			}

			if(cf.kind.equals("combo") || cf.kind.equals("select"))
			{
				// Options are "value,display" lines, so the line ending in ",shown text" gives its
				// part before the first comma, e.g. "1,Yes\n2,No" with text "No" gives "2"; with
				// no match the value stays unset.
				String[] itemArray = cf.options.split("\n");
				for (int i = 0; i < itemArray.length; i++)
				{
					if(itemArray[i].endsWith("," + value))
					{
						cf.value=itemArray[i].split(",")[0];
						break;
					}
				}
			}
			else
			{
				cf.value=value;
			}
		}
	}

	/**
	 * Builds one "value,displayText" line per listItem, using the value again when displayText is
	 * missing, e.g. value "a" alone gives "a,a"; no items give an empty string.
	 */
	private String readDropDownItems(Element menuElement)
	{
		Iterator iter = menuElement.elementIterator("listItem");
		StringBuffer buf = new StringBuffer();
		while(iter.hasNext())
		{
			Element elm = (Element) iter.next();
			if(buf.length() > 0)
			{
				buf.append("\n");
			}
			buf.append(elm.attributeValue("value", "")).
				append(",").
				append(elm.attributeValue("displayText", elm.attributeValue("value", "")));
		}
		return buf.toString();
	}

	/**
	 * Tries the text as given, then with a leading '#', so "FF0000" parses on the second attempt;
	 * if both fail, defaultVal is returned.
	 */
	private Color parseColor(String str, Color defaultVal)
	{
		Color color = ColorUtil.parseColor(str, null);
		if(color == null)
		{
			color = ColorUtil.parseColor("#" + str, null);
		}
		if(color != null)
		{
			return color;
		}
		return defaultVal;
	}

	/**
	 * Returns the 1-based position of the name in BORDER_STYLES as a string, and "1" for any name
	 * not listed.
	 */
	private static String underlineStyleIndex(String str)
	{
		for (int i = 0; i < OfficeXmlParser.BORDER_STYLES.length; i++)
		{
			if(str.equals(OfficeXmlParser.BORDER_STYLES[i]))
			{
				return String.valueOf(i + 1);
			}
		}
		return "1";
	}

	/**
	 * Follows child element names separated by '/', e.g. "sdtContent/tc", returning null as soon
	 * as one step is missing.
	 */
	private Element selectPath(Element elm, String pathExpr)
	{
		String[] parts = pathExpr.split("/");
		for (int i = 0; i < parts.length; i++)
		{
			elm = elm.element(parts[i]);
			if(elm == null)
			{
				break;
			}
		}
		return elm;
	}
}
