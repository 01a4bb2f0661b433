/*
 * Converts between OpenXML word-processing packages and the report model. read3 unzips a package
 * into a DocumentContext, write builds a package from one, and fillPlaceholders rewrites text in
 * an existing package. Reading first caches relationships, styles, numbering definitions and media
 * bytes in instance fields, then walks the body through parseBlocks, parseParagraph and parseRun,
 * which build paragraphs, text blocks, tables, pictures, charts and form controls. Writing copies
 * template resources, then builds header and body XML through writeParagraph, writeRun, writeTable
 * and writeObjectAt, collecting relationships and rendered images in a shared params map. read3
 * resets relTargets, numberingDefs and resultDoc, while stylesDoc, partBytes and idCounter keep
 * values from earlier calls unless overwritten.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.data.RowSet;
import com.hg.sql.SqlExpression;
import com.hg.sql.SqlParser;
import com.hg.util.ColorUtil;
import com.hg.util.DataUri;
import com.hg.util.DateUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.StreamUtil;
import com.hg.util.TextUtils;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes OpenXML word-processing packages.
 */

public class PackageReader {

	/**
	 * Styles part of the package being read; applyParagraphProps searches it for paragraph styles
	 * by styleId. A package without a styles part leaves whatever an earlier read3 on this
	 * instance stored here.
	 */
	private Document stylesDoc;
	/**
	 * Model being built by read3. New elements are created against it, and picture, chart and
	 * control sizing reads its page layout.
	 */
	private DocumentContext resultDoc;
	/**
	 * Relationship Id to Target from document.xml.rels, used to resolve hyperlinks, images, charts
	 * and altChunk parts. Targets are relative to the word folder, so lookups in partBytes prefix
	 * "word/".
	 */
	private HashMap relTargets;
	/**
	 * numId to abstractNum element. formatListNumber also stores per-list int[9] counters here
	 * under id + "_index", so numbering advances across the paragraphs of one read.
	 */
	private Map numberingDefs;
	/**
	 * Zip path to raw bytes for media, chart XML and part/ entries. Created once per instance and
	 * only ever added to.
	 */
	private Map partBytes = new HashMap();
	/**
	 * Twips per pixel at 96 dpi (1440 / 96). Writing multiplies pixel values by it; reading
	 * divides table grid widths by it.
	 */
	private static final int TWIPS_PER_PIXEL = 15;
	/**
	 * Counter behind nextId, giving each inline drawing's docPr a distinct id for the lifetime of
	 * this instance.
	 */
	private int idCounter = 0;

	/**
	 * Entries are consumed in zip order but only into caches; the body is parsed after the loop,
	 * so styles, numbering, relationships and media are available wherever document.xml sits in
	 * the archive.
	 */
	public DocumentContext read3(InputStream zp) throws Exception {
		relTargets = new HashMap();
		ZipInputStream zip = StreamUtil.newZipInputStream(zp);
		ZipEntry e;
		resultDoc = new DocumentContext();

		Document doc = null;
		Document props = null;
		numberingDefs = new HashMap();
		while ((e = zip.getNextEntry()) != null) {
			if (e.isDirectory()) {
				continue;
			}
			String path = e.getName();
			// An embedded xdoc.xml short-circuits the read: the model comes from it and every
			// later entry, document.xml included, is never looked at.
			if (path.equals("xdoc.xml")) {
				return Converter.readXdoc(zip);
			} else if (path.equals("docProps/core.xml")) {
				props = readXml(zip);
				// Pairs of model attribute name and core-properties element name. Only elements
				// present in core.xml are copied, so creator becomes the author attribute and
				// missing ones leave the attribute unset.
				String[][] apis = { { "title", "title" },
						{ "author", "creator" }, { "desc", "description" },
						{ "keywords", "keywords" } };
				Element root = props.getRootElement();
				for (int i = 0; i < apis.length; i++) {
					if (root.element(apis[i][1]) != null) {
						resultDoc.attributes.put(apis[i][0],
								root.element(apis[i][1]).getText());
					}

				}

			} else if (path.equals("word/_rels/document.xml.rels")) {
				Document rdoc = readXml(zip);
				// Each Relationship contributes Id to Target; a duplicate Id keeps the last Target
				// seen.
				List list = rdoc.getRootElement().elements();
				for (int i = 0; i < list.size(); ++i) {
					Element re = (Element) list.get(i);
					String id = re.attributeValue("Id");
					String t = re.attributeValue("Target");
					relTargets.put(id, t);
				}
			} else if (path.equals("word/styles.xml")) {
				stylesDoc = readXml(zip);
			} else if (path.equals("word/document.xml")) {
				doc = readXml(zip);
			} else if (path.equals("word/numbering.xml")) {
				Document nd = readXml(zip);
				// abstractNum definitions are collected in the same pass that resolves num
				// entries, so a num is only resolved when its abstractNum came earlier in the
				// file; otherwise null is stored and such paragraphs get no list prefix.
				Iterator nit = nd.getRootElement().elementIterator();
				Map absNumbers = new HashMap();
				while (nit.hasNext()) {
					Element ni = (Element) nit.next();
					if (ni.getName().equals("abstractNum")) {
						absNumbers.put(ni.attributeValue("abstractNumId"), ni);
					} else if (ni.getName().equals("num")
							&& ni.element("abstractNumId") != null) {
						numberingDefs.put(
								ni.attributeValue("numId"),
								absNumbers.get(ni.element("abstractNumId")
										.attributeValue("val")));
					}
				}
			} else if (path.startsWith("word/media/")
					|| (path.startsWith("word/charts/chart") && path
							.endsWith(".xml")) || path.startsWith("part/")) {
				// Media, chart XML and part/ entries are buffered whole and keyed by their full
				// zip path; every other entry is skipped.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StreamUtil.copy(zip, baos);
				partBytes.put(path, baos.toByteArray());
			}
		}
		zip.close();

		// Without a document.xml part the returned model carries only the core properties.
		if (doc != null) {
			Node bn = doc.selectSingleNode("/w:document/w:body");
			DocElement root = new DocElement(resultDoc);
			// Body children are parsed into a throwaway root; after finish its children are moved
			// into primaryLayers as the top-level paragraphs.
			parseBlocks((Element) bn, root);
			DocElement.finish(root);
			resultDoc.primaryLayers.addAll(root.children);
		}
		ImageLoader.trimLeadingWhitespace(resultDoc);
		return resultDoc;

	}

	private Document readXml(InputStream in) throws Exception {
		// Buffers the whole entry before parsing, so the parser works on its own byte stream
		// rather than on the shared zip stream.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamUtil.copy(in, baos);
		return XmlUtil.createSAXReader().read(
				new ByteArrayInputStream(baos.toByteArray()));
	}

	/**
	 * Strips "px", "pt" and "%" and multiplies points by 1.33 (about 4/3 pixels per point),
	 * truncating. "12pt" gives 15.96, so 15; "100px" gives 100; "50%" gives 50, read as pixels.
	 */
	private static int toPixels(String pxVal) {
		double factor = 1.0D;
		if (pxVal.endsWith("pt")) {
			factor = 1.33D;
		}
		return (int) (factor * NumberUtil.parseDouble(TextUtils
				.replaceAll(pxVal, new String[] { "px", "pt", "%" },
						new String[] { "", "", "" })));
	}

	/**
	 * Dispatches each child of a body-like element: paragraphs, tables, altChunk parts and
	 * block-level content controls are appended to ps.children in document order, and other
	 * elements are ignored. Cell contents, text boxes and control contents recurse back into this
	 * method.
	 */
	private void parseBlocks(Element bn, DocElement ps) {
		if (bn == null) {
			return;
		}
		Iterator bodyIterator = bn.elementIterator();
		while (bodyIterator.hasNext()) {
			Element e = (Element) bodyIterator.next();
			String name = e.getName();
			if (name.equals("p")) {
				parseParagraph(ps, e);
			} else if (name.equals("tbl")) {
				Cell2 tc;
				Element row;
				List gridCols;
				// Each table is a Group wrapped in a paragraph of its own, so it sits in the block
				// flow like any paragraph.
				DocParagraph pg = new DocParagraph(
						ps.context);
				Element tblPr = e.element("tblPr");
				// Inner borders start shown. An explicit insideH or insideV of "none" hides that
				// direction, and a table whose properties have neither tblBorders nor a style gets
				// no inner borders; a table without tblPr keeps both.
				boolean insideH = true;
				boolean insideV = true;
				if (tblPr != null) {
					Element labbElement = tblPr.element("tblBorders");
					if (labbElement != null) {
						if (labbElement.element("insideH") != null
								&& labbElement.element("insideH")
										.attributeValue("val", "")
										.equals("none")) {
							insideH = false;
						}
						if (labbElement.element("insideV") != null
								&& labbElement.element("insideV")
										.attributeValue("val", "")
										.equals("none")) {
							insideV = false;
						}
					} else if (tblPr.element("tblStyle") == null) {
						insideH = false;
						insideV = false;
					}
				}
				ps.children.add(pg);
				Group be = new Group(
						ps.context);
				pg.children.add(be);
				Iterator it = e.elementIterator();
				int rowCount = 0;
				StringBuffer rowHeights = new StringBuffer();
				StringBuffer colWidths = new StringBuffer();
				// Grid widths are twips, each divided by 15 and summed into the table width:
				// w="1500" gives 100 px.
				gridCols = e.selectNodes("w:tblGrid/w:gridCol/@w:w");
				int totalWidth = 0;
				for (int i = 0; i < gridCols.size(); i++) {
					if (i > 0) {
						colWidths.append(",");
					}
					int colWidth = NumberUtil.parseInt(((Node) gridCols.get(i))
							.getText()) / TWIPS_PER_PIXEL;
					colWidths.append(colWidth);
					totalWidth += colWidth;
				}
				// Counts rows flagged tblHeader; they later become repeated header rows.
				int tblHeaderRows = 0;
				// Grid column index to the cell that started a vertical merge in that column,
				// created on the first restart.
				HashMap vMergeCurrent = null;
				while (it.hasNext()) {
					String pgTag = null;
					row = (Element) it.next();
					// Rows wrapped in a content control: an alias-only control tags the row for
					// repetition, and for a repeating section the real tr is taken from two levels
					// down. Controls bound to data or to doc parts skip the row. An sdt with no
					// sdtPr stays an sdt, fails the tr check below and is dropped.
					if (row.getName().equals("sdt")) {
						Element tcPrElement = row.element("sdtPr");
						if (tcPrElement != null) {
							if (tcPrElement.element("alias") != null
									&& tcPrElement.element("dataBinding") == null
									&& tcPrElement.element("docPartObj") == null) {
								pgTag = tcPrElement.element("alias")
										.attributeValue("val", "");
								if (tcPrElement.element("repeatingSection") != null) {
									row = selectPath(row,
											"sdtContent/sdt/sdtContent/tr");
								}
							} else {
								continue;
							}
						}
					}

					if (row.getName().equals("tr")) {
						if (selectPath(row, "trPr/tblHeader") != null) {
							tblHeaderRows++;
						}
						int currentWidth = 0;
						if (rowHeights.length() > 0) {
							rowHeights.append(",");
						}
						// Every row gets a nominal height of 24; the autoheight prepare at the end
						// sizes rows from content.
						rowHeights.append(24);
						Iterator tds = row.elementIterator();
						DocElement colFormatInCell = null;
						while (tds.hasNext()) {
							Element td = (Element) tds.next();
							colFormatInCell = null;
							// A cell inside a content control is built around the control's
							// element; a control without an inner tc is skipped and does not
							// advance the column counter.
							if (td.getName().equals("sdt")) {
								colFormatInCell = parseSdt(td);
								td = selectPath(td, "sdtContent/tc");
								if (td == null) {
									continue;
								}
							}
							if (td.getName().equals("tc")) {
								if (colFormatInCell != null) {
									tc = new Cell2(
											colFormatInCell);
								} else {
									tc = new Cell2(
											resultDoc);
								}

								tc.layoutMode = "autoheight";
								be.children.add(tc);
								// row counts only tr elements that were kept, so skipped sdt rows
								// leave no gap.
								tc.row = rowCount;
								// col is the grid column, not the cell's position in the row:
								// after a cell with gridSpan 2 at column 0, the next cell gets col
								// 2.
								tc.col = currentWidth;

								// Only the first cell of a tagged row carries the marker, built as
								// "__REPEAT_ROW:" plus the control's alias.
								if (currentWidth == 0 && pgTag != null) {
									tc.marker = new StringBuffer(
											"__REPEAT_ROW:")
											.append(pgTag).toString();
								}
								// Cell content is parsed before borders are applied, so nested
								// tables or controls are in place when the cell is styled.
								parseBlocks(td, tc);
								applyCellBorders(tc, td, insideH, insideV);
								Element gridSpan = (Element) td
										.selectSingleNode("w:tcPr/w:gridSpan");
								if (gridSpan != null) {
									tc.colSpan = NumberUtil
											.parseInt(gridSpan
													.attributeValue("val"));
									currentWidth += tc.colSpan;
								} else {
									currentWidth += 1;
								}

								Element vMerge = (Element) td
										.selectSingleNode("w:tcPr/w:vMerge");
								// A restart cell is remembered per grid column; each later
								// continuation in that column adds one to its rowSpan.
								// Continuation cells are still added as children. A restart at
								// column 1 followed by two continuation rows raises the restart
								// cell's rowSpan by 2; a continuation with no earlier restart in
								// its column changes nothing.
								if (vMerge != null) {
									if (vMerge.attributeValue("val", "")
											.equals("restart")) {
										if (vMergeCurrent == null) {
											vMergeCurrent = new HashMap();
										}
										vMergeCurrent.put(new Integer(tc.col),
												tc);
									} else {
										if (vMergeCurrent != null
												&& vMergeCurrent
														.containsKey(new Integer(
																tc.col))) {
											((Cell2) vMergeCurrent
													.get(new Integer(tc.col))).rowSpan++;
										}
									}
								}
							}
						}
						rowCount++;
					}
				}

				// Layout strings are comma lists in pixels: two rows over grid widths 1500 and
				// 3000 twips give rowHeights "24,24" and colWidths "100,200".
				be.rowHeights = rowHeights.toString();
				be.colWidths = colWidths.toString();
				be.headerRows = tblHeaderRows;
				be.width = totalWidth;
				be.prepare();
				
				// The second prepare runs in autoheight mode so row heights follow the content;
				// the mode is then set to normal so the stored table does not stay in autoheight.
				be.layoutMode = "autoheight";
				be.prepare();
				be.layoutMode = "normal";

			} else if (name.equals("altChunk")) {
				// The altChunk id names a relationship; its target, not the id, is handed to
				// appendPart.
				appendPart(ps, (String) relTargets.get(e.attributeValue("id")));
			} else if (name.equals("sdt")) {
				// A recognised block-level control gets a paragraph of its own; unrecognised
				// controls add nothing.
				DocElement colFormat = parseSdt(e);
				if (colFormat != null) {
					DocParagraph bl = new DocParagraph(
							ps.context);
					ps.children.add(bl);
					bl.children.add(colFormat);
				}
			}
		}
	}

