/*
 * Converts an .xlsx workbook into a DocumentContext holding one table Group per visible, non-empty
 * worksheet, and can flatten the first such sheet into a row/column XML document. readWorkbook
 * unzips the package to a temporary directory and loads the shared strings and the cell style
 * table into instance fields. It then resolves each sheet through the workbook relationships and
 * hands it to readSheet, and deletes the temporary directory whatever happens. readSheet prunes
 * empty rows and cells while parsing, builds one Cell2 per kept cell with formatted text, and
 * derives row heights, column widths, merge spans and anchored images. Because the strings and
 * styles live in fields, readSheet only works after readWorkbook has loaded them for the same
 * workbook.
 */
package com.report.doc;

import com.hg.util.DateUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgLogger;
import com.hg.util.NumberUtil;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;

/**
 * Xlsx 文档转换Html类
 */
public class XlsxReader {

    // 共享文本数组
    private String[] sharedStrings;

    // 单元格样式列表
    private List cellStyles;

    // 生成HTML的最大行数,超过将忽略
    private static int maxHtmlTableRows = NumberUtil.parseInt((Object) SysMgr.getProperty("doc.maxHtmlTableRows", ""), 5000);

    // 转换的最大列数,超过将忽略
    private static int maxXlsxCols = NumberUtil.parseInt((Object) SysMgr.getProperty("doc.xlsxMaxCols", ""), 256);

    /**
     * Shared by every instance, so formatNumber locks on it while formatting. The pattern keeps at
     * most three decimals: 2.50000 becomes 2.5 and 1.23456 becomes 1.235.
     */
    private static DecimalFormat numberFormat = new DecimalFormat("#.###");

    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int DEFAULT_ROW_HEIGHT = 24;
    private static final int SECONDS_PER_DAY = SECONDS_PER_MINUTE * MINUTES_PER_HOUR * 24;
    /**
     * 86,400,000 ms. toExcelDate multiplies the fractional part of a serial by it, so 0.5 gives
     * 43,200,000 ms, which is noon.
     */
    private static final long MILLIS_PER_DAY = 1000L * SECONDS_PER_DAY;