	/**
	 * Only targets of the form "../part/name" are handled: dropping the three-character "../"
	 * gives the zip path used as key in partBytes, so "../part/a.docx" becomes "part/a.docx". The
	 * part is read by DocExporter2 according to its extension and its top-level paragraphs are
	 * appended; a read failure is logged and the part is left out.
	 */
	private void appendPart(DocElement container, String partFile) {
		if (partFile.startsWith("../part/")) {
			byte[] ba = (byte[]) partBytes.get(partFile.substring(3));
			if (ba != null) {
				try {
					DocumentContext part3 = DocExporter2.read(
							new ByteArrayInputStream(ba), FileUtils
									.getExtension(partFile));
					container.children.addAll(part3.primaryLayers);
				} catch (Exception e) {
					HgLogger.error(e);
				}
			}
		}
	}

	/**
	 * Builds an eight-character border string whose first four characters flag left, top, right
	 * and bottom, followed by "0000". The table's inside-border settings give the starting flags;
	 * any side listed in tcBorders then overrides, "nil" clearing it and any other value setting
	 * it. With inside verticals only plus a single bottom border the result is "10110000". Cells
	 * without tcPr keep their default border and background.
	 */
	private void applyCellBorders(Cell2 tc, Element td,
			boolean insideH, boolean insideV) {
		Element tcPr = td.element("tcPr");
		if (tcPr != null) {
			String[] borders;
			if (insideV && insideH) {
				borders = "1,1,1,1".split(",");
			} else if (!insideV && !insideH) {
				borders = "0,0,0,0".split(",");
			} else if (insideV) {
				borders = "1,0,1,0".split(",");
			} else {
				borders = "0,1,0,1".split(",");
			}
			Element tcBorders = tcPr.element("tcBorders");
			if (tcBorders != null) {
				String[] positions = "left,top,right,bottom".split(",");
				for (int z = 0; z < positions.length; ++z) {
					if (tcBorders.element(positions[z]) != null) {
						if (tcBorders.element(positions[z]).attributeValue(
								"val", "").equals("nil")) {
							borders[z] = "0";
						} else {
							borders[z] = "1";
						}
					}

				}
			}
			tc.unwrap().border = new StringBuffer(borders[0]).append(
					borders[1]).append(borders[2]).append(borders[3]).append(
					"0000").toString();

			Element shd = tcPr.element("shd");
			if (shd != null) {
				// An unparseable fill gives a null background rather than a default colour.
				tc.unwrap().background = parseColor(shd.attributeValue("fill"),
						null);
			}
		}
	}

	/**
	 * Builds one DocParagraph, adds it to ps before filling it, and collects runs from direct
	 * runs, hyperlink and insertion wrappers and content controls. The style run properties
	 * returned by applyParagraphProps are the base for every run. Afterwards it guarantees at
	 * least one Block and clears heading levels that do not look like headings.
	 */
	public void parseParagraph(DocElement ps, Element e) {
		DocParagraph bl = new DocParagraph(
				ps.context);
		Element pPr = e.element("pPr");
		Element rpr = null;

		if (pPr != null) {
			rpr = applyParagraphProps(bl, pPr, stylesDoc,
					numberingDefs);
		}
		// A zero spacing, whether unset or computed from zero before and after, is replaced by 4.
		if (bl.lineSpacing == 0) {
			bl.lineSpacing = 4;
		}
		ps.children.add(bl);

		Iterator childIt = e.elementIterator();
		String linkUrl = null;
		while (childIt.hasNext()) {
			Element e2 = (Element) childIt.next();
			// Runs inside a hyperlink take its relationship target as link; runs inside an
			// insertion get none. Only direct w:r children are read.
			if (e2.getName().equals("hyperlink")  || e2.getName().equals("ins") ) {
				
				List runProps = e2.selectNodes("w:r");
				for (int k = 0; k < runProps.size(); ++k) {
					parseRun(ps, rpr, bl, (Element) runProps.get(k),
							e2.getName().equals("hyperlink") ? (String) relTargets
									.get(e2.attributeValue("id")) : null);
				}
			} else if (e2.getName().equals("r")) {
				
				// Field-code hyperlinks: the text after the nine-character HYPERLINK keyword is
				// taken, its first quoted part kept when closed, and the URL applies to this run
				// and later ones until a field end. A value that is neither a URL by DataUri.isUrl
				// nor starts with "mailto:" is dropped.
				if (e2.element("instrText") != null) {
					String ins = e2.element("instrText").getText().trim();
					if (ins.startsWith("HYPERLINK")) {
						linkUrl = ins.substring(9).trim();
						int initPos = linkUrl.indexOf("\"");
						if (initPos >= 0) {
							int endPos = linkUrl.indexOf("\"", initPos + 1);
							if (endPos > 0) {
								linkUrl = linkUrl.substring(initPos + 1,
										endPos);
							}

						}
						if (!DataUri.isUrl(linkUrl)
								&& !linkUrl.startsWith("mailto:")) {
							linkUrl = null;
						}
					}
				} else if (e2.element("fldChar") != null) {
					if (e2.element("fldChar").attributeValue("fldCharType", "")
							.equals("end")) {
						linkUrl = null;
					}
				}
				// The run holding the instruction is passed on too, but parseRun only builds
				// output from t, drawing, br, pict and AlternateContent children, so the
				// instruction text itself is not shown.
				parseRun(ps, rpr, bl, e2, linkUrl);
			} else if (e2.getName().equals("sdt")) {
				// A recognised control becomes a child; otherwise its runs or paragraphs are
				// parsed into a scratch container and merged into this paragraph.
				DocElement colFormat = parseSdt(e2);
				if (colFormat != null) {
					bl.children.add(colFormat);
				} else {
					Element sdtContent = e2.element("sdtContent");
					if (sdtContent != null) {
						if (sdtContent.element("r") != null) {
							DocElement tmpPar = new DocElement(resultDoc);
							parseParagraph(tmpPar, sdtContent);
							absorbParagraph(tmpPar, bl);
						} else if (sdtContent.element("p") != null) {
							DocElement tmpPar = new DocElement(resultDoc);
							parseBlocks(sdtContent, tmpPar);
							absorbParagraph(tmpPar, bl);
						}
					}
				}
			}
		}
		// An empty paragraph still gets one empty Block, so code that reads the first child, such
		// as the line-height logic in writeParagraph, finds a Block.
		if (bl.children.size() == 0) {
			bl.children.add(new Block(ps.context));
		}
		// Levels 0 to 2 are tested: the level survives only when some Block is larger than 16 and
		// the weighted length stays under 60, characters above 255 counting 2. A level-1 paragraph
		// of 20 CJK characters at size 22 weighs 40 and keeps its level; the same text at size 16
		// is cleared.
		if (bl.headingLevel < 3) {
			boolean small = true;
			int pixels = 0;
			for (int i = 0; i < bl.children.size(); ++i) {
				if (bl.children.get(i) instanceof Block) {
					Block t = (Block) bl.children.get(i);
					if (t.fontSize > 16) {
						small = false;
					}
					for (int z = 0; z < t.text.length(); ++z) {
						pixels += (t.text.charAt(z) > 255) ? 2 : 1;
					}
				}
			}
			// only large, short text keeps its heading level
			if (small || pixels >= 60) {
				bl.headingLevel = 0;
			}
		}
		// Paragraphs that stay headings centre every child vertically.
		if (bl.headingLevel > 0) {
			for (int i = 0; i < bl.children.size(); ++i) {
				((Item) bl.children.get(i)).setAttribute(
						"valign", "center");
			}

		}

	}

	/**
	 * Moves the children of each DocParagraph in src onto bl; before each paragraph after the
	 * first, the text of bl.lastRun() is set to a newline to separate them. Children of src that
	 * are not paragraphs are ignored.
	 */
	private void absorbParagraph(DocElement src, DocParagraph bl) {
		for (int i = 0; i < src.children.size(); ++i) {
			if (src.children.get(i) instanceof DocParagraph) {
				if (i > 0) {
					bl.lastRun().text = "\n";
				}
				bl.children
						.addAll(((DocParagraph) src.children.get(i)).children);
			}
		}
	}

	/**
	 * Applies the referenced paragraph style first, then the direct pPr children, which overwrite
	 * what the style set. The style's own pPr is applied recursively with no styles document, so
	 * styles do not chain further. Returns the style's rPr, or null, for use as run defaults;
	 * absNumbers is the numId map.
	 */
	private Element applyParagraphProps(DocParagraph bl, Element pPr,
			Document rpr, Map absNumbers) {
		Element styleRunProps = null;
		if (rpr != null) {
			Element pStyle = pPr.element("pStyle");
			if (pStyle != null) {
				Element s = (Element) rpr
						.selectSingleNode((new StringBuffer(
								"//w:style[@w:type=\"paragraph\" and @w:styleId=\"")
								.append(pStyle.attributeValue("val"))
								.append("\"]")).toString());
				if (s != null) {
					if (s.element("name") != null) {
						String sname = s.element("name").attributeValue("val",
								"");
						// A style named "heading N" takes the level from the text after its
						// seventh character: "heading 2" gives 2, and a non-numeric tail gives 0.
						if (sname.startsWith("heading ")) {
							bl.headingLevel = NumberUtil.parseInt(
									(Object) sname.substring(7).trim(), 0);
						}
					}
					styleRunProps = s.element("rPr");
					if (s.element("pPr") != null) {
						applyParagraphProps(bl, s.element("pPr"), null,
								absNumbers);
					}
				}
			}
		}

		Iterator pPIterator = pPr.elementIterator();
		while (pPIterator.hasNext()) {
			Element e = (Element) pPIterator.next();
			if (e.getName().equals("ind")) {
				// ind left is divided by 20: left="720" gives 36.
				if (e.attributeValue("left", "").length() > 0) {
					bl.indent = NumberUtil.parseInt(e
							.attributeValue("left")) / 20;
				}
			} else if (e.getName().equals("jc")) {
				// Any jc element starts as justify; only center, right and distribute replace it,
				// so left, start and unknown values end as justify.
				bl.align = "justify";

				if (("center").equals(e.attributeValue("val"))) {
					bl.align = "center";
				} else if (("right").equals(e.attributeValue("val"))) {
					bl.align = "right";
				} else if (("distribute").equals(e.attributeValue("val"))) {
					bl.align = "distribute";
				}
			} else if (e.getName().equals("shd")) {
				bl.background = parseColor(e.attributeValue("fill"), null);
			} else if (e.getName().equals("outlineLvl")) {
				// outlineLvl is zero-based while the model's level is one-based: val 0 gives level
				// 1.
				bl.headingLevel = NumberUtil.parseInt(e.attributeValue("val",
						"0")) + 1;
			} else if (e.getName().equals("spacing")) {
				// Space before and after are summed and divided by 15, then truncated: before 240
				// and after 120 give 24.
				bl.lineSpacing = (int) ((NumberUtil.parseDouble(e.attributeValue(
						"before", "0")) + NumberUtil.parseDouble(e.attributeValue(
						"after", "0"))) /15);

			} else if (e.getName().equals("numPr")) {
				// The numId's abstract definition is searched for the lvl whose ilvl matches; its
				// numFmt and lvlText become the prefix. Paragraphs without ilvl, with an unknown
				// numId or with no matching lvl get no prefix.
				Element ilvl = e.element("ilvl");
				if (ilvl != null) {
					String lvl = ilvl.attributeValue("val");
					Element numId = e.element("numId");
					if (numId != null) {
						String id = numId.attributeValue("val");
						Element d = (Element) absNumbers.get(id);
						if (d != null) {
							Iterator it2 = d.elementIterator();
							while (it2.hasNext()) {
								Element e2 = (Element) it2.next();
								if (e2.getName().equals("lvl")
										&& e2.attributeValue("ilvl")
												.equals(lvl)) {
									String numFmt = e2.element("numFmt")
											.attributeValue("val");
									String lvlText = e2.element("lvlText")
											.attributeValue("val");
									bl.prefix = formatListNumber(absNumbers,
											id, NumberUtil
													.parseInt(lvl), numFmt,
											lvlText);
									break;
								}
							}
						}
					}
				}
			}
		}
		return styleRunProps;
	}

	/**
	 * Bullets pick a glyph from lvlText's first character: two private-use symbol codes give a
	 * filled diamond and a filled square, any other a filled circle, and empty lvlText gives "".
	 * Numbered levels 0 to 8 substitute %1 up to %(level+1) in lvlText; level 9 and above give "".
	 */
	private String formatListNumber(Map absNumbers, String id,
			int level, String numFmt, String lvlText) {
		if (numFmt.equals("bullet")) {
			if (lvlText.length() > 0) {
				char sym = lvlText.charAt(0);
				if (sym == 0xf075) {
					return "\u25C6";
				} else if (sym == 0xf06e) {
					return "\u25A0";
				}
				return "\u25CF";

			} else {
				return "";
			}
		} else {
			if (level < 9) {
				String indexKey = id + "_index";
				// One int[9] per numId, kept in the numbering map itself, holds the running count
				// of each level across paragraphs.
				int[] adjustableIndex = (int[]) absNumbers.get(indexKey);
				if (adjustableIndex == null) {
					adjustableIndex = new int[9];
					absNumbers.put(indexKey, adjustableIndex);
				}
				// replace parameters
				String[] tags = new String[level + 1];
				String[] tvs = new String[level + 1];
				// Numeral base passed to TextUtils.toNumeral: CJK counting, upper or lower
				// letters, or upper or lower Roman numerals by numFmt; every other format, decimal
				// included, passes a space.
				int code = ' ';

				if (numFmt.equals("chineseCountingThousand")) {
					code = 0x4E00;
				} else if (numFmt.equals("upperLetter")) {
					code = 'A';
				} else if (numFmt.equals("lowerLetter")) {
					code = 'a';
				} else if (numFmt.equals("lowerRoman")) {
					code = 0x2170;
				} else if (numFmt.equals("upperRoman")) {
					code = 0x2160;
				}
				//init to lower levels 
				for (int j = 0; j < tags.length - 1; ++j) {
					tags[j] = (new StringBuffer("%").append(j + 1)).toString();
					tvs[j] = TextUtils.toNumeral((char) code, Math.max(1,
							adjustableIndex[j]));
				}

				//This level+1
				tags[level] = (new StringBuffer("%").append(level + 1))
						.toString();
				// This level advances and deeper levels reset, so the next deeper item restarts.
				// Items at levels 0, 1, 1, 0 leave counters [1], [1,1], [1,2], then [2,0].
				tvs[level] = TextUtils.toNumeral((char) code, ++adjustableIndex[level]);
				//set lower levels to 0
				for (int j = level + 1; j < adjustableIndex.length; ++j) {
					adjustableIndex[j] = 0;
				}
				return TextUtils.replaceAll(lvlText, tags, tvs);
			} else {
				return "";
			}
		}
	}

	/**
	 * Builds blocks and objects from one run's children into bl. Properties from the style rPr are
	 * collected first and the run's own rPr second, so direct settings win. Text, drawings,
	 * breaks, VML pictures and text-box fallbacks are handled; other children are ignored.
	 */
	private void parseRun(DocElement ps, Element mainRunProps,
			DocParagraph bl, Element runProps,
			String href) {
		Map props = new HashMap();
		collectFontProps(props, mainRunProps);
		collectFontProps(props, runProps.element("rPr"));

		Iterator it3 = runProps.elementIterator();
		while (it3.hasNext()) {
			Element e3 = (Element) it3.next();
			if (e3.getName().equals("t")) {
				Block t = new Block(resultDoc);
				t.setText(e3.getText());

				if (props.containsKey("bold")) {
					t.bold = true;
				}
				if (props.containsKey("italic")) {
					t.italic = true;
				}
				if (props.containsKey("fontColor")) {
					t.color = (Color) props.get("fontColor");
				}
				if (props.containsKey("backColor")) {
					t.background = (Color) props.get("backColor");
				}
				// Size comes from the collected fontSize or the XFont default; subscript and
				// superscript halve it, superscript also aligning to the top: 16 becomes 8.
				int fontSize = MapUtil.getInt(props, "fontSize",
						XFont.defaultFontSize);

				if (props.containsKey("vertAlign")) {
					if (("subscript").equals(props.get("vertAlign"))) {
						fontSize = fontSize / 2;
					} else if (("superscript").equals(props.get("vertAlign"))) {
						fontSize = fontSize / 2;
						t.verticalAlign = "top";
					}
				}
				t.fontName = MapUtil.getString(props, "fontName",
						XFont.defaultFontName);

				t.fontSize = fontSize;
				t.strike = props.containsKey("throughline");
				// underline holds the numeric code from toUnderlineCode, 0 when the run has none.
				t.underline = MapUtil.getInt(props,"underline",0);
				t.underlineColor = parseColor(MapUtil.getString(props,
						"underlineColor", ""), null);
				t.shadow = props.containsKey("shadow");
				t.emphasis = props.containsKey("stress");
				// Linked text is always underlined, and black text turns blue; other colours and
				// an unset colour stay as they are.
				if (href != null) {
					t.link = href;
					t.underline = 1;
					if (Color.BLACK.equals(t.color)) {
						t.color = Color.BLUE;
					}
				}
				bl.children.add(t);
			} else if (e3.getName().equals("drawing")) {
				// A drawing with an r:embed anywhere below it is a picture. Three parents up from
				// that attribute (blip, blipFill, pic) is the element where spPr/xfrm is looked
				// for.
				Node ed = e3.selectSingleNode(new StringBuffer(e3
						.getUniquePath()).append("//@r:embed").toString());
				if (ed != null) {
					try {
						Element shape = ed.getParent().getParent().getParent();
						String id = ed.getText();
						ImageElement fe = new ImageElement(
								resultDoc);
						// Targets are relative to word, so "media/image1.png" is looked up as
						// "word/media/image1.png".
						String imgTarget = new StringBuffer("word/").append(
								relTargets.get(id)).toString();
						BufferedImage bi = ImageIO
								.read(new ByteArrayInputStream(
										(byte[]) partBytes.get(imgTarget)));
						// GIFs keep their original bytes as a base64 data URI; other formats are
						// re-encoded as PNG from the decoded image.
						if (imgTarget.endsWith(".gif")) {
							fe.imageData = new StringBuffer(
									"data:image/gif;base64,").append(
									TextUtils.encodeBase64((byte[]) partBytes
											.get(imgTarget))).toString();
						} else {
							fe.imageData = GraphicsUtil.toPngDataUri((Image) bi);
						}
						fe.width = bi.getWidth();
						fe.height = bi.getHeight();
						//Check for rotation
						Element xfrm = selectPath(shape,
								"spPr/xfrm");
						if (xfrm != null) {

							// rot is in 60000ths of a degree: 5400000 gives 90. Flipping on both
							// axes is treated as a 180 rotation, replacing any rot value.
							int rot = NumberUtil
									.parseInt((Object) xfrm
											.attributeValue("rot", "0"), 0) / 60000;
							if (xfrm.attributeValue("flipH", "").equals("1")
									&& xfrm.attributeValue("flipV", "").equals(
											"1")) {
								rot = 180;
							}
							if (rot != 0) {
								BufferedImage im2 = GraphicsUtil.rotateImage(bi,
										rot);
								fe.imageData = GraphicsUtil
										.toPngDataUri((Image) im2);
								fe.width = im2.getWidth();
								fe.height = im2.getHeight();
							}
						}
						double pageContentWidth = resultDoc
								.getLayout().getPrintArea().width;
						// Pictures wider than the print width minus the paragraph indent shrink
						// keeping their aspect: 800 by 400 into 600 gives 600 by 300.
						if (fe.width > pageContentWidth - bl.indent) {
							fe.height = (int) ((double) fe.height * ((double) (pageContentWidth - bl.indent) / (double) fe.width));
							fe.width = (int) (pageContentWidth - bl.indent);
						}
						Node prst = e3.selectSingleNode(new StringBuffer(e3
								.getUniquePath()).append("//@prst").toString());
						if (prst != null
								&& prst.getText().equals("ellipse")) {
							fe.setAttribute("shapeType", "-1");
						}
						// docPr sits under anchor or inline, so e3 is moved down to that element
						// before the link lookup.
						if (e3.element("anchor") != null) {
							e3 = e3.element("anchor");
						} else if (e3.element("inline") != null) {
							e3 = e3.element("inline");
						}

						Element hlink = selectPath(e3,
								"docPr/hlinkClick");
						if (hlink != null) {
							fe.link = MapUtil.getString(relTargets, hlink
									.attributeValue("id", ""));
						}
						bl.children.add(fe);
					} catch (Exception e) {
						HgLogger.error(e);
					}
				} else {
					// Drawings without an embed may be charts; they need an anchor or inline
					// child, otherwise the drawing is skipped.
					Element anchor = null;
					if (e3.element("anchor") != null) {
						anchor = e3.element("anchor");
					} else if (e3.element("inline") != null) {
						anchor = e3.element("inline");
					} else {
						continue;
					}
					Element chartElement = selectPath(anchor,
							"graphic/graphicData/chart");
					if (chartElement != null) {
						try {
							Document doc = XmlUtil.createSAXReader().read(
									new ByteArrayInputStream(
											(byte[]) partBytes.get(new StringBuffer(
													"word/").append(
													relTargets.get(chartElement
															.attributeValue("id")))
													.toString())));
							ChartElement te = new ChartElement(
									resultDoc);
							bl.children.add(te);
							// Default 600 by 400. With an extent, EMU are divided by 9600 with
							// integer division, multiplied by 1.25 and the height gets 40 more: cx
							// 5486400 gives 571, then 713; cy 3200400 gives 333, then 456.
							te.width = 600;
							te.height = 400;
							if (anchor.element("extent") != null) {
								Element ex = anchor.element("extent");
								te.width = (int) ((NumberUtil.parseInt(ex
										.attributeValue("cx")) / 9600) * 1.25);
								te.height = (int) ((NumberUtil.parseInt(ex
										.attributeValue("cy")) / 9600) * 1.25) + 40;

							}
							parseChart(te, doc);
						} catch (DocumentException e1) {
							HgLogger.error(e1);
						}
					}
				}
			} else if (e3.getName().equals("br")) {
				// bl is the last child of ps here, so a page break marks the paragraph before it;
				// nothing happens when bl is the first paragraph.
				if (e3.attributeValue("type", "").equals("page")) {
					if (ps != null && ps.children.size() > 1) {
						((DocParagraph) ps.children.get(ps.children.size() - 2)).pageBreak = true;
					}
				} else {
					// Any other break becomes a newline Block in the same paragraph.
					Block t = new Block(resultDoc);
					t.text = "\n";
					bl.children.add(t);
				}
			} else if (e3.getName().equals("pict")) {
				// VML shapes: a text path becomes a ChartComponent with black fill and no border,
				// image data loads like a drawing (GIF bytes kept), falling back to a plain
				// element on failure, and anything else is a plain element. A fillcolor overrides
				// the background, and width and height from the style attribute go through
				// toPixels.
				Element pict = (Element) e3.selectSingleNode("v:shape");
				if (pict != null) {
					DocElement fe;
					String[] pes = pict.attributeValue("style", "").split(";");

					if (pict.element("textpath") != null) {
						fe = new ChartComponent(
								resultDoc);
						((ChartComponent) fe).textPath = pict.element("textpath").attributeValue(
								"string");
						fe.background = Color.BLACK;
						fe.borderColor = null;
					} else if (pict.element("imagedata") != null) {
						try {
							Element imagedata = pict.element("imagedata");
							ImageElement te = new ImageElement(
									resultDoc);
							String imgTarget = new StringBuffer("word/").append(
									relTargets.get(imagedata.attributeValue(
											"id", ""))).toString();
							BufferedImage bi = ImageIO
									.read(new ByteArrayInputStream(
											(byte[]) partBytes.get(imgTarget)));
							if (imgTarget.endsWith(".gif")) {
								te.imageData = new StringBuffer(
										"data:image/gif;base64,").append(
										TextUtils
												.encodeBase64((byte[]) partBytes
														.get(imgTarget))).toString();
							} else {
								te.imageData = GraphicsUtil.toPngDataUri((Image) bi);
							}
							te.width = bi.getWidth();
							te.height = bi.getHeight();
							fe = te;
						} catch (Exception e) {
							fe = new DocElement(resultDoc);
						}

					} else {
						fe = new DocElement(resultDoc);

					}

					if (pict.attributeValue("fillcolor", "").length() > 0) {
						fe.background = parseColor(pict
								.attributeValue("fillcolor", ""), null);
					}

					//Width and Height
					for (int i = 0; i < pes.length; ++i) {
						if (pes[i].startsWith("width:")) {
							fe.width = toPixels(pes[i].substring(6));
						} else if (pes[i].startsWith("height:")) {
							fe.height = toPixels(pes[i].substring(7));

						}
					}
					bl.children.add(fe);

				}
			} else if (e3.getName().equals("AlternateContent")) {
				// Only the Fallback VML is read. The first child holding a textbox ends the
				// search, even when it has no txbxContent.
				Element fall = selectPath(e3, "Fallback/pict");
				if (fall != null) {
					Iterator it4 = fall.elementIterator();
					while (it4.hasNext()) {
						Element e4 = (Element) it4.next();
						if (e4.element("textbox") != null) {
							Element txbx = e4.element("textbox").element(
									"txbxContent");
							if (txbx != null) {

								DocElement txt = new DocElement(
										resultDoc);
								// The text box is laid out once in autosize mode so it takes its
								// content's size, then switched back to normal.
								txt.layoutMode = "autosize";
								parseBlocks(txbx, txt);
								txt.layout();
								txt.layoutMode = "normal";
								bl.children.add(txt);
							}
							break;
						}

					}
				}
			}
		}
	}