    /**
     * 读取xlsx文档流为文档对象
     * 
     * @param in xlsx文档输入流
     */
    public DocumentContext readWorkbook(InputStream in) throws Exception {
        // Declared outside the try so the finally block can delete whatever was unpacked, even
        // when parsing fails part way.
        String tempDir = null;
        try {
            // 文档解压
            tempDir = DocumentLoader.unzipToTemp(in);
            DocumentContext context = new DocumentContext();
            context.attributes.put("view", "table");
            context.bodyLayer.sizeMode = "autosize";

            // 初始化共享文本
            if (new File(tempDir + "xl/sharedStrings.xml").exists()) {
                Document document = readXml(XmlUtil.createSAXReader(), new File(tempDir + "xl/sharedStrings.xml"));
                List texts = document.getRootElement().elements("si");
                sharedStrings = new String[texts.size()];
                for (int i = 0; i < texts.size(); i++) {
                    Element text = (Element) texts.get(i);
                    sharedStrings[i] = extractText(text);
                }
            } else {
                sharedStrings = new String[0];
            }

            // 初始化单元格样式
            loadStyles(tempDir);

            Document document;

            // 初始化每个工作簿
            document = null;
            // Maps relationship Id to Target path; this is how a sheet entry in workbook.xml is
            // tied to its worksheet part.
            Map sheetRels = new HashMap();
            List sheetRelList = readXml(XmlUtil.createSAXReader(), new File(tempDir + "xl/_rels/workbook.xml.rels"))
                    .getRootElement().elements();
            for (int i = 0; i < sheetRelList.size(); i++) {
                Element relElement = (Element) sheetRelList.get(i);
                sheetRels.put(relElement.attributeValue("Id"), relElement.attributeValue("Target"));
            }
            List sheets = readXml(XmlUtil.createSAXReader(), new File(tempDir + "xl/workbook.xml")).getRootElement()
                    .element("sheets").elements();
            // 读取每个worksheet
            for (int i = 0; i < sheets.size(); i++) {
                Element sheetElement = (Element) sheets.get(i);
                // A sheet whose state contains hidden in any letter case, veryHidden included, is
                // left out of the output.
                if (sheetElement.attributeValue("state", "").toLowerCase().indexOf("hidden") >= 0) {
                    continue;
                }
                // The attribute is looked up by the name id. An entry with no matching
                // relationship is skipped.
                String rid = sheetElement.attributeValue("id");
                String sheetPath = (String) sheetRels.get(rid);
                if (sheetPath == null) {
                    continue;
                }
                // A leading slash makes the target relative to the package root; otherwise it is
                // relative to the xl folder, e.g. worksheets/sheet1.xml becomes tempDir +
                // xl/worksheets/sheet1.xml.
                if (sheetPath.startsWith("/")) {
                    sheetPath = tempDir + sheetPath.substring(1);
                } else {
                    sheetPath = tempDir + "xl/" + sheetPath;
                }
                // A sheet whose canonical path does not lie under the temporary directory is
                // skipped, so a target whose .. segments leave the unpacked package is never read.
                if (!new File(sheetPath).getCanonicalPath().startsWith(new File(tempDir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                Group group = readSheet(context, sheetPath);
                // Only a sheet that produced at least one cell and a positive size is added,
                // wrapped in its own paragraph. Sheets that are skipped leave no entry, so
                // positions in primaryLayers need not match sheet positions.
                if (group.children.size() > 0 && group.width > 0 && group.height > 0) {
                    DocParagraph paragraph = new DocParagraph(context);
                    group.name = ((Element) sheets.get(i)).attributeValue("name");
                    context.primaryLayers.add(paragraph);
                    paragraph.children.add(group);
                }
            }
            return context;
        } catch (FileNotFoundException e) {
            HgLogger.error(e);
            return new DocumentContext();
        } finally {
            if (tempDir != null) {
                FileUtils.deleteDirectory(tempDir);
            }
        }
    }

    private String extractText(Element element) {
        StringBuffer sb = new StringBuffer();
        appendText(sb, element);
        return sb.toString();
    }

    /**
     * Walks the subtree depth first and joins the text of every t element, so rich-text runs
     * inside one si become a single string, while phonetic rPh runs are dropped.
     */
    private void appendText(StringBuffer sb, Element element) {
        if (element.getName().equals("t")) {
            sb.append(element.getText());
        } else if (element.getName().equals("rPh")) {
            // 这个rPh元素是读音
        } else {
            for (Iterator it = element.elementIterator(); it.hasNext();) {
                appendText(sb, (Element) it.next());
            }
        }
    }

    /** The XML file read by the reader, the file closed afterwards. */
    private static Document readXml(SAXReader reader, File file) throws Exception {
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = new FileInputStream(file)) {
            return reader.read(in);
        }
    }

    /**
     * Builds cellStyles so that position i holds the style map of the i-th xf in cellXfs, which is
     * the index a cell's s attribute refers to. Each map combines the font entries, the number
     * format id and code, and an optional border string.
     */
    private void loadStyles(String tempDir) throws Exception {
        cellStyles = new ArrayList();
        File xmlFile = new File(tempDir + "xl/styles.xml");
        if (!xmlFile.exists()) {
            return;
        }
        Document document = readXml(XmlUtil.createSAXReader(), xmlFile);
        Element stylesheet = document.getRootElement();

        // 加载边框样式
        List borders = stylesheet.element("borders").elements();
        Map borderMaps = new HashMap();
        if (borders != null) {
            String border = "";
            // Border sides are tested in this order: left, top, right, bottom.
            String[] lines = ("left" + "," + "top" + "," + "right" + "," + "bottom").split(",");
            for (int i = 0; i < borders.size(); i++) {
                Element borderElement = (Element) borders.get(i);
                border = "";
                // A side counts as drawn when its element has a style attribute. The four flags
                // plus a fixed 0000 suffix form an eight-character string: left and bottom only
                // give 10010000, and no sides give 00000000, which readSheet treats as no border.
                for (int k = 0; k < lines.length; k++) {
                    if (borderElement.element(lines[k]) != null && borderElement.element(lines[k]).attribute("style") != null) {
                        border += "1";
                    } else {
                        border += "0";
                    }
                }
                border += "0000";
                // Keyed by the border's position as a string, to match the borderId attribute read
                // later.
                borderMaps.put(String.valueOf(i), border);
            }
        }

        // 加载字体样式
        List fonts = stylesheet.element("fonts").elements();
        // A font's position in this list is the fontId that cellXfs entries refer to.
        List fontMaps = new ArrayList();
        for (int i = 0; i < fonts.size(); i++) {
            Element fontElement = (Element) fonts.get(i);
            Map fontMap = new HashMap();
            fontMaps.add(fontMap);
            List fontSubElements = fontElement.elements();
            String fontStyle = "";
            for (int j = 0; j < fontSubElements.size(); j++) {
                Element fontSubElement = (Element) fontSubElements.get(j);
                if (fontSubElement.getName().equals("name")) {
                    fontMap.put("fontName", fontSubElement.attributeValue("val"));
                } else if (fontSubElement.getName().equals("b")) {
                    if (fontStyle.length() > 0) {
                        fontStyle += ",";
                    }
                    fontStyle += "bold";
                } else if (fontSubElement.getName().equals("i")) {
                    if (fontStyle.length() > 0) {
                        fontStyle += ",";
                    }
                    fontStyle += "italic";
                } else if (fontSubElement.getName().equals("u")) {
                    if (fontStyle.length() > 0) {
                        fontStyle += ",";
                    }
                    fontStyle += "underline";
                } else if (fontSubElement.getName().equals("sz")) {
                    // Point size is scaled by 1.33 and truncated, e.g. sz 11 becomes 14. The 12
                    // default applies only when val is absent.
                    fontMap.put("fontSize", String.valueOf((int) (NumberUtil.parseDouble(fontSubElement.attributeValue("val", "12")) * 1.33)));
                }
            }
            // Flags are joined with commas, e.g. bold,italic. A font with none gets no fontStyle
            // key.
            if (fontStyle.length() > 0) {
                fontMap.put("fontStyle", fontStyle);
            }
        }

        // 加载数字格式
        Map numFmtCodes = new HashMap();
        // Only workbook-defined formats appear here; built-in ids have no code in this map.
        if (stylesheet.element("numFmts") != null) {
            List dateStyles = stylesheet.element("numFmts").elements();
            if (dateStyles != null) {
                for (int i = 0; i < dateStyles.size(); i++) {
                    Element dateStyle = (Element) dateStyles.get(i);
                    numFmtCodes.put(dateStyle.attributeValue("numFmtId", ""), dateStyle.attributeValue("formatCode", ""));
                }
            }
        }

        // 初始化样式
        List items = stylesheet.element("cellXfs").elements();
        for (int i = 0; i < items.size(); i++) {
            Element item = (Element) items.get(i);
            Map map = new HashMap();
            // The font entries are copied into a fresh map, so later puts for this style leave the
            // shared font map untouched.
            map.putAll((Map) fontMaps.get(NumberUtil.parseInt(item.attributeValue("fontId"))));

            // 日期类型
            String numId = item.attributeValue("numFmtId", "");
            String format = (String) numFmtCodes.get(numId);
            // A custom code containing yy is treated as a date by rewriting its id to 16, which
            // isDateFormatId accepts. For example, a custom yyyy/mm/dd format with id 176 is
            // stored as id 16 and keeps its code. Built-in ids get an empty code.
            if (format != null) {
                if (format.indexOf("yy") >= 0) {
                    numId = String.valueOf(16);
                }
            } else {
                format = "";
            }
            map.put("numFmtId", numId);
            map.put("numFmtCode", format.trim());

            // The border string is looked up by borderId. When none is found, the key is removed
            // instead of being left mapped to null.
            map.put("line", borderMaps.get(item.attributeValue("borderId", "")));
            if (map.get("line") == null) {
                map.remove("line");
            }
            cellStyles.add(map);
        }
    }

    /**
     * Parses one worksheet into a Group whose children are Cell2 objects with zero-based row and
     * col. It also fills rowHeights, colWidths, width, height, merge spans and images. The handler
     * below trims the tree while dom4j builds it, so the later loops only see the rows and cells
     * that were kept.
     */
    private Group readSheet(final DocumentContext context, String sheetPath) throws Exception {
        SAXReader sr = XmlUtil.createSAXReader();
        sr.setDefaultHandler(new ElementHandler() {
            public void onStart(ElementPath path) {
            }

            // onEnd fires once an element's children are complete, so a row's cells have already
            // been pruned when the row itself is checked. A row left without cells, or numbered
            // beyond maxHtmlTableRows, is detached.
            public void onEnd(ElementPath path) {
                Element e = path.getCurrent();
                if (e.getName().equals("row")) {
                    if (!e.elementIterator().hasNext() || (NumberUtil.parseInt(e.attributeValue("r", "")) > maxHtmlTableRows)) {
                        e.detach();
                    }
                } else if (e.getName().equals("c")) {
                    // A shared-string cell whose index is out of range or points to an empty
                    // string counts as empty. So does a cell with neither a v nor an inline is
                    // element.
                    if (e.element("v") != null) {
                        if ("s".equals(e.attributeValue("t"))) {
                            // 如果cell为共享字符串
                            int si = NumberUtil.parseInt(e.elementText("v"));
                            if (si < 0 || si >= sharedStrings.length || sharedStrings[si].length() == 0) {
                                clearEmptyCell(e);
                            }
                        }
                    } else if (e.element("is") == null) {
                        clearEmptyCell(e);
                    }
                }
            }

            // An empty cell is removed only when CellIndex places it past row 500 or column 26,
            // and it carries a style whose border string is 00000000. Nearer cells, unstyled cells
            // and cells whose style has no line key are kept.
            private void clearEmptyCell(Element e) {
                String reference = e.attributeValue("r", "");
                if (reference.length() > 0) {
                    CellIndex index = new CellIndex(reference);
                    if (index.row > 500 || index.col > 26) {
                        // 超过500行或26列的空白单元格无边框则不显示
                        if (e.attribute("s") != null) {
                            Map style = (Map) cellStyles.get(NumberUtil.parseInt(e.attributeValue("s")));
                            if ("00000000".equals((String) style.get("line"))) {
                                e.detach();
                            }
                        }
                    }
                }
            }
        });

        Document document = readXml(sr, new File(sheetPath));
        int y = 0;
        Group group = new Group(context);
        List rows = document.getRootElement().element("sheetData").elements("row");
        int maxRow = 0, maxCol = 0;
        int lastRow = 0;
        StringBuffer rowHeights = new StringBuffer();
        // Row numbers r are 1-based. A row without r is taken as the one after the previous row.
        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            y = NumberUtil.parseInt(row.attributeValue("r", String.valueOf(lastRow + 1)));
            // Adds one height for each row from the last seen row up to this one, so skipped rows
            // still get an entry. Only the row itself uses ht scaled by 1.8; gaps and rows without
            // ht get 24. After row 2, a row r=5 with ht 15 appends 24.0,24.0,27.0 and adds 75 to
            // the height. An r not above the previous row adds nothing.
            for (int j = lastRow; j < y; j++) {
                if (rowHeights.length() > 0) {
                    rowHeights.append(",");
                }
                // ht*1.8==高度
                double h = 0;
                if (j == y - 1) {
                    h = (int) (NumberUtil.parseDouble(row.attributeValue("ht", "0")) * 1.8);
                }
                if (h == 0) {
                    h = 24;
                }
                rowHeights.append(h);
                group.height += h;
            }
            lastRow = y;

            List cells = row.elements("c");
            for (int j = 0; j < cells.size(); j++) {
                Element cell = (Element) cells.get(j);
                String r = cell.attributeValue("r", "");
                Point cellIndex;
                // Without an r reference, the cell's zero-based column is its position among the c
                // elements still left in the row.
                if (r.length() > 0) {
                    cellIndex = parseCellRef(r);
                } else {
                    cellIndex = new Point(j, y - 1);
                }
                Cell2 cell2 = new Cell2(context);
                cell2.align = "center";
                cell2.row = cellIndex.y;
                cell2.col = cellIndex.x;
                if (cellIndex.y > maxRow) {
                    maxRow = cellIndex.y;
                }
                // Cells beyond maxXlsxCols are dropped and do not widen the column table. The test
                // is on the zero-based column, so up to maxXlsxCols + 1 columns survive.
                if (cellIndex.x > maxXlsxCols) {
                    continue;
                } else if (cellIndex.x > maxCol) {
                    maxCol = cellIndex.x;
                }

                DocParagraph paragraph = new DocParagraph(context);
                Block block = new Block(context);
                // the cell's style gives its frame, and the font of any text
                if (cell.attribute("s") != null) {
                    HashMap style = (HashMap) cellStyles.get(NumberUtil.parseInt(cell.attributeValue("s")));
                    if (style.get("line") != null) {
                        cell2.border = (String) style.get("line");
                    }
                    block.loadFrom(style);
                }

                if (cell.element("v") != null) {
                    if ("s".equals(cell.attributeValue("t"))) {
                        // 从共享字符串中取出text
                        int si = NumberUtil.parseInt(cell.elementText("v"));
                        // An index at or beyond the array length leaves block.text as it was.
                        if (si < sharedStrings.length) {
                            block.text = sharedStrings[si];
                        }
                    } else if (cell.attribute("s") != null) {
                        block.text = cell.elementText("v");
                        HashMap style = (HashMap) cellStyles.get(NumberUtil.parseInt(cell.attributeValue("s")));
                        block.loadFrom(style);
                        String numFmtId = (String) style.get("numFmtId");
                        String numFmtCode = (String) style.get("numFmtCode");
                        // For example, 0.256 becomes 26% under id 9 and 25.60% under id 10.
                        if ("9".equals(numFmtId)) { // num.style="0%"
                            try {
                                block.text = new DecimalFormat("##%").format(Double.parseDouble(block.text));
                            } catch (Exception e) {
                            }
                        } else if ("10".equals(numFmtId)) { // num.style="0.00%"
                            try {
                                block.text = new DecimalFormat("##.00%").format(Double.parseDouble(block.text));
                            } catch (Exception e) {
                            }
                        } else if (isDateFormatId(NumberUtil.parseInt(numFmtId))) {
                            try {
                                block.text = DateUtil.formatDateTime(toExcelDate(Double.parseDouble(block.text)));
                                if (block.text.startsWith("1899-12-31 ")) {
                                    block.text = block.text.substring(11);
                                } else if (block.text.endsWith(" 00:00:00")) {
                                    block.text = block.text.substring(0, block.text.length() - 9);
                                }
                                if (block.text.endsWith(":00")) {
                                    block.text = block.text.substring(0, block.text.length() - 3);
                                }
                            } catch (Exception e) {
                            }
                        } else if (numFmtCode != null && numFmtCode.startsWith("0.")) {
                            // 0.00_);[Red]\(0.00\) 去掉
                            try {
                                // Only the part before the first underscore is used:
                                // 0.00_);[Red]\(0.00\) becomes 0.00, so 3.14159 shows as 3.14.
                                if (numFmtCode.indexOf("_") > 0) {
                                    numFmtCode = numFmtCode.substring(0, numFmtCode.indexOf("_"));
                                }
                                block.text = new DecimalFormat(numFmtCode).format(Double.valueOf(block.text));
                            } catch (Exception e) {
                            }
                        } else {
                            block.text = formatNumber(block.text);
                        }
                    } else {
                        // Unstyled values go through formatNumber, which returns non-numeric text
                        // unchanged.
                        block.text = formatNumber(cell.elementText("v"));
                    }
                } else if (cell.element("is") != null) {
                    block.text = extractText(cell.element("is"));
                }
                // A cell is kept only when it has text or a border string other than 00000000;
                // otherwise it never enters the group.
                if (block.text.length() != 0 || !cell2.border.equals("00000000")) {
                    paragraph.children.add(block);
                    cell2.children.add(paragraph);
                    group.children.add(cell2);
                }
            }
        }

        // One width per column up to the widest kept column, 96 each by default.
        int[] widths = new int[maxCol + 1]; // 初始化宽度
        for (int i = 0; i < widths.length; i++) {
            widths[i] = 96;
        }

        // col element
        Element cols = document.getRootElement().element("cols");
        if (cols != null) {
            List cols2 = cols.elements("col");
            for (int i = 0; i < cols2.size(); i++) {
                Element colElement = (Element) cols2.get(i);
                // col ranges are 1-based and inclusive, and width units are scaled by 8. For
                // example, min 2, max 3 and width 12.5 set widths[1] and widths[2] to 100. Ranges
                // past the known columns are cut at the array end.
                int min = NumberUtil.parseInt(colElement.attributeValue("min", "0"));
                int max = NumberUtil.parseInt(colElement.attributeValue("max", String.valueOf(min)));
                for (int c = Math.max(min, 1); c <= max && c <= widths.length; c++) {
                    widths[c - 1] = (int) (NumberUtil.parseDouble(colElement.attributeValue("width", "0")) * 8);
                }
            }
        }

        // rowHeights
        group.rowHeights = rowHeights.toString();

        // colWidths
        group.width = 0;
        // The row heights text is saved before this point because the same buffer is cleared here
        // and reused for the column widths.
        rowHeights.setLength(0);
        // group.width is the sum of all column widths, e.g. three default columns give 288 and the
        // text 96,96,96.
        for (int i = 0; i < widths.length; i++) {
            group.width += widths[i];
            if (i > 0) {
                rowHeights.append(",");
            }
            rowHeights.append(widths[i]);
        }
        group.colWidths = rowHeights.toString();

        // 合并单元格
        Element mergeCells = document.getRootElement().element("mergeCells");
        if (mergeCells != null) {
            List mergeCell = mergeCells.elements();
            for (int i = 0; i < mergeCell.size(); i++) {
                Element mergeElement = (Element) mergeCell.get(i);
                // A ref such as A1:C2 gives p1 (0,0) and p2 (2,1), so the top-left cell gets
                // rowSpan 2 and colSpan 3. If that cell was not kept, the merge is ignored.
                String[] cellRanges = mergeElement.attributeValue("ref").split(":");
                if (cellRanges.length >= 2) {
                    Point p1 = parseCellRef(cellRanges[0]);
                    Point p2 = parseCellRef(cellRanges[1]);
                    Cell2 cell2 = group.getCell(p1.y, p1.x);
                    if (cell2 != null) {
                        cell2.rowSpan = p2.y - p1.y + 1;
                        cell2.colSpan = p2.x - p1.x + 1;
                    }
                }
            }
        }

        // 处理图片
        Element drawingElement = document.getRootElement().element("drawing");
        // The drawing is found through the sheet's own relationships file, and only targets
        // starting with ../drawings/ are followed. After going up from the sheet folder, the
        // leading .. is dropped, so xl/worksheets/sheet1.xml with ../drawings/drawing1.xml
        // resolves to xl/drawings/drawing1.xml. Any failure here is logged, and the sheet is still
        // returned without images.
        if (drawingElement != null) {
            try {
                String drawingPath = null;
                String drawingId = drawingElement.attributeValue("id");
                Map relationships = loadRelationships(sheetPath);
                if (relationships != null) {
                    String targetDrawing = (String) relationships.get(drawingId);
                    if (targetDrawing != null && targetDrawing.startsWith("../drawings/")) {
                        drawingPath = new File(sheetPath).getParentFile().getParentFile().getAbsolutePath() + targetDrawing.substring(2);
                        loadDrawings(group, drawingPath);
                    }
                }
            } catch (Exception e) {
                HgLogger.error("读取Xlsx图片错误", e);
            }
        }
        return group;
    }

    /**
     * Follows a slash-separated path of child element names and returns null as soon as a step has
     * no such child.
     */
    private Element selectElement(Element element, String xpath) {
        String[] paths = xpath.split("/");
        for (int i = 0; i < paths.length; i++) {
            element = element.element(paths[i]);
            if (element == null) {
                break;
            }
        }
        return element;
    }

    /**
     * Places each picture of a twoCellAnchor into the cell at its from row and column, which are
     * used zero-based like Cell2. Anchors without pic/blipFill/blip are skipped. Existing drawings
     * are cleared first.
     */
    private void loadDrawings(Group group, String xmlFile) throws Exception {
        group.clearDrawings();

        Map relationships = loadRelationships(xmlFile);
        Document document = readXml(XmlUtil.createSAXReader(), new File(xmlFile));
        for (Iterator it = document.getRootElement().elementIterator("twoCellAnchor"); it.hasNext();) {
            Element drawElement = (Element) it.next();
            Element embedEle = selectElement(drawElement, "pic/blipFill/blip");
            if (embedEle != null) {
                int y = NumberUtil.parseInt(selectElement(drawElement, "from/row").getTextTrim());
                int x = NumberUtil.parseInt(selectElement(drawElement, "from/col").getTextTrim());
                Cell2 cell = group.getCell(y, x);
                // When the anchor cell has a sibling, the picture goes to that sibling instead.
                // When no cell exists at all, an empty one is created so the picture still
                // appears.
                if (cell != null && cell.sibling != null) {
                    cell = cell.sibling;
                }
                if (cell == null) {
                    cell = new Cell2(group.context);
                    cell.row = y;
                    cell.col = x;
                    group.children.add(cell);
                }
                String embedId = embedEle.attributeValue("embed");
                String targetFile = (String) relationships.get(embedId);
                // Media targets are resolved like drawings: ../media/image1.png seen from
                // xl/drawings gives xl/media/image1.png. Other targets are ignored.
                if (targetFile != null && targetFile.startsWith("../media/")) {
                    targetFile = new File(xmlFile).getParentFile().getParentFile().getAbsolutePath() + targetFile.substring(2);
                    ImageElement imageElement = loadImage(group.context, targetFile);
                    if (imageElement != null) {
                        ArrayList paragraphs = cell.children;
                        DocParagraph paragraph;
                        // The image is appended to the cell's last paragraph, after any text
                        // already there, or to a new paragraph when the cell has none.
                        if (paragraphs.size() == 0) {
                            paragraph = new DocParagraph(group.context);
                            cell.children.add(paragraph);
                        } else {
                            paragraph = (DocParagraph) paragraphs.get(paragraphs.size() - 1);
                        }
                        paragraph.children.add(imageElement);
                    }
                }
            }
        }
    }

    /**
     * Any read failure gives null, and the picture is skipped. This includes a format ImageIO
     * cannot decode: read returns null, so getWidth throws.
     */
    private ImageElement loadImage(DocumentContext context, String targetFile) {
        try {
            BufferedImage image = ImageIO.read(new File(targetFile));
            ImageElement imageElement = new ImageElement(context);
            imageElement.image = image;
            imageElement.width = image.getWidth();
            imageElement.height = image.getHeight();
            return imageElement;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The relationships part for a/b/x.xml is a/b/_rels/x.xml.rels. The map goes from Id to
     * Target, and null is returned when no such file exists.
     */
    private Map loadRelationships(String xmlFile) throws Exception {
        Map relationships = null;
        File xmlFile2 = new File(xmlFile);
        File relFile = new File(xmlFile2.getParentFile().getAbsolutePath() + "/" + "_rels/" + xmlFile2.getName() + ".rels");
        if (relFile.exists()) {
            List list = readXml(XmlUtil.createSAXReader(), relFile).getRootElement().elements();
            relationships = new HashMap();
            for (int i = 0; i < list.size(); i++) {
                Element element = (Element) list.get(i);
                relationships.put(element.attributeValue("Id"), element.attributeValue("Target"));
            }
        }
        return relationships;
    }

    /**
     * Non-numeric text such as #N/A is returned as given, since parseDouble throws on it.
     */
    private String formatNumber(String text) {
        try {
            synchronized (numberFormat) {
                return numberFormat.format(Double.parseDouble(text));
            }
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Converts a spreadsheet serial day number to a Date in the default time zone. The whole part
     * counts days from 1900, and the fraction is the time of day, rounded to the nearest
     * millisecond. Calendar is lenient, so an out-of-range day or millisecond rolls forward:
     * serial 1 gives 1 January 1900, and 0.5 gives noon on 31 December 1899.
     */
    private static Date toExcelDate(double numericDate) {
        int wholeDays = (int) Math.floor(numericDate);
        int millisecondsInDay = (int) ((numericDate - wholeDays) * MILLIS_PER_DAY + 0.5);
        Calendar calendar = Calendar.getInstance();
        // From serial 61 on, one day is subtracted because the serials count a 29 February 1900
        // that does not exist. So 61 becomes day 60 of January, which is 1 March 1900.
        calendar.set((wholeDays < 61 ? 1900 : 1900), Calendar.JANUARY, wholeDays + (wholeDays < 61 ? 0 : -1), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, millisecondsInDay);
        if (calendar.get(Calendar.MILLISECOND) == 0) {
            calendar.clear(Calendar.MILLISECOND);
        }
        return calendar.getTime();
    }

    // 内置日期格式编号
    public static boolean isDateFormatId(int formatId) {
        // Accepts ids 14 to 22, 45 to 47 and 58. loadStyles maps custom codes containing yy to 16
        // so they pass too.
        switch (formatId) {
            case 0xe:
            case 0xf:
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x2d:
            case 0x2e:
            case 0x2f:
            case 0x3a:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the column letters in base 26 with A as 1, then the row digits, and returns zero-based
     * x as column and y as row. For example, AB12 gives column 28 - 1 = 27 and row 11. Only
     * uppercase letters map correctly, and a reference without digits yields row -1.
     */
    private Point parseCellRef(String ref) {
        int x = 0;
        int y = 0;
        for (int charIndex = 0; charIndex < ref.length(); charIndex++) {
            char c = ref.charAt(charIndex);
            if (Character.isLetter(c)) {
                x = x * 26 + (c - 'A' + 1);
            } else {
                y = NumberUtil.parseInt(ref.substring(charIndex));
                break;
            }
        }
        return new Point(x - 1, y - 1);
    }

    /**
     * Flattens the first non-empty sheet into an xdata document. Row 0 supplies the element names,
     * and each later row becomes one row element whose children are named by those column names
     * and hold the cell text.
     */
    public static Document toXmlDocument(InputStream inputStream) throws Exception {
        XlsxReader reader = new XlsxReader();
        Document xmlDocument = DocumentHelper.createDocument();
        Element rootElement = xmlDocument.addElement("xdata");

        // 读取文档
        DocumentContext document = reader.readWorkbook(inputStream);
        if (document.primaryLayers.size() > 0) {
            // 取第一个sheet页
            DocParagraph paragraph = (DocParagraph) document.primaryLayers.get(0);
            if (paragraph.children.size() > 0 && paragraph.children.get(0) instanceof Group) {
                Group group = (Group) paragraph.children.get(0);

                // 创建行
                Element element;
                // The count of row heights equals the highest row number seen, so row - 1 row
                // elements cover the data rows below the header. The element for zero-based sheet
                // row n is at index n - 1.
                int row = group.rowHeights.split(",").length;
                String[] colName = new String[group.colWidths.split(",").length];
                for (int rowIndex = 1; rowIndex < row; rowIndex++) {
                    rootElement.addElement("row");
                }
                List elements = rootElement.elements();
                // 初始化列名
                for (int i = 0; i < group.children.size(); i++) {
                    DocElement cell = (DocElement) group.children.get(i);
                    if (cell.row == 0) {
                        if (cell.col < colName.length) {
                            colName[cell.col] = cell.toString();
                        }
                    }
                }

                // Header text is turned into element names by toXmlName before any data is
                // written, so every data cell in a column uses the same name.
                for (int i = 0; i < colName.length; i++) {
                    colName[i] = toXmlName(colName[i]);
                }
                // 填充数据值
                for (int i = 0; i < group.children.size(); i++) {
                    DocElement cell = (DocElement) group.children.get(i);
                    if (cell.row > 0) {
                        if (cell.col < colName.length) {
                            element = ((Element) elements.get(cell.row - 1)).addElement(colName[cell.col]);
                            element.setText(cell.toString());
                        }
                    }
                }
            }
        }
        return xmlDocument;
    }

    /**
     * A name left empty by fixName becomes X followed by a random number, so columns without
     * usable headers still get an element name.
     */
    private static String toXmlName(String name) {
        name = XmlUtil.fixName(name);
        if (name.length() == 0) {
            name = "X" + Math.abs(new Random().nextInt());
        }
        return name;
    }
}