	/**
	 * Flattens the chart into CSV: the first row is an empty cell then one name per series, and
	 * each distinct category gets a row whose column k holds series k's value. Series are numbered
	 * across every chart group in the plot area, so combined charts share one table. Series S1
	 * with A=1, B=2 and S2 with A=3, B=4 give rows ["", S1, S2], [A, 1, 3], [B, 2, 4] before CSV
	 * escaping.
	 */
	private void parseChart(ChartElement te, Document doc) {
		Element chart = doc.getRootElement().element("chart");
		if (chart.element("title") != null) {
			List ndl = chart.element("title").selectNodes(".//a:t");
			Iterator nit = ndl.iterator();
			StringBuffer sb = new StringBuffer();
			while (nit.hasNext()) {
				sb.append(((Element) nit.next()).getText());
			}
			te.title = sb.toString().trim();
		}
		Element legend = selectPath(doc.getRootElement(),
				"chart/legend/legendPos");
		if (legend != null) {
			String v = legend.attributeValue("val", "");
			// One-letter legend positions are spelled out; any other value is kept as given.
			if (v.equals("l")) {
				v = "left";
			} else if (v.equals("t")) {
				v = "top";
			} else if (v.equals("r")) {
				v = "right";
			} else if (v.equals("b")) {
				v = "bottom";
			}
			te.legendPos = v;
		}
		Iterator it = ((Element) doc.getRootElement().selectSingleNode(
				"//c:plotArea")).elementIterator();
		Element grouping = null;
		String shortChartType = null;
		StringBuffer cdt = new StringBuffer();
		List data = new ArrayList();
		List legendRow = new ArrayList();
		legendRow.add("");
		data.add(legendRow);
		Map categoryRows = new HashMap();
		int iColumn = 0;
		int nCharts = 0;
		while (it.hasNext()) {
			Element ct = (Element) it.next();
			String ctType = ct.getName();
			if (ctType.equals("pieChart") || ctType.equals("pie3DChart")
					|| ctType.equals("barChart") || ctType.equals("bar3DChart")
					|| ctType.equals("lineChart") || ctType.equals("line3DChart")
					|| ctType.equals("areaChart") || ctType.equals("area3DChart")
					|| ctType.equals("radarChart")) {
				++nCharts;
				// The type is the element name minus "Chart", lowercased: lineChart gives "line",
				// bar3DChart gives "bar3d". A stacked bar grouping renames bar to stack, and
				// barDir "bar" prefixes "h", so a stacked horizontal barChart gives "hstack".
				String type = TextUtils.replace(ctType, "Chart", "")
						.toLowerCase();
				if (type.startsWith("bar")) {
					grouping = ct.element("grouping");
					if (grouping != null
							&& grouping.attributeValue("val", "")
									.toLowerCase().indexOf("stacked") >= 0) {
						type = TextUtils.replace(type, "bar", "stack");
					}
				}
				Element barDir = ct.element("barDir");
				if (barDir != null && "bar".equals(barDir.attributeValue("val"))) {
					type = new StringBuffer("h").append(type).toString();
				}
				shortChartType = type;
				// Each series appends its group's type to cdt, giving one type per series for
				// combined charts.
				List serList = ct.elements("ser");
				for (int j = 0; j < serList.size(); ++j) {
					if (cdt.length() > 0) {
						cdt.append(",");
					}
					cdt.append(type);
					++iColumn;
					Element ser = (Element) serList.get(j);
					// get series name for heading.
					
					Element serName = selectPath(ser,
							"tx/strRef/strCache/pt/v");
					String seName;
					if (serName != null) {
						seName = serName.getText();
					} else {
						seName = "";
					}
					legendRow.add(seName);
					//get values
					
					Element catesCache = selectPath(ser,
							"cat/strRef/strCache");
					// Only string category caches are read; values pair with categories by
					// position and missing values become "". Rows are padded with "", so a
					// category first seen in a later series leaves earlier series columns empty.
					if (catesCache != null) {
						List cates = catesCache.elements("pt");

						Element valsCache = selectPath(ser,
								"val/numRef/numCache");
						if (valsCache != null) {
							List vals = valsCache.elements("pt");
							for (int i = 0; i < cates.size(); ++i) {
								String cate = ((Element) cates.get(i))
										.elementText("v");
								List catRow = (List) categoryRows.get(cate);
								if (catRow == null) {
									catRow = new ArrayList();
									catRow.add(cate);
									data.add(catRow);
									categoryRows.put(cate, catRow);
								}
								String val;
								if (i < vals.size()) {
									val = ((Element) vals.get(i)).elementText("v");
								} else {
									val = "";
								}
								for (int z = catRow.size(); z <= iColumn; ++z) {
									catRow.add("");
								}
								catRow.set(iColumn, val);
							}
						}
					}
				}
			}
		}
		// Encode data
		StringBuffer cs = new StringBuffer();
		for (int i = 0; i < data.size(); ++i) {
			List cr = (List) data.get(i);
			for (int j = 0; j < cr.size(); ++j) {
				if (j > 0) {
					cs.append(",");
				}
				cs.append(TextUtils.csvEscape((String) cr.get(j)));
			}
			cs.append("\n");
		}
		te.data = cs.toString();
		// With more than one chart group the type is the per-series list, such as "bar,bar,line";
		// otherwise it is the single group's type.
		te.chartType = (nCharts > 1) ? cdt.toString() : String
				.valueOf(shortChartType);

	}

	/**
	 * Adds run properties to props as strings or Colors. A later call overwrites values under the
	 * same key, but flags are only ever added, never removed.
	 */
	private void collectFontProps(Map props, Element pProps) {
		if (pProps == null) {
			return;
		}
		Iterator rpi = pProps.elementIterator();
		while (rpi.hasNext()) {
			Element e = (Element) rpi.next();
			if (e.getName().equals("rFonts")) {
				// The eastAsia font name is preferred, with ascii as fallback.
				props.put("fontName", e.attributeValue("eastAsia", e.attributeValue("ascii")));
			} else if (e.getName().equals("b")) {
				// Toggles count as on unless val is exactly "0".
				if (!e.attributeValue("val", "").equals("0")) {
					props.put("bold", "true");
				}
			} else if (e.getName().equals("i")) {
				if (!e.attributeValue("val", "").equals("0")) {
					props.put("italic", "true");
				}
			} else if (e.getName().equals("strike")) {
				if (!e.attributeValue("val", "").equals("0")) {
					props.put("throughline", "true");
				}
			} else if (e.getName().equals("u")) {
				String a = e.attributeValue("val", "");
				if (a.length() > 0 && !a.equals("none")) {
					// The underline style is stored as its numeric code; the colour is kept as the
					// raw string and parsed when the Block is built.
					props.put("underline", toUnderlineCode(a));
					props.put("underlineColor", e.attributeValue("color", ""));
				}
			} else if (e.getName().equals("shadow")) {
				if (!e.attributeValue("val", "").equals("0")) {
					props.put("shadow", "true");
				}
			} else if (e.getName().equals("em")) {
				if (!e.attributeValue("val", "").equals("0")) {
					props.put("stress", "true");
				}
			} else if (e.getName().equals("color")) {
				// Colours that cannot be parsed fall back to black; highlights fall back to white.
				props.put("fontColor", parseColor(e.attributeValue("val"),
						Color.BLACK));
			} else if (e.getName().equals("highlight")) {
				props.put("backColor", parseColor(e.attributeValue("val"),
						Color.WHITE));
			} else if (e.getName().equals("vertAlign")) {
				props.put("vertAlign", e.attributeValue("val"));
			} else if (e.getName().equals("sz") || e.getName().equals("szCs")) {
				// Half-points divided by 1.5 give pixels at 96 dpi: val 24 (12 pt) gives "16.0".
				// Whichever of sz and szCs comes later wins.
				props.put("fontSize", String.valueOf(NumberUtil.parseDouble(e
						.attributeValue("val")) / 1.5));
			}
		}

	}

	/**
	 * Turns a content control that has an alias but no data binding or doc-part object into a
	 * model element: a ColumnFormat form field for most kinds, and a switch field or repeating
	 * Group for repeating sections. Returns null for controls without sdtPr, without alias, or
	 * with a binding. Sizes start at 180 by 24.
	 */
	private DocElement parseSdt(Element e) {
		Element pr = e.element("sdtPr");
		if (pr != null) {
			if (pr.element("alias") != null && pr.element("dataBinding") == null
					&& pr.element("docPartObj") == null) {
				String type = null;
				String options = "";
				int width = 180;
				int height = 24;
				// Drop-down and combo lists become "combo" with options; pictures "image" at print
				// width and 240 high; checkboxes 24 by 24; dates; single-line text "text" and
				// multi-line "textarea" at print width and 120 high; two named galleries "file";
				// anything else "html" at print width and 120 high.
				if (pr.element("dropDownList") != null) {
					type = "combo";
					options = parseListItems(pr.element("dropDownList"));
				} else if (pr.element("comboBox") != null) {
					type = "combo";
					options = parseListItems(pr.element("comboBox"));
				} else if (pr.element("picture") != null) {
					type = "image";
					width = (int) resultDoc.getLayout()
							.getPrintArea().width;
					height = 240;
				} else if (pr.element("checkbox") != null) {
					type = "check";
					width = 24;
					height = 24;
					options = "";
				} else if (pr.element("date") != null) {
					type = "date";
				} else if (pr.element("text") != null) {
					if (pr.element("text").attributeValue("multiLine", "")
							.equals("1")) {
						type = "textarea";
						width = (int) resultDoc.getLayout()
								.getPrintArea().width;
						height = 120;
					} else {
						type = "text";
					}
				} else if (pr.element("docPartList") != null) {
					// Doc-part lists from any other gallery give null.
					Element gallery = (Element) pr.element("docPartList").element(
							"docPartGallery");
					if (gallery != null) {
						String cat = gallery.attributeValue("val", "");
						if (cat.equals("Quick Parts")  || cat.equals("AutoText") ) {													
							type = "file";
						}
					}
					if (type == null) {
						return null;		
					}
				} else if (pr.element("repeatingSection") != null) {
					if (pr.getParent().getName().equals("tbl")) {
						return null;
					}
					// A repeating section that forbids insert and delete becomes a "switch" field
					// whose value is the tag and whose children come from the inner content.
					// Otherwise it becomes a borderless Group holding one borderless cell, flagged
					// repeating and named by the alias.
					Element lock = selectPath(pr,
							"repeatingSection/doNotAllowInsertDeleteSection");
					if (lock != null && lock.attributeValue("val", "").equals("1")) {
						String sctype = "switch";
						String stag = "";
						if (pr.element("tag") != null) {
							stag = pr.element("tag").attributeValue("val", "");
						}
						ColumnFormat cf2 = new ColumnFormat(
								resultDoc);
						cf2.value = stag;
						cf2.name = pr.element("alias").attributeValue("val", "");
						cf2.kind = sctype;
						Element sdtContent = (Element) selectPath(e,
								"sdtContent/sdt/sdtContent");
						if (sdtContent != null) {
							parseBlocks(sdtContent, cf2);
						}
						return cf2;
					} else {
						Group be = new Group(
								resultDoc);						
						be.border = "00000000";
						Element sdtContent = (Element) selectPath(e,
								"sdtContent/sdt/sdtContent");
						if (sdtContent != null) {
							Cell2 tc = new Cell2(
									resultDoc);
							tc.border = "00000000";
							parseBlocks(sdtContent, tc);
							be.children.add(tc);
						}
						be.setAttribute("repeating", "true");
						be.name = pr.element("alias").attributeValue("val", "");
						return be;
					}
					
				} else {
					type = "html";
					width = (int) resultDoc.getLayout()
							.getPrintArea().width;
					height = 120;
				}
				if (type != null) {
					ColumnFormat cf = new ColumnFormat(
							resultDoc);

					cf.name = pr.element("alias").attributeValue("val", "");
					// A lock element with any value other than sdtLocked clears locked; without a
					// lock element the ColumnFormat default stays.
					if (pr.element("lock") != null
							&& !pr.element("lock").attributeValue(
									"val", "").equals("sdtLocked")) {
						cf.locked = false;
					}
					cf.kind = type;
					cf.options = options;
					cf.width = width;
					cf.height = height;
					if (type.equals("check")) {
						Element chk = selectPath(pr, "checkbox/checked");
						if (chk != null && chk.attributeValue("val", "").equals("1")) {
							cf.value = "true";
						}
					} else if (type.equals("date")) {
						// The fullDate attribute is parsed and reformatted as the value.
						cf.value = DateUtil.formatDate(DateUtil.parse2(pr
								.element("date").attributeValue("fullDate", "")));
					} else {
						// Other kinds take their value from the content: inline runs are parsed as
						// a paragraph, while block paragraphs or a table cell also widen the
						// control to the print width. A control showing its placeholder gets an
						// empty value.
						Element sdtContent = e.element("sdtContent");
						if (sdtContent != null) {
							if (sdtContent.element("r") != null) {
								DocElement tmpPar = new DocElement(
										resultDoc);
								parseParagraph(tmpPar, sdtContent);
								setControlValue(cf, tmpPar);
							} else if (sdtContent.element("p") != null) {
								DocElement tmpPar = new DocElement(
										resultDoc);
								parseBlocks(sdtContent, tmpPar);
								setControlValue(cf, tmpPar);
								cf.width = (int) resultDoc.getLayout()
										.getPrintArea().width;
							} else if (sdtContent.element("tc") != null) {
								DocElement tmpPar = new DocElement(
										resultDoc);
								parseBlocks(sdtContent.element("tc"), tmpPar);
								setControlValue(cf, tmpPar);
								cf.width = (int) resultDoc.getLayout()
										.getPrintArea().width;
							}
						}
						if (pr.element("showingPlcHdr") != null) {
							cf.value = "";
						}
					}

					// Temporary controls become hidden with options cleared, overriding the kind
					// chosen above.
					if (pr.element("temporary") != null) {
						cf.kind = "hidden";
						cf.options = "";
					}
					return cf;
				}
			} else {
				return null;
			}

		}
		return null;

	}

	/**
	 * Image controls take the data URI of the first image of the first paragraph. Other kinds take
	 * container.toString() as value, a size attribute from the first Block's font size (a new
	 * Block when there is none) and, except for textareas, height fontSize + 14: 16 gives 30. For
	 * combo and select the value becomes the option whose display text matches: options
	 * "1,Yes\n2,No" with text "No" give "2"; no match leaves the value as it was.
	 */
	private void setControlValue(ColumnFormat cf, DocElement container) {
		if (cf.kind == "image") {
			if (container.children.size() > 0
					&& container.children.get(0) instanceof DocParagraph) {
				DocParagraph bl = (DocParagraph) container.children.get(0);
				if (bl.children.size() > 0
						&& bl.children.get(0) instanceof ImageElement) {
					cf.value = ((ImageElement) bl.children.get(0)).imageData;
				}
			}
		} else {
			String val = container.toString();
			Block t = null;
			if (container.children.size() > 0
					&& container.children.get(0) instanceof DocParagraph) {
				DocParagraph bl = (DocParagraph) container.children.get(0);
				if (bl.children.size() > 0 && bl.children.get(0) instanceof Block) {
					t = (Block) bl.children.get(0);
				}
			}
			if (t == null) {
				t = new Block(resultDoc);
			}
			cf.setAttribute("size", String.valueOf(t.fontSize));
			if (!cf.kind.equals("textarea")) {
				cf.height = t.fontSize + 14;
			}
			if (cf.kind.equals("combo")
					|| cf.kind.equals("select")) {
				String[] lines = cf.options.split("\n");
				for (int i = 0; i < lines.length; ++i) {
					if (lines[i].endsWith("," + val)) {
						cf.value = lines[i].split(",")[0];
						return;
					}
				}
			} else {
				cf.value = val;
			}

		}
	}

	/**
	 * One "value,display" line per listItem in order; a missing displayText repeats the value, so
	 * value "1" alone gives "1,1".
	 */
	private String parseListItems(Element e) {
		Iterator it = e.elementIterator("listItem");
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			Element le = (Element) it.next();
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(le.attributeValue("value", "")).append(",").append(
					le.attributeValue("displayText", le.attributeValue("value",
							"")));
		}
		return sb.toString();

	}

	// Accepts a color string, or a hexadecimal code without the leading "#"
	private Color parseColor(String val, Color defaultCol) {
		// Tried as given first, then with a "#" prefix; when neither gives a colour, defaultCol is
		// returned, which may be null.
		Color c = ColorUtil.parseColor(val, null);
		if (c == null) {
			c = ColorUtil.parseColor(new StringBuffer("#").append(val)
					.toString(), null);
		}
		return (c != null) ? c : defaultCol;
	}

	/**
	 * Underline style names, indexed by numeric code minus one, shared by reading and writing.
	 */
	static final private String[] BORDER_STYLES = { "single", "double",
			"thick", "dotted", "dash", "dotDash", "dotDotDash", "wave" };

	/**
	 * The code is the name's index plus one, and unknown names give "1": "dotted" gives "4".
	 */
	private static String toUnderlineCode(String bdrTypeName) {
		for (int i = 0; i < BORDER_STYLES.length; ++i) {
			if (bdrTypeName.equals(BORDER_STYLES[i])) {
				return String.valueOf(i + 1);
			}
		}
		return "1";
	}

	private void writeResource(ZipOutputStream zos, String fileName)
			throws IOException {
		// Copies the bundled resource docx/<fileName> into a zip entry of the same name.
		zos.putNextEntry(new ZipEntry(fileName));
		StreamUtil.copy(Res.getResStream(new StringBuffer("docx/").append(
				fileName).toString()), zos);
	}

	/**
	 * Order: prepare the model, optionally embed xdoc.xml, copy template parts, fill core
	 * properties, build the header, write header relationships if the header used images, build
	 * the body, write images, add section properties, then write document.xml and its
	 * relationships. Any failure is wrapped in an HgException.
	 */
	public void write(DocumentContext doc, OutputStream entity, Map options)
			throws HgException {
		try {
			DocExporter.prepare(doc);

			HashMap params = new HashMap();
			ZipOutputStream zos = new ZipOutputStream(entity);
			// Placed first so that read3, which checks entries in order, returns the model from it
			// directly.
			if (ImageLoader.getSourceDefault(options)) {
				zos.putNextEntry(new ZipEntry("xdoc.xml"));
				Converter.writeXdoc(doc, zos);
			}
			writeResource(zos, "_rels/.rels");
			writeResource(zos, "docProps/app.xml");
			writeCoreProps(zos, doc);
			writeResource(zos, "word/theme/theme1.xml");
			writeResource(zos, "word/fontTable.xml");
			writeResource(zos, "word/settings.xml");
			writeResource(zos, "word/styles.xml");
			writeResource(zos, "word/webSettings.xml");
			writeResource(zos, "word/footnotes.xml");
			writeResource(zos, "word/endnotes.xml");
			writeResource(zos, "[Content_Types].xml");
			// Every relationship added while writing goes into this Document through params under
			// "relsDoc".
			Document rels = XmlUtil.createSAXReader().read(
					Res.getResStream("docx/word/_rels/document.xml.rels"));
			params.put("relsDoc", rels);
			zos.putNextEntry(new ZipEntry("word/header1.xml"));
			Document phd = DocumentHelper.createDocument();
			Element headEe = phd.addElement("w:hdr");
			headEe.addNamespace("ve",
					"http://schemas.openxmlformats.org/markup-compatibility/2006");
			headEe.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			headEe.addNamespace("r",
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			headEe.addNamespace("m",
					"http://schemas.openxmlformats.org/officeDocument/2006/math");
			headEe.addNamespace("v", "urn:schemas-microsoft-com:vml");
			headEe.addNamespace("wp",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			headEe.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			headEe.addNamespace("w",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			headEe.addNamespace("wne",
					"http://schemas.microsoft.com/office/word/2006/wordml");
			// backLayer blocks become header paragraphs. Floats share one paragraph and are
			// shifted by the negative left margin and -58 vertically, except Groups, which get a
			// paragraph of their own so they become tables.
			ArrayList sub = doc.backLayer.getBlocks();
			for (int bi = 0; bi < sub.size(); ++bi) {
				DocParagraph hb = (DocParagraph) sub.get(bi);
				writeParagraph(headEe, hb, params, false);
			}
			ArrayList sub2 = doc.backLayer.getFloats();
			if (sub2.size() > 0) {
				Element pe = headEe.addElement("w:p");
				for (int i = 0; i < sub2.size(); ++i) {
					DocElement child = (DocElement) sub2.get(i);
					if (child instanceof Group) {
						DocParagraph wpage = new DocParagraph(doc);
						wpage.children.add(child);
						writeParagraph(headEe, wpage, params, false);
					} else {
						writeObjectAt(pe, child, params, false, null, -doc.getLayout().getLeft(),
								-58);
					}
				}
			}
			XMLWriter headerWriter = new XMLWriter(zos);
			headerWriter.write(phd);
			headerWriter.flush();
			//Image rels
			if (params.containsKey("imgs")) {
				zos.putNextEntry(new ZipEntry("word/_rels/header1.xml.rels"));
				headerWriter = new XMLWriter(zos);
				headerWriter.write(rels);
				headerWriter.flush();
				rels = XmlUtil.createSAXReader().read(
						Res
								.getResStream("docx/word/_rels/document.xml.rels"));
				params.put("relsDoc", rels);
			}
			Document pd = DocumentHelper.createDocument();
			Element docEe = pd.addElement("w:document");
			docEe.addNamespace("ve",
					"http://schemas.openxmlformats.org/markup-compatibility/2006");
			docEe.addNamespace("o", "urn:schemas-microsoft-com:office:office");
			docEe
					.addNamespace("r",
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			docEe.addNamespace("m",
					"http://schemas.openxmlformats.org/officeDocument/2006/math");
			docEe.addNamespace("v", "urn:schemas-microsoft-com:vml");
			docEe.addNamespace("wp",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			docEe.addNamespace("w10", "urn:schemas-microsoft-com:office:word");
			docEe.addNamespace("w",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main");
			docEe.addNamespace("wne",
					"http://schemas.microsoft.com/office/word/2006/wordml");
			// Colour hex without its leading "#".
			if (doc.backLayer.background != null) {
				docEe.addElement("w:background").addAttribute("w:color",
						ColorUtil.toHex(doc.backLayer.background)
								.substring(1));
			}
			Element eee = docEe.addElement("w:body");
			for (int bi = 0; bi < doc.primaryLayers.size(); ++bi) {
				// Primary layers are cast to DocParagraph, so every entry must be one.
				DocParagraph bni = (DocParagraph) doc.primaryLayers.get(bi);
				writeParagraph(eee, bni, params, false);
			}
			// Secondary-layer objects are positioned inside one trailing paragraph; Groups again
			// get their own paragraph.
			Element pe = eee.addElement("w:p");
			for (int i = 0; i < doc.secondaryLayers.size(); ++i) {
				DocElement child = (DocElement) doc.secondaryLayers.get(i);
				if (child instanceof Group) {
					DocParagraph wpage = new DocParagraph(doc);
					wpage.children.add(child);
					writeParagraph(eee, wpage, params, false);
				} else {
					writeObject(pe, child, params, false, null);
				}
			}
			//Write Images
			HashMap imgs = (HashMap) params.get("imgs");
			if (imgs != null) {
				Iterator it = imgs.keySet().iterator();
				while (it.hasNext()) {
					String id = (String) it.next();
					zos.putNextEntry(new ZipEntry(new StringBuffer("word/media/").append(
							id).append(".png").toString()));
					// Each collected image becomes word/media/<relId>.png, matching the
					// relationship target set by addImageRel.
					ImageIO.write((RenderedImage) imgs.get(id), "png", zos);
				}

			}
			// Section properties
			Element secDef = eee.addElement("w:sectPr");
			Element hdref = secDef.addElement("w:headerReference");
			hdref.addAttribute("w:type", "default");
			// The header reference uses the fixed id rId6, which nextRelId never produces since it
			// starts at rId11.
			hdref.addAttribute("r:id", "rId6");
			//page size
			int s15 = TWIPS_PER_PIXEL;
			Element pgsz = secDef.addElement("w:pgSz");
			PageSize page = doc.getLayout();
			// Page size and margins are pixels times 15: a 794-pixel width gives 11910 twips.
			pgsz.addAttribute("w:w", String.valueOf(page.width * s15));
			pgsz.addAttribute("w:h", String.valueOf(page.height * s15));
			Element pgMar = secDef.addElement("w:pgMar");
			pgMar.addAttribute("w:top", String.valueOf(page.getTop() * s15));
			pgMar.addAttribute("w:right", String.valueOf(page.getRight() * s15));
			pgMar
					.addAttribute("w:bottom", String
							.valueOf(page.getBottom() * s15));
			pgMar.addAttribute("w:left", String.valueOf(page.getLeft() * s15));
			pgMar.addAttribute("w:header", "851");
			pgMar.addAttribute("w:footer", "992");
			pgMar.addAttribute("w:gutter", "0");
			// Column spacing is 425 twips plus the body's columnGap in pixels times 15.
			secDef.addElement("w:cols").addAttribute("w:space",
					String.valueOf(425 + NumberUtil.parseInt(doc.bodyLayer.getAttribute("columnGap")) * s15));
			Element dgr = secDef.addElement("w:docGrid");
			dgr.addAttribute("w:type", "lines");
			dgr.addAttribute("w:linePitch", "312");
			// A titleRule of "page>1" adds titlePg, giving the first page its own header setting.
			if (doc.backLayer.getAttribute("titleRule").equals("page>1")) {
				secDef.addElement("w:titlePg");
			}
			zos.putNextEntry(new ZipEntry("word/document.xml"));
			XMLWriter bodyWriter = new XMLWriter(zos);
			bodyWriter.write(pd);
			bodyWriter.flush();
			zos.putNextEntry(new ZipEntry("word/_rels/document.xml.rels"));
			XMLWriter docRelWriter = new XMLWriter(zos);
			docRelWriter.write(rels);
			docRelWriter.flush();
			// Closing this last writer closes the stream beneath it and so finishes the zip; the
			// earlier writers are only flushed so later entries can still be added.
			docRelWriter.close();
			
		} catch (Exception e) {
			throw new HgException(e);
		}

	}

	/**
	 * Fills the core-properties template with the same four fields read3 maps, then writes it as
	 * docProps/core.xml.
	 */
	private void writeCoreProps(ZipOutputStream zos, DocumentContext doc)
			throws Exception {
		//Core
		Document props = XmlUtil.createSAXReader().read(
				Res.getResStream("docx/docProps/core.xml"));
		Element root = props.getRootElement();
		root.element("title").setText(doc.getTitle());
		root.element("creator").setText(doc.getAttr("author", ""));
		root.element("description").setText(doc.getAttr("desc", ""));
		root.element("keywords").setText(doc.getAttr("keywords", ""));
		zos.putNextEntry(new ZipEntry("docProps/core.xml"));
		XMLWriter xw = new XMLWriter(zos);
		xw.write(props);
		xw.flush();
	}

	private void writeObject(Element eee, DocElement child, Map params,
			boolean gen2, DocParagraph parent) {
		writeObjectAt(eee, child, params, gen2, parent, 0, 0);
	}

	/**
	 * With gen2 (objects inside a text box), Groups become tables and everything else a raster
	 * picture. Otherwise Groups become tables, image-like kinds and elements with alt text become
	 * rasters, and the rest become VML shapes with a text box holding their own paragraphs and
	 * floats. dx and dy shift absolute positions.
	 */
	private void writeObjectAt(Element eee, DocElement child, Map params,
			boolean gen2, DocParagraph parent, int dx, int dy) {
		if (gen2) {
			if (child instanceof Group) {
				writeTable(eee, (Group) child, params, parent);
			} else {
				writeImageShape(eee, child, params, parent, dx, dy);
			} 
		} else if (!(child instanceof ImageElement)
				&& !(child instanceof HorizontalRule)
				&& !(child instanceof ChartElement)
				&& !(child instanceof LogoData) 
				&& !(child instanceof BarcodeData)
				&& !(child instanceof FooterElement)
				&& !(child instanceof NonTextShapeG)
				&& !(child instanceof DocElement && child.getAttribute("alt")
						.length() > 0)) {
			// draw on parent as PICT-VML shapes 
			 if (child instanceof Group) {
				writeTable(eee, (Group) child, params, parent);
			} else if (child instanceof DocElement) {
				DocElement e2 = (DocElement) child;
				StringBuffer style = new StringBuffer();
				// Without a paragraph parent the shape is absolutely positioned at x + dx, y + dy.
				if (parent == null) {
					style.append("position:absolute;left:").append(e2.x + dx).append(";top:")
				     .append(e2.y + dy)
					 .append(";");
				}

				// extra height when the shape holds nested elements
				boolean simple = true;
				for (int i = 0; i < e2.children.size(); ++i) {
					if (e2.children.get(i) instanceof DocElement) {
						simple = false;
						break;
					} else if (e2.children.get(i) instanceof DocParagraph) {
						DocParagraph bl = (DocParagraph) e2.children.get(i);
						for (int j = 0; j < bl.children.size(); ++j) {
							if (bl.children.get(j) instanceof DocElement) {
								simple = false;
								break;
							}
						}
					}
				}
				style.append("width:").append(e2.width).append(";height:")
						.append(e2.height + (simple ? 0 : 10)).append(";");
				if (e2.verticalAlign.equals("center")) {
					style.append("v-text-anchor:middle;");
				} else if (e2.verticalAlign.equals("bottom")) {
					style.append("v-text-anchor:bottom;");
				}
				if (e2.rotation != 0) {
					int rotation = e2.rotation;
					// Negative rotations are normalised: -30 becomes 330.
					if (rotation < 0) {
						rotation += 360;
					}
					style.append("rotation:").append(rotation).append(";");
				}
				Element pict = eee.addElement("w:r").addElement("w:pict")
						.addElement("v:shape");
				// An empty link or the "$SIGN$" marker writes no href.
				if (e2.link.length() > 0 && !e2.link.equals("$SIGN$")) {
					pict.addAttribute("href", e2.link);
				}
				pict.addAttribute("style", style.toString());
				// coordsize and path use tenths of a pixel: a 100 by 50 shape gives "1000,500",
				// matching the unit of 10 passed to pathToVml.
				pict.addAttribute("coordsize",
						new StringBuffer(String.valueOf(e2.width * 10))
								.append(",").append(e2.height * 10).toString());

				Shape shape = e2.getShape();
				pict.addAttribute("path", new StringBuffer(String.valueOf(pathToVml(
						shape, 10))).append(" x e").toString());
				BufferedImage fillImg = e2 instanceof ImageElement ? ((ImageElement) e2).getImage() : null;
				// An image element's own image becomes a tiled fill through an image relationship;
				// otherwise the background colour is used, with an optional gradient.
				if (fillImg != null) {
					String zid = addImageRel(params, fillImg);
					Element fill = pict.addElement("v:fill");
					fill.addAttribute("r:id", zid);
					fill.addAttribute("rotate", "t");
					fill.addAttribute("type", "tile");
				} else {
					if (e2.background != null) {
						pict.addAttribute("fillcolor", ColorUtil
								.toHex(e2.background));
						if (e2.getAttribute("gradient").length() > 0
								&& !e2.getAttribute("gradient").equals("0")) {
							Element fill = pict.addElement("v:fill");
							fill.addAttribute("rotate", "t");
							fill.addAttribute("type", "gradient");
							if (e2.gradientColor != null) {
								fill.addAttribute("color2", ColorUtil
										.toHex(e2.gradientColor));
							}
							// Gradient codes 1 to 16: (gi - 1) % 4 selects focus 100, 0, -50 or
							// 50, and (gi - 1) / 4 selects angle -90, 0, -135 or -45. Code 6 gives
							// focus 0 and angle 0; code 11 gives -50 and -135. Codes above 16 keep
							// angle 0, and non-numeric codes throw, leaving only type and colours
							// on the fill.
							try {
								int gi = Integer.parseInt(e2.getAttribute("gradient"));
								int focus = 0;
								int angle = 0;
								if ((gi - 1) % 4 == 0) {
									focus = 100;
								} else if ((gi - 1) % 4 == 1) {
									focus = 0;
								} else if ((gi - 1) % 4 == 2) {
									focus = -50;
								} else if ((gi - 1) % 4 == 3) {
									focus = 50;
								}
								if ((gi - 1) / 4 == 0) {
									angle = -90;
								} else if ((gi - 1) / 4 == 1) {
									angle = 0;
								} else if ((gi - 1) / 4 == 2) {
									angle = -135;
								} else if ((gi - 1) / 4 == 3) {
									angle = -45;
								}
								fill.addAttribute("focus",
										new StringBuffer(String.valueOf(focus))
												.append("%").toString());
								fill.addAttribute("angle", String.valueOf(angle));
							} catch (Exception ex) {
							}

						}
					}
				}
				// A missing border colour gives a white stroke.
				pict.addAttribute("strokecolor",
						(e2.borderColor != null) ? ColorUtil.toHex(
								e2.borderColor) : "#ffffff");

				pict.addAttribute("strokeweight", new StringBuffer(String.valueOf(
						e2.borderWidth)).append("pt").toString());
				// A dash style is written only when borderStyle starts with a digit and is not
				// "0".
				if (e2.borderStyle.length() > 0 && !e2.borderStyle.equals("0")
						&& Character.isDigit(e2.borderStyle.charAt(0))) {
					pict.addElement("v:stroke").addAttribute("dashstyle",
							e2.borderStyle);
				}
				Element te = pict.addElement("v:textbox");
				if (parent != null) {
					// Shapes inside a paragraph are anchor-locked; absolutely positioned ones are
					// not.
					te.addElement("w10:anchorlock");
				}
				// Padding in pixels is turned into millimetres at 96 dpi (about 3.78 px per mm):
				// 10 gives about 2.65 mm, used as the same inset on all four sides.
				String size = new StringBuffer(String.valueOf(e2.padding
						/ 3.77952768)).append("mm").toString();
				te.addAttribute("inset",
						new StringBuffer(String.valueOf(size)).append(",")
								.append(size).append(",").append(size).append(
										",").append(size).toString());
				if (e2.getAttribute("textDirection").equals("v")) {
					te.addAttribute("style", "layout-flow:vertical-ideographic");
				}
				Element tse = te.addElement("w:txbxContent");
				if (DocElement.hasBlocks(e2)) {
					ArrayList bl = e2.getBlocks();

					for (int j = 0; j < bl.size(); ++j) {
						DocParagraph bni = (DocParagraph) bl.get(j);
						// Content paragraphs are written with convert true, so objects nested in
						// the text box take the gen2 path.
						writeParagraph(tse, bni, params, true);
					}
				}
				ArrayList sub2 = e2.getFloats();
				if (sub2.size() > 0) {
					Element pe = tse.addElement("w:p");
					// Floats inside the shape go into one paragraph with gen2; without a parent a
					// new paragraph is passed, so they are written inline rather than absolutely.
					DocParagraph wpage = parent;
					if (wpage == null) {
						wpage = new DocParagraph(e2.context);
					}
					for (int i = 0; i < sub2.size(); ++i) {
						child = (DocElement) sub2.get(i);
						writeObject(pe, child, params, true, wpage);
					}
				}
			}
		} else {
			writeImageShape(eee, child, params, parent, dx, dy);
		}
	}

	/**
	 * Walks the shape's outline, scaling every coordinate by unit and truncating to int, writing
	 * m, l, qb, c and x for move, line, quadratic, cubic and close. A move to (1.5, 2) with unit
	 * 10 gives "m 15 20". Callers append " x e" to end the path.
	 */
	private static String pathToVml(Shape shape, int unit) {
		StringBuffer sb = new StringBuffer();
		PathIterator it = shape.getPathIterator(null);
		while (!it.isDone()) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			double r[] = new double[6];
			int type = it.currentSegment(r);
			for (int i = 0; i < r.length; ++i) {
				r[i] = r[i] * unit;
			}
			switch (type) {
			case PathIterator.SEG_MOVETO:
				sb.append("m").append(" ");
				sb.append((int) r[0]).append(" ").append((int) r[1]);
				break;
			case PathIterator.SEG_LINETO:
				sb.append("l").append(" ");
				sb.append((int) r[0]).append(" ").append((int) r[1]);
				break;
			case PathIterator.SEG_QUADTO:
				sb.append("qb").append(" ");
				sb.append((int) r[0]).append(" ").append((int) r[1]).append(" ");
				sb.append((int) r[2]).append(" ").append((int) r[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append("c").append(" ");
				sb.append((int) r[0]).append(" ").append((int) r[1]).append(" ");
				sb.append((int) r[2]).append(" ").append((int) r[3]).append(" ");
				sb.append((int) r[4]).append(" ").append((int) r[5]);
				break;
			case PathIterator.SEG_CLOSE:
				sb.append("x");
				break;
			}
			it.next();
		}
		String s = sb.toString();
		return s;
	}

	
	/**
	 * Writes a Group as w:tbl. Inside a paragraph the table goes beside that paragraph in its
	 * parent, since a table cannot sit inside w:p, and the paragraph is removed when the table was
	 * its only child. Alignment and indent come from the parent paragraph; width is auto with
	 * 96-twip side margins.
	 */
	private void writeTable(Element eee, Group be, Map params, DocParagraph parent) {
		Element te;
		if (parent == null) {
			te = eee.addElement("w:tbl");
		} else {
			Element pe = eee.getParent();
			te = pe.addElement("w:tbl");
			if (parent.children.size() == 1) {
				pe.remove(eee);
			}

		}
		Element tPr = te.addElement("w:tblPr");
		if (parent != null) {
			if (parent.align.equals("center")
					|| parent.align.equals("right")
					|| parent.align.equals("distribute")) {
				tPr.addElement("w:jc").addAttribute("w:val", parent.align);
			}
		}
		if (parent != null && parent.children.size() == 1
				&& parent.indent != 0) {
			Element twidth = tPr.addElement("w:tblInd");
			twidth.addAttribute("w:w", String
					.valueOf(parent.indent * TWIPS_PER_PIXEL));
			twidth.addAttribute("w:type", "dxa");
		}
		Element twidth = tPr.addElement("w:tblW");
		twidth.addAttribute("w:w", "0");
		twidth.addAttribute("w:type", "auto");
		Element cellMar = tPr.addElement("w:tblCellMar");
		Element span = cellMar.addElement("w:left");
		span.addAttribute("w:w", "96");
		span.addAttribute("w:type", "dxa");
		span = cellMar.addElement("w:right");
		span.addAttribute("w:w", "96");
		span.addAttribute("w:type", "dxa");
		be.prepare();
		// Unparseable row heights default to 24 and column widths to 96; the last column gets 10
		// extra pixels; widths are written as pixels times 15.
		String[] rows = be.rowHeights.split(",");
		String[] cols = be.colWidths.split(",");
		int[] rawRows = new int[rows.length];
		int[] rawCols = new int[cols.length];
		for (int i = 0; i < rawRows.length; ++i) {
			rawRows[i] = NumberUtil.parseInt(
					(Object) rows[i], 24);
		}
		Element grid = te.addElement("w:tblGrid");
		for (int i = 0; i < rawCols.length; ++i) {
			rawCols[i] = NumberUtil.parseInt(
					(Object) cols[i], 96);
			if (i == rawCols.length - 1) {
				rawCols[i] += 10;
			}
			Element d = grid.addElement("w:gridCol");
			d.addAttribute("w:w", String.valueOf(rawCols[i]
					* TWIPS_PER_PIXEL));
		}
		//rebuild table
		Cell2[][] cgrid = new Cell2[rawRows.length][rawCols.length];
		for (int i = 0; i < be.children.size(); ++i) {
			DocElement tc = (DocElement) be.children.get(i);
			if (tc.row >= 0 && tc.col >= 0 && tc.row < rawRows.length
					&& tc.col < rawCols.length) {
				cgrid[tc.row][tc.col] = (Cell2) tc;
			}
		}
		for (int i = 0; i < rawRows.length; ++i) {
			for (int t = 0; t < rawCols.length; ++t) {
				if (cgrid[i][t] == null) {
					cgrid[i][t] = new Cell2(
							be.context);
					cgrid[i][t].row = i;
					cgrid[i][t].col = t;
					cgrid[i][t].borderColor = Color.BLACK;
				}
			}
		}
		// Each slot covered by a spanning cell, other than the anchor, points to the anchor
		// through sibling and has its spans reset to 1. An anchor at (0,0) with rowSpan 2 and
		// colSpan 2 marks (0,1), (1,0) and (1,1).
		for (int i = 0; i < rawRows.length; ++i) {
			for (int t = 0; t < rawCols.length; ++t) {
				if (cgrid[i][t].colSpan <= 1 && cgrid[i][t].rowSpan <= 1) {
					continue;
				}
				for (int row = 0; row < cgrid[i][t].rowSpan; ++row) {
					for (int col = 0; col < cgrid[i][t].colSpan; ++col) {
						if (row + col > 0 && i + row < cgrid.length
								&& t + col < cgrid[i + row].length) {
							cgrid[i + row][t + col].sibling = cgrid[i][t];
							cgrid[i + row][t + col].colSpan = 1;
							cgrid[i + row][t + col].rowSpan = 1;
						}
					}
				}
			}
		}
		for (int i = 0; i < rawRows.length; ++i) {
			Element tr = te.addElement("w:tr");
			Element trPr = tr.addElement("w:trPr");
			// Header rows are written only when the options attribute contains "header", and then
			// only the first headerRows rows.
			if (be.getAttribute("options").indexOf("header") >= 0 && i < be.headerRows) {
				trPr.addElement("w:tblHeader");
			}
			//Add height
			trPr.addElement("w:trHeight").addAttribute("w:val",
					String.valueOf(rawRows[i] * TWIPS_PER_PIXEL));
			for (int t = 0; t < rawCols.length; ++t) {

				if (cgrid[i][t] == null) {
					continue;
				}
				DocElement tc = cgrid[i][t].unwrap();
				// Covered slots outside the anchor's column are skipped, being absorbed by
				// gridSpan; covered slots in the anchor's column become vMerge continuation cells
				// carrying the anchor's gridSpan. In the example above, row 1 writes one
				// continuation cell with gridSpan 2.
				if (cgrid[i][t].sibling != null
						&& cgrid[i][t].col != cgrid[i][t].sibling.col) {
					continue;
				}
				// The slot's bounds from cellBounds are stored on the cell's unwrapped element;
				// tcW uses that width.
				Rectangle bounds = be.cellBounds(
						rawRows, rawCols, cgrid, i, t);
				tc.x = bounds.x;
				tc.y = bounds.y;
				tc.width = bounds.width;
				tc.height = bounds.height;
				Element td = tr.addElement("w:tc");
				Element tcPr = td.addElement("w:tcPr");
				if (tc.verticalAlign.equals("center") || tc.verticalAlign.equals("bottom")) {
					tcPr.addElement("w:vAlign").addAttribute("w:val", tc.verticalAlign);
				}
				// Merged cells
				if (cgrid[i][t].sibling != null) {
					tcPr.addElement("w:vMerge");
					if (cgrid[i][t].sibling.colSpan > 1) {
						tcPr.addElement("w:gridSpan").addAttribute("w:val",
								String.valueOf(cgrid[i][t].sibling.colSpan));
					}
				} else {
					if (tc.rowSpan > 1) {
						tcPr.addElement("w:vMerge").addAttribute("w:val",
								"restart");
					}
					if (tc.colSpan > 1) {
						tcPr.addElement("w:gridSpan").addAttribute("w:val",
								String.valueOf(tc.colSpan));
					}
				}
				if (tc.background != null) {
					Element shd = tcPr.addElement("w:shd");
					shd.addAttribute("w:val", "clear");
					shd.addAttribute("w:fill", ColorUtil.toHex(tc.background).substring(1));
				}
				if (tc.borderColor != null) {
					Element tcBorders = tcPr.addElement("w:tcBorders");
					String hex = ColorUtil.toHex(tc.borderColor)
							.substring(1);
					String bits = tc.border;
					if (bits != null && bits.length() == 0) {
						//Default border
						bits = "11110000";
					}
					String[] ds = { "left", "top", "right", "bottom", "tl2br",
							"tr2bl" };
					// Each '1' among the first six characters writes a single border for left,
					// top, right, bottom and the two diagonals in that order, with size
					// borderWidth times 5: "10100000" writes left and right.
					for (int z = 0; z < bits.length() && z < ds.length; ++z) {
						if (bits.charAt(z) == '1') {
							Element elements = tcBorders.addElement("w:"
									+ ds[z]);
							elements.addAttribute("w:val", "single");
							elements.addAttribute("w:color", hex);
							double lw = tc.borderWidth;
							lw = lw * 5;
							elements.addAttribute("w:sz", String.valueOf(lw));
						}
					}
				}
				Element w = tcPr.addElement("w:tcW");
				w.addAttribute("w:w", String.valueOf(tc.width
						* TWIPS_PER_PIXEL));
				w.addAttribute("w:type", "dxa");
				// Image-like cells are written as a one-object paragraph; borderColor is cleared
				// meanwhile so the object is not drawn with the cell's border, and restored in
				// finally even when writing fails.
				if (tc instanceof ImageElement
						|| tc instanceof HorizontalRule
						|| tc instanceof ChartElement
						|| tc instanceof BarcodeData
						|| tc instanceof FooterElement
						|| tc.getAttribute("alt").length() > 0) {
					DocParagraph wpage = new DocParagraph(
							tc.context);
					wpage.children.add(tc);
					//Do not write border for direct elements
					Color borderColor = tc.borderColor;
					tc.borderColor = null;
					try {
						writeParagraph(td, wpage, params, false);
					} finally {
						tc.borderColor = borderColor;
					}
				} else {
					//Write text
					ArrayList subs = tc.getBlocks();
					for (int j = 0; j < subs.size(); ++j) {
						DocParagraph bni = (DocParagraph) subs
								.get(j);
						writeParagraph(td, bni, params, false);
					}
					// A cell without blocks gets one empty paragraph, since a table cell needs at
					// least one paragraph.
					if (subs.size() == 0) {
						// write empty paragraph
						DocParagraph bni = new DocParagraph(
								tc.context);
						bni.children.add(new Block(tc.context));
						writeParagraph(td, bni, params, false);
					}
					ArrayList floats = tc.getFloats();
					for (int j = 0; j < floats.size(); ++j) {
						DocElement ci = (DocElement) floats
								.get(j);
						writeObject(td, ci, params, false, null);
					}
				}
			}
		}

	}

	/**
	 * Returns 0, 1, 2 and so on for this instance.
	 */
	public String nextId() {
		return String.valueOf(idCounter++);
	}

	private void writeImageShape(Element parent, DocElement item, Map params,
			DocParagraph blockParent, int dx, int dy) {
		int s = 10000;
		// render at twice the element's size, whatever the view's zoom
		double scale = 2.0;
		BufferedImage itemImage = null;
		// The context's scale is changed only for this render and restored in finally, even when
		// rendering fails, so other elements sharing the context are unaffected.
		double oldScale = item.context.scale;
		try {
			item.context.scale = scale;
			itemImage = DocElement.renderImage(item);
		} finally {
			item.context.scale = oldScale;
		}
		// The image is halved back to display size: a 200 by 100 render gives 100 by 50.
		int iw = (int) (itemImage.getWidth() / scale);
		int ih = (int) (itemImage.getHeight() / scale);
		String zid = addImageRel(params, itemImage);
		// Without a block parent the picture is an absolutely positioned VML rectangle filled with
		// the image; inside a paragraph it is an inline DrawingML picture whose extents are pixels
		// times 10000, so 100 gives 1000000.
		if (blockParent == null) {
			Rectangle bounds = item.getBounds();
			StringBuffer style = new StringBuffer();
			style.append("position:absolute;left:").append(
					bounds.x + dx).append(";top:").append(
					bounds.y  + dy).append(";");

			style.append("width:").append(iw).append(";height:").append(ih).append(";");

			Element pict = parent.addElement("w:r").addElement("w:pict")
					.addElement("v:rect");
			pict.addAttribute("style", style.toString());
			pict.addAttribute("stroked", "f");
			pict.addAttribute("fillcolor", "none");
			Element fill = pict.addElement("v:fill");
			fill.addAttribute("r:id", zid);
			fill.addAttribute("rotate", "t");
			fill.addAttribute("type", "tile");
		} else {
			Element e = parent.addElement("w:r");
			Element rpr = e.addElement("w:rPr");
			rpr.addElement("w:noProof");
			Element drawing = e.addElement("w:drawing");
			drawing.addNamespace("wp",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
			Element inline = drawing.addElement("wp:inline");
			inline.addAttribute("distT", "0");
			inline.addAttribute("distB", "0");
			inline.addAttribute("distL", "0");
			inline.addAttribute("distR", "0");
			Element extent = inline.addElement("wp:extent");
			extent.addAttribute("cx", String.valueOf(iw * s));
			extent.addAttribute("cy", String.valueOf(ih * s));
			Element eef = inline.addElement("wp:effectExtent");
			eef.addAttribute("l", "19050");
			eef.addAttribute("t", "0");
			eef.addAttribute("r", "2216");
			eef.addAttribute("b", "0");
			Element docPr = inline.addElement("wp:docPr");
			docPr.addAttribute("id", nextId());
			docPr.addAttribute("name", new StringBuffer(String.valueOf(zid))
					.append(".png").toString());
			inline.addElement("wp:cNvGraphicFramePr").addElement(
					"a:graphicFrameLocks",
					"http://schemas.openxmlformats.org/drawingml/2006/main")
					.addAttribute("noChangeAspect", "1");
			Element grap = inline.addElement("a:graphic",
					"http://schemas.openxmlformats.org/drawingml/2006/main")
					.addElement("a:graphicData");
			grap
					.addAttribute("uri",
							"http://schemas.openxmlformats.org/drawingml/2006/picture");
			Element pic = grap.addElement("pic:pic",
					"http://schemas.openxmlformats.org/drawingml/2006/picture");
			Element nvPicPr = pic.addElement("pic:nvPicPr");
			Element cNvPr = nvPicPr.addElement("pic:cNvPr");
			cNvPr.addAttribute("id", "1");
			cNvPr.addAttribute("name", new StringBuffer(String.valueOf(zid))
					.append(".png").toString());
			nvPicPr.addElement("pic:cNvPicPr");
			Element blipFill = pic.addElement("pic:blipFill");
			Element blip = blipFill.addElement("a:blip");
			blip.addAttribute("r:embed", zid);
			blip.addAttribute("cstate", "print");
			blipFill.addElement("a:stretch").addElement(
					"a:fillRect");

			Element spPr = pic.addElement("pic:spPr");
			Element xfrm = spPr.addElement("a:xfrm");
			Element off = xfrm.addElement("a:off");
			off.addAttribute("x", "0");
			off.addAttribute("y", "0");
			Element ext = xfrm.addElement("a:ext");

			ext.addAttribute("cx", String.valueOf(iw * s));
			ext.addAttribute("cy", String.valueOf(ih * s));
			Element prstGeom = spPr.addElement("a:prstGeom");
			prstGeom.addAttribute("prst", "rect");
			prstGeom.addElement("a:avLst");
		}
	}

	/**
	 * The counter is kept as a Long under "id" in params, starting at 10; each call stores and
	 * returns the next value, so the first id is "rId11" and the second "rId12". Hyperlinks and
	 * images share it.
	 */
	private String nextRelId(Map params) {
		Long id = (Long) params.get("id");
		if (id == null) {
			id = new Long(10);
		}
		params.put("id", new Long(id.intValue() + 1));
		return new StringBuffer("rId").append(id.intValue() + 1).toString();
	}

	/**
	 * Adds an external hyperlink relationship to the current relationships document; each call
	 * adds a new one, even for a repeated link.
	 */
	private String addHyperlinkRel(Map params, String link) {
		Element e = ((Document) params.get("relsDoc")).getRootElement();
		String zid = nextRelId(params);
		Element rele = e.addElement("Relationship");
		rele.addAttribute("Id", zid);
		rele
				.addAttribute("Type",
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
		rele.addAttribute("Target", link);
		rele.addAttribute("TargetMode", "External");
		return zid;
	}

	/**
	 * Registers the image under its relationship id for writing later as word/media/<id>.png, with
	 * target "media/<id>.png".
	 */
	private String addImageRel(Map params, BufferedImage itemImage) {
		HashMap h = (HashMap) params.get("imgs");
		if (h == null) {
			h = new HashMap();
			params.put("imgs", h);
		}
		String zid = nextRelId(params);
		h.put(zid, itemImage);
		Element rele = ((Document) params.get("relsDoc")).getRootElement()
				.addElement("Relationship");
		rele.addAttribute("Id", zid);
		rele
				.addAttribute("Type",
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		rele.addAttribute("Target", new StringBuffer("media/").append(zid).append(
				".png").toString());
		return zid;

	}

	/**
	 * Writes one w:p: properties from the model, then content, then any trailing page break.
	 * convert is passed down so objects inside text boxes use the gen2 path.
	 */
	private void writeParagraph(Element parent, DocParagraph bn, Map params,
			boolean convert) {
		Element pe = parent.addElement("w:p");
		Element ppr = pe.addElement("w:pPr");
		ppr.addElement("w:adjustRightInd").addAttribute("w:val", "0");
		ppr.addElement("w:snapToGrid").addAttribute("w:val", "0");
		//Line height
		if (bn.lineSpacing != 0) {
			int fontSize = XFont.defaultFontSize;
			if (bn.children.size() > 0) {
				if (bn.children.get(0) instanceof Block) {
					fontSize = ((Block) bn.children.get(0)).fontSize;
				} else if (bn.children.get(0) instanceof DocElement) {
					fontSize = ((DocElement) bn.children.get(0)).height;
				}
			}
			Element spacing = ppr.addElement("w:spacing");
			spacing.addAttribute("w:line", String
					.valueOf((bn.lineSpacing + fontSize + 1)* TWIPS_PER_PIXEL));
			spacing.addAttribute("w:lineRule", "atLeast");
		}
		Element indent = null;

		if (bn.indent != 0) {
			indent = ppr.addElement("w:ind");
			indent.addAttribute("w:left",
					String.valueOf(bn.indent * TWIPS_PER_PIXEL));
		}
		if (bn.rightIndent != 0) {
			if (indent == null)
				indent = ppr.addElement("w:ind");
			indent.addAttribute("w:right",
					String.valueOf(bn.rightIndent * TWIPS_PER_PIXEL));
		}

		if (bn.background != null) {
			ppr.addElement("w:shd").addAttribute("w:fill",
					ColorUtil.toHex(bn.background).substring(1));
		}

		if (bn.align.equals("center")
				|| bn.align.equals("right")
				|| bn.align.equals("distribute")) {
			ppr.addElement("w:jc").addAttribute("w:val", bn.align);
		}
		if (bn.headingLevel != 0) {
			ppr.addElement("w:outlineLvl").addAttribute("w:val",
					String.valueOf(bn.headingLevel - 1));
		}

		// A "{t}" prefix means a first-line indent of two font sizes, 16 giving 480 twips; in that
		// case layout items are not written, only the children loop below.
		if ("{t}".equals(bn.prefix)) {
			int fontSize = (bn.children.size() > 0 && bn.children.get(0) instanceof Block) ? ((Block) bn.children
					.get(0)).fontSize
					: XFont.defaultFontSize;
			if (indent == null)
				indent = ppr.addElement("w:ind");
			indent.addAttribute("w:firstLine",
					String.valueOf(fontSize * TWIPS_PER_PIXEL * 2));
			Element rpr = ppr.addElement("w:rPr");
			rpr.addElement("w:rFonts").addAttribute("w:hint", "eastAsia");
		} else {
			// Otherwise the items from getLayoutItems are written first, followed by the children
			// loop below.
			ArrayList darr = bn.getLayoutItems();
			if (darr != null) {
				for (int i = 0; i < darr.size(); ++i) {
					Item item = (Item) darr.get(i);
					if (item instanceof Block) {
						writeRun(parent, bn, convert, pe, params, (Block) item);
					} else if (item instanceof DocElement) {
						writeObject(pe, (DocElement) item, params, convert, bn);
					}
				}
			}
		}

		List children = bn.children;
		// Saved because writeRun clears pageBreak when it splits text into extra paragraphs,
		// moving the break to the last of them; restored at the end so the model is unchanged.
		boolean tmp = bn.pageBreak;
		for (int i = 0; i < children.size(); ++i) {
			Item item = (Item) children.get(i);
			if (item instanceof Block) {
				// A leading tab in the first Block of an unprefixed paragraph becomes a first-line
				// indent of two font sizes; a clone without the tab is written so the model keeps
				// its text.
				if (i == 0 && bn.prefix.length() == 0
						&& ((Block) item).text.startsWith("\t")) {
					Block t = (Block) item.clone();
					if (indent == null)
						indent = ppr.addElement("w:ind");
					indent.addAttribute("w:firstLine",
							String.valueOf(t.fontSize * TWIPS_PER_PIXEL * 2));
					Element rpr = ppr.addElement("w:rPr");
					rpr.addElement("w:rFonts").addAttribute("w:hint",
							"eastAsia");
					t.text = t.text.substring(1);
					writeRun(parent, bn, convert, pe, params, t);
				} else {
					writeRun(parent, bn, convert, pe, params, (Block) item);
				}
			} else if (item instanceof DocElement) {
				writeObject(pe, (DocElement) item, params, convert, bn);
			}
		}
		// A page break adds a run with a page-type w:br at the end of the paragraph and a second
		// spacing element with a 1-twip minimum.
		if (bn.pageBreak) {
			ppr.addElement("w:windowControl");
			pe.addElement("w:r").addElement("w:br").addAttribute("w:type",
					"page");
			Element spacing = ppr.addElement("w:spacing");
			spacing.addAttribute("w:line", String.valueOf(1));
			spacing.addAttribute("w:lineRule", "atLeast");
		}
		bn.pageBreak = tmp;
	}

	/**
	 * Writes one run. Text with newlines keeps only the first line here, and each further line
	 * becomes a cloned paragraph written into parent after this one, the last inheriting the page
	 * break. "a\nb\nc" writes run "a", then paragraphs "b" and "c"; a trailing newline adds
	 * nothing, since String.split drops trailing empty strings.
	 */
	private void writeRun(Element parent, DocParagraph bn, boolean convert,
			Element pe, Map params, Block t) {
		String text = t.getText();
		String[] lines = null;
		if (text.indexOf("\n") >= 0) {
			lines = text.split("\n");
			if (lines.length > 0) {
				text = lines[0];
			} else {
				text = "";
			}
		}
		Element e;
		// Linked runs are wrapped in w:hyperlink with a new relationship; a tooltip is added when
		// present.
		if (t.link.length() > 0) {
			Element tf = pe.addElement("w:hyperlink");
			tf.addAttribute("r:id", addHyperlinkRel(params, t.link));
			if (t.tooltip.length() > 0) {
				tf.addAttribute("w:tooltip", t.tooltip);
			}
			e = tf.addElement("w:r");
		} else {
			e = pe.addElement("w:r");
		}
		Element rpr = e.addElement("w:rPr");
		Element rFonts = rpr.addElement("w:rFonts");
		// For the font named in the test, ASCII text gets a fixed Latin font; other fonts use
		// XFont.toWinName for both slots, and eastAsia always uses the mapped name.
		if (t.fontName.equals("宋体")) {
			rFonts.addAttribute("w:ascii", "Times New Roman");
		} else {
			rFonts.addAttribute("w:ascii", XFont.toWinName(t.fontName));
		}
		rFonts.addAttribute("w:eastAsia", XFont.toWinName(t.fontName));
		rFonts.addAttribute("w:hint", "eastAsia");

		Element sz = rpr.addElement("w:sz");
		// Size in half-points is the pixel size times 1.5, rounded, and the four listed results
		// are raised by one: 18 px gives 27, written as 28. szCs keeps the unraised value.
		int szv = (int) Math.round(t.fontSize * 1.5d);
		if (szv == 51 || szv == 27 || szv == 12 || szv == 9) {
			szv++;
		}
		sz.addAttribute("w:val", String.valueOf(szv));
		rpr.addElement("w:szCs").addAttribute("w:val",
				String.valueOf((int) Math.round(t.fontSize * 1.5d)));
		if (t.charSpacing != 0) {
			rpr.addElement("w:spacing").addAttribute("w:val",
					String.valueOf((int) (t.charSpacing * 7.5)));

		}
		if (t.bold) {
			rpr.addElement("w:b");
		}
		if (t.italic) {
			rpr.addElement("w:i");
		}
		if (t.underline > 0) {
			Element eu = rpr.addElement("w:u");
			// Codes 1 to 8 index the style names directly; codes above 8 write "double".
			eu.addAttribute("w:val",  BORDER_STYLES[t.underline >8?1:t.underline-1]);
			if (t.underlineColor != null) {
				eu.addAttribute("w:color", ColorUtil.toHex(t.underlineColor).substring(1));
			}
		}
		if (t.shadow) {
			rpr.addElement("w:shadow");
		}
		if (t.strike) {
			rpr.addElement("w:strike");
		}
		if (t.emphasis) {
			rpr.addElement("w:em").addAttribute("w:val", "dot");
		}
		if (t.background != null) {
			rpr.addElement("w:shd").addAttribute("w:fill",
					ColorUtil.toHex(t.background).substring(1));
		}
		if (t.color != null) {
			rpr.addElement("w:color").addAttribute("w:val",
					ColorUtil.toHex(t.color).substring(1));
		}
		// "$[key]" placeholders: text around them is written as plain text; page or pageno gives a
		// PAGE field, pages or pagecount NUMPAGES, page-1 and pages-1 a formula field subtracting
		// one, keys starting "$hp." give nothing, and others are evaluated as expressions. "Page
		// $[page] of $[pages]" writes "Page ", PAGE, " of ", NUMPAGES.
		if (text.indexOf("$[") >= 0) {
			String str = text;
			int i = str.indexOf("$[");
			if (i >= 0) {
				QueryContext context = new QueryContext(null,
						bn.context);
				while (i >= 0) {
					if (i > 0) {
						addText(e, str.substring(0, i));
					}
					String s = str
							.substring(i
									+ "$[".length());
					// An empty "$[]" drops the "]" and continues; a "$[" with no closing bracket
					// is put back as literal text and ends the scan.
					i = s.indexOf("]");
					if (i > 0) {
						String key = s.substring(0, i).trim();
						if (key.length() > 0) {
							if (key.equalsIgnoreCase("page") || key.equalsIgnoreCase("pageno")) {
								addField(e, "PAGE");
							} else if (key.equalsIgnoreCase("pages") || key.equalsIgnoreCase("pagecount")) {
								addField(e, "NUMPAGES");
							} else if (key.equalsIgnoreCase("page-1")) {
								addFormulaField(e, "PAGE");
							} else if (key.equalsIgnoreCase("pages-1")) {
								addFormulaField(e, "NUMPAGES");
							} else if (key.startsWith("$hp.")) {
								// $hp. keys produce no output
							} else {
								try {
									// Only the key's first argument is evaluated. One result type
									// is formatted as a date, a row set gives its first cell when
									// it has rows and fields, and anything else its string form;
									// an expression that fails writes nothing.
									String source = SqlParser.splitArgs(key)[0];
									SqlExpression parsedSelect = new SqlExpression(
											context,  source);
									parsedSelect.evaluate(null);
									if (parsedSelect.resultType == 91) {
										addText(e, DateUtil
												.formatDate((Date) parsedSelect.value));
									} else if (parsedSelect.value instanceof RowSet) {
										RowSet rs = (RowSet) parsedSelect.value;
										if (rs.size() > 0 && rs.fieldSize() > 0) {
											addText(e, String.valueOf(rs
											.getCellValue(0, 0)));
										}
									} else {
										addText(e, String.valueOf(parsedSelect.value));
									}
								} catch (Exception e1) {
									//ignore -invalid expression
								}
							}
						}
						s = s.substring(i
								+ "]".length());
					} else if (i == 0) {
						s = s.substring(1);
					} else {
						str = "$[" + s;
						break;
					}
					str = s;
					i = str.indexOf("$[");
				}

			}
			addText(e, str);
		} else {
			addText(e, text);
		}

		if (lines != null) {
			boolean pageBreak = bn.pageBreak;
			for (int i = 1; i < lines.length; ++i) {
				DocParagraph wbln = (DocParagraph) bn
						.clone();
				wbln.children.clear();
				Block wtn = (Block) t
						.clone();
				wtn.text = lines[i];
				wbln.children.add(wtn);
				wbln.pageBreak = (i == lines.length - 1) ? pageBreak
						: false;
				writeParagraph(parent, wbln, params, convert);
			}
			// Cleared so the original paragraph emits no break; writeParagraph restores the flag
			// afterwards.
			bn.pageBreak = false;
		}

	}

	private void addField(Element parent, String caption) {
		// A simple field written straight into the run: begin marker, instruction, end marker.
		Element fc = parent.addElement("w:fldChar");
		fc.addAttribute("w:fldCharType", "begin");
		parent.addElement("w:instrText").setText(caption);
		parent.addElement("w:fldChar").addAttribute("w:fldCharType", "end");
	}

	private void addFormulaField(Element parent, String caption) {
		// Nests a simple field inside a "= ... -1" formula field, so on page 3 the result shows 2.
		Element fc = parent.addElement("w:fldChar");
		fc.addAttribute("w:fldCharType", "begin");
		parent.addElement("w:instrText").setText("=");
		addField(parent, caption);
		parent.addElement("w:instrText").setText("-1");
		parent.addElement("w:fldChar").addAttribute("w:fldCharType", "end");
	}

	private void addText(Element parent, String text) {
		// Empty strings add no w:t; preserving space keeps leading and trailing blanks.
		if (text.length() > 0) {
			Element pe = parent.addElement("w:t");
			pe.addAttribute("xml:space", "preserve");
			pe.setText(text);
		}
	}

	/**
	 * Copies every non-directory entry unchanged except word/document.xml, whose w:t texts are
	 * substituted from data. A text equal to a key is first replaced whole by that value, then
	 * TextUtils.replacePlaceholders runs over the result. Each w:t is substituted on its own.
	 * Parse errors are rethrown as IOException with the cause attached, and both streams are
	 * closed at the end.
	 */
	public static void fillPlaceholders(InputStream is, OutputStream os,
			Map data) throws IOException {
		ZipInputStream zis = StreamUtil.newZipInputStream(is);
		ZipOutputStream zos = new ZipOutputStream(os);
		ZipEntry e;
		Document pd = null;
		while ((e = zis.getNextEntry()) != null) {
			if (!e.isDirectory()) {
				zos.putNextEntry(new ZipEntry(e.getName()));
				if (e.getName().equals("word/document.xml")) {
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						StreamUtil.copy(zis, baos);
						pd = XmlUtil.createSAXReader().read(
								new ByteArrayInputStream(baos.toByteArray()));
						//find content
						List l = pd.getRootElement()
								.selectNodes("//w:t");
						for (int i = 0; i < l.size(); ++i) {
							if (l.get(i) instanceof Element) {
								Element eye = (Element) l.get(i);
								if (data.containsKey(eye.getText())) {
									eye.setText(data.get(eye.getText())
											.toString());
								}
								eye.setText(TextUtils.replacePlaceholders(eye
										.getText(), data));
							}
						}
						XMLWriter bodyWriter = new XMLWriter(zos);
						bodyWriter.write(pd);
						bodyWriter.flush();
					} catch (DocumentException e1) {
						throw (IOException) new IOException(e1.getMessage()).initCause(e1);
					}
				} else {
					StreamUtil.copy(zis, zos);
				}
				zis.closeEntry();
			}

		}
		zis.close();
		zos.flush();
		zos.close();
	}

	/**
	 * Walks slash-separated child names one level at a time and returns null as soon as a step is
	 * missing: "spPr/xfrm" with no spPr gives null. Unlike XPath it has no prefixes, wildcards or
	 * descendant steps.
	 */
	private Element selectPath(Element root, String xpath) {
		String[] parts = xpath.split("/");
		for (int i = 0; i < parts.length; ++i) {
			root = root.element(parts[i]);
			if (root == null) {
				break;
			}
		}
		return root;
	}

}
