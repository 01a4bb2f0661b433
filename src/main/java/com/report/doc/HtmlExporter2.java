/*
 * Renders a document model as a responsive Bootstrap HTML page, often an input form. writeDocument
 * writes the head, then walks the primary layers through writeParagraph and the secondary layers
 * through writeItem. These calls recurse into writeTable, writeWidget, writeChart, image output
 * and styled text spans. The walk also sets instance state that writeDocument reads afterwards:
 * the form flags and the action, method and target overrides, colorStack for open backgrounds, and
 * dataUriBytes for the inline-image budget. None of these fields is ever reset, so state carries
 * over if one instance renders a second document.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.util.ColorUtil;
import com.hg.util.DataUri;
import com.hg.util.DateUtil;
import com.hg.util.JsonUtil;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;
import com.hg.util.SysMgr;
import com.hg.util.TextUtils;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 以响应式页面布局导出HTML表单
 */

public class HtmlExporter2 {
	/**
	 * Parameter key. writeDocument emits the form element only when params contains this key and
	 * the body produced at least one widget or repeat row.
	 */
	public static final String wapHtmlSubmitKey = "$WAP_HTML_SUBMIT$";

	/**
	 * Modes passed down through writeParagraph and writeItem. MODE_CELL marks a table cell whose
	 * only content is a widget, and that widget then gets no max-width. MODE_ITEM is used in
	 * tables with more than four visible columns, and makes even empty cells and rects recurse
	 * into their children. writeChart adds img-responsive only in MODE_DEFAULT.
	 */
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_ITEM = 1;
	private static final int MODE_CELL = 2;

	/**
	 * Form state filled while the body is written. hasForm turns true for any widget other than
	 * _action, _method and _target, or for a repeat-header row. The three overrides hold the
	 * values of widgets with those names. hasXdocField suppresses the generated hidden _xdoc input
	 * when the document already has such a field.
	 */
	private boolean hasForm = false;
	private String actionUrl = null;
	private String methodOverride = null;
	private String targetOverride = null;
	private boolean hasXdocField = false;
	/**
	 * serverContext prefixes every asset URL. maxHtmlImgsSize is the budget, in characters, for
	 * inline data: images; it falls back to -1 and is only enforced when positive.
	 */
	private String serverContext;
	private long maxHtmlImgsSize = -1;

	/**
	 * colorStack holds backgrounds of the body, paragraphs and cells currently open; only its size
	 * is ever tested. extraLines are printed verbatim before the script tags. fieldMap keeps the
	 * last widget seen per name. dataUriBytes is the running length of all inline image URIs in
	 * the document.
	 */
	private java.util.Stack colorStack = new java.util.Stack();
	private java.util.List extraLines = new java.util.ArrayList();
	private java.util.Map fieldMap = new java.util.HashMap();
	private long dataUriBytes = 0;

	/**
	 * Wraps the stream in a UTF-8 writer to match the meta charset. In the non-print path the
	 * overload below closes that writer, which also closes the stream.
	 */
	public void writeDocument(DocumentContext context, OutputStream stream, String serverContext, java.util.Map params, String xdocToken) throws Exception {
		writeDocument(context, new PrintWriter(new OutputStreamWriter(stream, "UTF-8")), serverContext, params, xdocToken);
	}

	/**
	 * With _print true, the whole page comes from GraphicsExporter and nothing else here runs.
	 * Otherwise the order matters: the body is rendered first so that the widget-derived state is
	 * known. After that come the form tag or source link, the small-screen directory, extra lines,
	 * scripts and initial values. xdocToken must be non-null whenever a form is written, since its
	 * length is read.
	 */
	public void writeDocument(DocumentContext context, java.io.PrintWriter writer, String serverContext, java.util.Map params, String xdocToken) throws Exception {
		if (MapUtil.getBoolean(params, "_print", false)) {
			GraphicsExporter.writeHtml(context, writer, serverContext);
			return;
		}

		// Read on every call, so a changed property applies to the next document. limitedImageSrc
		// compares this budget with dataUriBytes.
		maxHtmlImgsSize = TextUtils.parseSize(SysMgr.getProperty("view.maxHtmlImgsSize", ""), -1);

		this.serverContext = serverContext;
		writer.println("<!DOCTYPE html>");
		writer.println("<html>");
		writer.println("<head>");
		writer.println("<title>" + TextUtils.escapeHtml(context.getAttr("title").trim()) + "</title>");
		writer.println("<link rel=\"shortcut icon\" href=\"" + this.serverContext + "/favicon.ico\" />");
		writer.println("<meta charset=\"utf-8\">");
		writer.println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
		writer.println("<meta name=\"Generator\" content=\"XDOC 12.8.2\">");
		writer.println("<meta name=\"DateTime\" content=\"" + DateUtil.getCurrentDateTime() + "\">");
		writer.println("<meta name=\"ServerContext\" content=\"" + this.serverContext + "\">");
		writer.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"/>");
		writer.println("<link href=\"" + this.serverContext + "/form/css/bootstrap.min.css\" rel=\"stylesheet\"/>");
		writer.println("<link href=\"" + this.serverContext + "/form/css/xform.css\" rel=\"stylesheet\"/>");
		// The editor stylesheet, and the editor scripts further down, are included only when a
		// ColumnFormat of kind html exists anywhere in either layer tree.
		if (hasHtmlItem(context)) {
			writer.println("<link href=\"" + this.serverContext + "/form/css/simditor.css\" rel=\"stylesheet\"/>");
		}
		writer.println("</head>");
		writer.flush();
		// A non-white page background pushes an entry for the whole body that is never popped. As
		// a result, white text runs anywhere on the page keep their color.
		if ((context.backLayer.background != null) && !context.backLayer.background.equals(java.awt.Color.white)) {
			colorStack.push(context.backLayer);
			writer.println("<body style=\"" + ("background:" + ColorUtil.toHex(context.backLayer.background)) + "\">");
		} else {
			writer.println("<body>");
		}
		// Only top-level primary paragraphs with heading level 1 or 2 feed the directory. More
		// than one such heading switches to a row with a side directory that is hidden on small
		// screens.
		List headingParagraphs = new ArrayList();
		if (context.getAttr("_headColor").length() > 0) {
			writer.println("<div style=\"" + "background-color:" + context.getAttr("_headColor") + ";height:4px;" + "\"></div>");
		}
		for (int i = 0; i < context.primaryLayers.size(); i++) {
			DocParagraph item = (DocParagraph) context.primaryLayers.get(i);
			if ((item.headingLevel > 0) && (item.headingLevel < 3)) {
				headingParagraphs.add(item);
			}
		}
		// Table view spans the full width. A page without a directory is capped at 750px. A page
		// with a directory gets no inline width.
		String attrs = "";
		if (context.getView().equals("table")) {
			attrs = " style=\"width:100%;\"";
		} else if (headingParagraphs.size() <= 1) {
			attrs = " style=\"max-width:750px;\"";
		}
		writer.println("<div class=\"container\"" + attrs + ">");
		if (headingParagraphs.size() > 1) {
			writer.println("<div class=\"row\">");
			writer.println("<div id=\"md-dir\" class=\"md-dir hidden-xs hidden-sm col-md-3\">");
			writer.println("<div id=\"dir-content\">");

			String text = "";
			for (int i = 0; i < headingParagraphs.size(); i++) {
				DocParagraph item = (DocParagraph) headingParagraphs.get(i);
				// Titles are stripped of leading whitespace and cut to 40 characters plus "...".
				// For example, a 55-character heading shows its first 40 characters. The h_ plus
				// hashCode anchor matches the id that writeParagraph gives the same paragraph
				// object.
				text = trimLeadingWhitespace(item.toString());
				if (text.length() > 0) {
					if (text.length() > 40) {
						text = text.substring(0, 40) + "...";
					}
					writer.println("<div>" + "<a class=\"toc-item toc-item-" + (item.headingLevel == 2 ? "2" : "1") + "\" href=\"#h_" + item.hashCode() + "\">" + "<span>" + TextUtils.escapeHtml(text) + "</span>" + "</a>" + "</div>");
				}
			}

			writer.println("</div>");
			writer.println("</div>");
			// The content column opened here is closed after the form or source link below.
			writer.println("<div id=\"content\" class=\"col-12 col-md-9\">");
		}

		// The default action is the server's /xdoc path. For a multi-line _action value, only the
		// first line is kept.
		String action = MapUtil.getString(params, "_action", this.serverContext + "/xdoc");
		if (action.indexOf("\n") >= 0) {
			action = action.substring(0, action.indexOf("\n"));
		}
		String method = "post";
		String target = "_blank";
		// Rendering the body fills the form state. The override checks just below depend on this
		// walk having run first.
		for (int i = 0; i < context.primaryLayers.size(); i++) {
			writeParagraph(writer, (DocParagraph) context.primaryLayers.get(i), MODE_DEFAULT);
		}
		for (int i = 0; i < context.secondaryLayers.size(); i++) {
			writeItem(writer, (DocElement) context.secondaryLayers.get(i));
		}
		// Widgets named _action, _method or _target in the body win over the request parameter and
		// over the defaults post and _blank.
		if (actionUrl != null) {
			action = actionUrl;
		}
		if (methodOverride != null) {
			method = methodOverride;
		}
		if (targetOverride != null) {
			target = targetOverride;
		}

		// The form element is written after the body and holds only the hidden _xdoc input.
		// Without a form item, or without the submit key, a source link may be written instead.
		if (hasForm && params.containsKey(wapHtmlSubmitKey)) {
			writer.println("<form id=\"xform\" class=\"xform\" action=" + JsonUtil.quote(action) + " method=" + JsonUtil.quote(method) + " target=" + JsonUtil.quote(target) + ">");
			// The token comes from the caller's value first, then the _xdoc request parameter,
			// then the text form of the whole document produced by Converter.toText.
			if (!hasXdocField) {
				if (xdocToken.length() == 0 && params.containsKey("_xdoc")) {
					xdocToken = MapUtil.getString(params, "_xdoc");
				}
				writer.println("<input name=\"_xdoc\" type=\"" + "hidden\" value=" + (xdocToken.length() > 0 ? JsonUtil.quote(xdocToken) : ("\"" + Converter.toText(context) + "\"")) + ">");
			}
			writer.println("</form>");
		} else {
			writeSourceLink(params, writer);
		}
		// Closes the content column and the row that were opened for the directory layout.
		if (headingParagraphs.size() > 1) {
			writer.println("</div>");
			writer.println("</div>");
		}
		writer.println("</div>");

		// Second copy of the directory, for small screens, placed outside the container; the
		// script further down hides it when clicked. Unlike the side copy, its titles are not
		// whitespace-stripped, and empty titles are still written.
		if (headingParagraphs.size() > 1) {
			writer.println("<div id=\"sm-dir\" class=\"sm-dir\">");
			writer.println("<div class=\"dir-title\">" + "目录" + "</div>");
			writer.println("<div class=\"dir-title-bottom\">" + "</div>");

			String text = "";
			for (int i = 0; i < headingParagraphs.size(); i++) {
				DocParagraph item = (DocParagraph) headingParagraphs.get(i);
				text = item.toString();
				if (text.length() > 40) {
					text = text.substring(0, 40) + "...";
				}
				writer.println("<div>" + "<a class=\"toc-item toc-item-" + (item.headingLevel == 2 ? "2" : "1") + "\" href=\"#h_" + item.hashCode() + "\">" + "<span>" + TextUtils.escapeHtml(text) + "</span>" + "</a>" + "</div>");
			}
			writer.println("</div>");
		}

		// Extra lines go out raw, after all page content and before the script tags.
		for (int i = 0; i < extraLines.size(); i++) {
			writer.println(extraLines.get(i));
		}

		writer.println("<script type=\"text/javascript\" src=\"" + this.serverContext + "/form/js/jquery.min.js\"></script>");
		writer.println("<script type=\"text/javascript\" src=\"" + this.serverContext + "/form/js/bootstrap.min.js\"></script>");
		if (hasHtmlItem(context)) {
			writer.println("<script type=\"text/javascript\" src=\"" + this.serverContext + "/form/js/module.min.js\"></script>");
			writer.println("<script type=\"text/javascript\" src=\"" + this.serverContext + "/form/js/hotkeys.min.js\"></script>");
			writer.println("<script type=\"text/javascript\" src=\"" + this.serverContext + "/form/js/uploader.min.js\"></script>");
			writer.println("<script type=\"text/javascript\" src=\"" + this.serverContext + "/form/js/simditor.min.js\"></script>");
		}
		writer.println("<script type=\"text/javascript\" src=\"" + this.serverContext + "/form/js/xform.min.js\"></script>");
		// An external script is added only when _script starts with "http". The value is
		// HTML-escaped, and double quotes are replaced so it stays inside the src attribute.
		String script = MapUtil.getString(params, "_script");
		if (script.startsWith("http")) {
			writer.println("<script type=\"text/javascript\" src=\"" + TextUtils.escapeHtml(script).replace("\"", "&quot;") + "\"></script>");
		}
		if (headingParagraphs.size() > 1) {
			writer.println("<script type=\"text/javascript\">");
			writer.println("$(function() {");
			writer.println("\t$(\"#sm-dir\").click(function() {");
			writer.println("\t\t$(\".container\").show();");
			writer.println("\t\t$(\"#sm-dir\").hide();");
			writer.println("\t});");
			writer.println("});");
			writer.println("</script>");
		}
		// A desc attribute whose first and last characters are braces is emitted as the global
		// xformInitValue for the form script.
		String desc = context.getAttr("desc");
		if (desc.startsWith("{") && desc.endsWith("}")) { // json格式
			writer.println("<script type=\"text/javascript\">");
			writer.println("var xformInitValue = " + desc + ";");
			writer.println("</script>");
		}
		writer.println("</body>");
		writer.println("</html>");
		// Closing the writer also closes any stream passed to the other overload.
		writer.flush();
		writer.close();
	}

	/**
	 * After trim, also drops leading characters that Character.isWhitespace matches but trim
	 * keeps. For example, a heading starting with an ideographic space U+3000 loses it here.
	 */
	private String trimLeadingWhitespace(String text) {
		text = text.trim();
		for (int i = 0; i < text.length(); i++) {
			if (Character.isWhitespace(text.charAt(i)) || (text.charAt(i) == '\t')) {
				continue;
			}
			if (i > 0) {
				text = text.substring(i);
			}
			break;
		}
		return text;
	}

	/**
	 * Adds a "view original" link only when ImageLoader.getSourceDefault allows it and the _xdoc
	 * parameter is a link per DataUri.isLink or an ftp URL.
	 */
	private void writeSourceLink(java.util.Map params, java.io.PrintWriter writer) {
		if (ImageLoader.getSourceDefault(params)) { // 在页面下部增加原文链接
			String attr = MapUtil.getString(params, "_xdoc");
			if (DataUri.isLink(attr) || attr.startsWith("ftp://")) {
				writer.println("<hr>" + "<a class=\"btn btn-link btn-block\" href=" + JsonUtil.quote(attr) + " target=\"_blank\">查看原文</a>");
			}
		}
	}

	/**
	 * Depth-first search over both layer lists that stops at the first html widget. Every child is
	 * cast to DocItem.
	 */
	private boolean hasHtmlItem(DocumentContext context) {
		for (int i = 0; i < context.primaryLayers.size(); i++) {
			if (hasHtmlItemIn((DocItem) context.primaryLayers.get(i))) {
				return true;
			}
		}
		for (int i = 0; i < context.secondaryLayers.size(); i++) {
			if (hasHtmlItemIn((DocItem) context.secondaryLayers.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recursive step of that search: checks the node itself, then each child in order.
	 */
	private boolean hasHtmlItemIn(DocItem item) {
		if (item instanceof ColumnFormat && ((ColumnFormat) item).kind.equals("html")) {
			return true;
		}
		for (int i = 0; i < item.children.size(); i++) {
			if (hasHtmlItemIn((DocItem) item.children.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes one paragraph as p or h1 to h6. A hidden paragraph writes nothing. A paragraph whose
	 * only child is a Group is written as that table directly, with no wrapper. This method
	 * mutates the paragraph: it removes blank leading runs, trims leading whitespace, and may set
	 * align to justify.
	 */
	private void writeParagraph(java.io.PrintWriter writer, DocParagraph paragraph, int mode) {
		if (paragraph.isHidden()) {
			return;
		}
		if ((paragraph.children.size() == 1) && (paragraph.children.get(0) instanceof Group)) {
			writeItem(writer, (DocElement) paragraph.children.get(0), mode); // 单个表格直接输出
			return;
		}
		// Only paragraphs without a background are trimmed, and scanning stops at the first
		// non-Block child. For example, children "   " and "  Hello" become the single run
		// "Hello".
		if (paragraph.background == null) {
			for (int i = 0; i < paragraph.children.size(); i++) {
				if ((paragraph.children.get(i) instanceof Block)) {
					Block iRun = (Block) paragraph.children.get(0);
					int pos = 0;
					for (pos = 0; pos < iRun.text.length(); pos++) {
						if (Character.isWhitespace(iRun.text.charAt(pos)) || (iRun.text.charAt(pos) == '\t')) {
							continue;
						}
						break;
					}
					if (pos == iRun.text.length()) { // 去除空白文本
						paragraph.children.remove(i);
						i--;
					} else {
						if (pos > 0) { // 去除段落开始处的空格
							iRun.text = iRun.text.substring(pos);
						}
						break;
					}
				} else {
					break;
				}
			}
		}

		// A paragraph left with no children after trimming outputs nothing, not even its rule.
		if (paragraph.children.size() == 0) {
			return;
		}

		StringBuffer buffer = new StringBuffer();

		// Levels 1 to 6 carry an id of h_ plus hashCode, which the directory links target. Other
		// levels fall back to p.
		if (paragraph.headingLevel > 0 && paragraph.headingLevel < 7) {
			writer.print("<h" + paragraph.headingLevel + " id=\"h_" + paragraph.hashCode() + "\"");
		} else {
			writer.print("<p");
		}
		// justify is left to the stylesheet, and any other align is written inline. The float
		// below is appended after this, so an empty align produces the float but not the justify
		// text-align.
		if (!paragraph.align.equals("justify")) {
			buffer.append("text-align:" + paragraph.align + ";");
		}
		// A lone element with verticalAlign "around" floats to the paragraph's alignment.
		if (paragraph.children.size() == 1 && (paragraph.children.get(0) instanceof DocElement)) { // 横向排列浮动区域
			DocElement item = (DocElement) paragraph.children.get(0);
			if (item.verticalAlign.equals("around")) {
				if (paragraph.align.length() == 0) {
					paragraph.align = "justify";
				}
				buffer.append("float:" + paragraph.align + ";");
			}
		}

		// A colored paragraph gets tight margin and padding, and its color stays on colorStack
		// while its children are written, so white text inside is kept.
		if (paragraph.background != null) {
			colorStack.push(paragraph.background);
			buffer.append("margin:0;" + "padding:2px 8px;" + "background-color:" + ColorUtil.toHex(paragraph.background));
		}
		if (buffer.length() > 0) {
			writer.print(" style=\"");
			writer.print(buffer.toString());
			writer.println("\">");
			buffer.setLength(0);
		} else {
			writer.println(">");
		}

		// When a prefix is present, the paragraph's layout items are written before its children,
		// with elements in the default mode.
		if (paragraph.prefix.length() > 0 && !paragraph.isHidden()) {
			ArrayList pList = paragraph.getLayoutItems();
			for (int i = 0; i < pList.size(); i++) {
				if (pList.get(i) instanceof Block) {
					writeTextRun(writer, paragraph, (Block) pList.get(i));
				} else {
					writeItem(writer, (DocElement) pList.get(i));
				}
			}
		}
		// Children keep the caller's mode, so the table-cell context reaches widgets nested inside
		// paragraphs.
		for (int i = 0; i < paragraph.children.size(); i++) {
			if ((paragraph.children.get(i) instanceof Block)) {
				writeTextRun(writer, paragraph, (Block) paragraph.children.get(i));
			} else {
				writeItem(writer, (DocElement) paragraph.children.get(i), mode);
			}
		}

		if (paragraph.background != null) {
			colorStack.pop();
		}

		if (paragraph.headingLevel > 0 && paragraph.headingLevel < 7) {
			writer.println("\n</h" + paragraph.headingLevel + ">");
		} else {
			writer.println("\n</p>");
		}

		// 输出追加分隔线
		if (paragraph.ruleAfter) {
			writer.println("<hr>");
		}
	}

	/**
	 * Builds a full style attribute for a table or cell: the caller's style first, then alignment,
	 * borders and background. Characters 0 to 3 of border flag the left, top, right and bottom
	 * sides. "11110000" means all four sides, and a "0000" prefix or a null borderColor means
	 * none. For example, border "0101" with width 1.4 gives border-width:0, then top and bottom
	 * widths of 1px. A borderStyle of "0" is solid; any other value is dotted.
	 */
	private String buildCellStyle(DocElement cell, String style) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("style=\"");
		if (style != null) {
			buffer.append(style);
		}
		if (cell instanceof Group) {
			buffer.append("border-collapse:collapse;");
		}
		if (cell.verticalAlign != null) {
			if (cell.verticalAlign.equals("top")) {
				buffer.append("vertical-align:top;");
			} else if (cell.verticalAlign.equals("center")) {
				buffer.append("vertical-align:middle;");
			}
		}
		if ((cell.borderColor != null) && !cell.border.startsWith("0000")) {
			int w = (int) Math.round(cell.borderWidth);
			if (!cell.border.equals("11110000")) { // 非四面边框
				// 默认值为0
				buffer.append("border-width:0;");
				if (cell.border.length() > 0 && cell.border.charAt(0) == '1') {
					buffer.append("border-left-width:").append(w).append("px;");
				}
				if (cell.border.length() > 1 && cell.border.charAt(1) == '1') {
					buffer.append("border-top-width:").append(w).append("px;");
				}
				if (cell.border.length() > 2 && cell.border.charAt(2) == '1') {
					buffer.append("border-right-width:").append(w).append("px;");
				}
				if (cell.border.length() > 3 && cell.border.charAt(3) == '1') {
					buffer.append("border-bottom-width:").append(w).append("px;");
				}
			} else {
				buffer.append("border-width:").append(w).append("px;");
			}
			if (cell.borderStyle.equals("0")) {
				buffer.append("border-style:solid;");
			} else {
				buffer.append("border-style:dotted;");
			}
			buffer.append("border-color:").append(ColorUtil.toHex(cell.borderColor)).append(";");
		} else {
			buffer.append("border-style:none;");
		}
		if (cell.background != null) {
			buffer.append("background-color:").append(ColorUtil.toHex(cell.background)).append(";");
		}
		buffer.append("\"");
		return buffer.toString();
	}

	/**
	 * Does nothing when inTable is true; writeWidget passes its inCell flag here. A widget
	 * narrower than the layout width minus 40 gets a max-width: 160px for dates, otherwise its own
	 * width with a floor of 48. For example, width 30 on a 600 layout gives 48px. Wider widgets
	 * still get an empty style attribute.
	 */
	private void applyMaxWidth(ColumnFormat item, Element element, boolean inTable) {
		if (!inTable) {
			// 限制输入框宽度
			StringBuffer style = new StringBuffer();
			if (item.width < (item.context.getLayout().getWidth() - 40)) {
				if (item.kind.equals("date")) { // 日期输入框限制大小
					style.append("max-width:").append("160px;");
				} else {
					style.append("max-width:").append(Math.max(item.width, 48)).append("px;");
				}
			}
			element.addAttribute("style", style.toString());
		}
	}

	/**
	 * 输出表格
	 */
	private void writeTable(java.io.PrintWriter writer, Group g) {
		// Renders a Group: it builds a grid of Cell2, resolves merges, trims empty edges in table
		// view, and writes at most doc.maxHtmlTableRows rows. In table view, a collapse button
		// titled with the group name toggles the div with id t_ plus hashCode that is opened
		// below.
		if (g.context.getView().equals("table")) {
			// 增加折叠按钮 定位跳转
			writer.println("<a class=\"btn btn-block btn-default\" style=\"margin:10px 0;font-size:large;text-align:left;\" data-toggle=\"collapse\" href=\"#t_" + g.hashCode() + "\" aria-expanded=\"true\"><b>" + TextUtils.escapeHtml(g.name) + "</b></a>");
		}
		g.prepare();
		// Unparsable heights default to 24 and widths to 96, and every width gains 10. For
		// example, "100,,80" becomes 110, 106 and 90, for a total width of 306.
		String[] lineHeights = g.rowHeights.split(",");
		String[] lineWidths = g.colWidths.split(",");

		int[] rowHeights = new int[lineHeights.length];
		int[] colWidths = new int[lineWidths.length];
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = NumberUtil.parseInt((Object) lineHeights[i], 24);
		}
		int width = 0;
		int inset = 10; // 横向预留空间调节
		for (int i = 0; i < colWidths.length; i++) {
			colWidths[i] = NumberUtil.parseInt((Object) lineWidths[i], 96) + inset;
			width += colWidths[i];
		}
		int tableWidth = Math.max(width, 96);

		// Children are placed by row and column. Out-of-range cells are ignored, and for duplicate
		// positions the last one wins. The gaps are then filled with empty Cell2 so that every
		// slot is non-null.
		Cell2[][] cellMatrix = new Cell2[rowHeights.length][colWidths.length]; // cells
		for (int i = 0; i < g.children.size(); i++) {
			Cell2 ce = (Cell2) g.children.get(i);
			if ((ce.row >= 0) && (ce.col >= 0) && (ce.row < rowHeights.length) && (ce.col < colWidths.length)) {
				cellMatrix[ce.row][ce.col] = ce;
			}
		}
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < colWidths.length; j++) {
				if (cellMatrix[i][j] == null) {
					cellMatrix[i][j] = new Cell2(g.context);
					cellMatrix[i][j].children.clear();
				}
			}
		}

		// Every slot covered by a spanning anchor gets its sibling set to the anchor and its spans
		// reset to 1, and such slots are skipped on output. For example, an anchor at (0,0)
		// spanning two rows and two columns marks (0,1), (1,0) and (1,1). Spans are clipped at the
		// grid edge.
		for (int i = 0; i < rowHeights.length; i++) { // 处理合并单元格
			for (int j = 0; j < colWidths.length; j++) {
				if ((cellMatrix[i][j].colSpan > 1) || (cellMatrix[i][j].rowSpan > 1)) {
					for (int k = 0; k < cellMatrix[i][j].rowSpan; k++) {
						for (int m = 0; m < cellMatrix[i][j].colSpan; m++) {
							if (k + m > 0 && (i + k) < cellMatrix.length && (j + m) < cellMatrix[i + k].length && (cellMatrix[i + k][j + m] != null)) {
								cellMatrix[i + k][j + m].sibling = cellMatrix[i][j];
								cellMatrix[i + k][j + m].colSpan = 1;
								cellMatrix[i + k][j + m].rowSpan = 1;
							}
						}
					}
				}
			}
		}

		int iBegin = 0;
		int jBegin = 0;
		int iEnd = rowHeights.length;
		int jEnd = colWidths.length;
		// The last header row's first cell gets a repeat marker naming the group; that row later
		// becomes a repeatable form row. Edge trimming only happens in table view without header
		// rows.
		if (g.options.indexOf("header") >= 0 && g.headerRows > 0) {
			if ((g.headerRows - 1 < cellMatrix.length) && cellMatrix[g.headerRows - 1].length > 0) {
				cellMatrix[g.headerRows - 1][0].marker = "__REPEAT_ROW:" + g.name;
			}
		} else if (g.context.getView().equals("table")) { // 去除四周的空行和空列
			boolean allSpace = true;
			for (int i = rowHeights.length - 1; i >= 0; i--) {
				allSpace = true;
				for (int j = 0; j < colWidths.length; j++) {
					if (!DocElement.isEmptyItem(cellMatrix[i][j])) {
						allSpace = false;
						break;
					}
				}
				if (allSpace) {
					iEnd--;
				} else {
					break;
				}
			}
			for (int i = 0; i < rowHeights.length; i++) {
				allSpace = true;
				for (int j = 0; j < colWidths.length; j++) {
					if (!DocElement.isEmptyItem(cellMatrix[i][j])) {
						allSpace = false;
						break;
					}
				}
				if (allSpace) {
					iBegin++;
				} else {
					break;
				}
			}
			for (int j = colWidths.length - 1; j >= 0; j--) {
				allSpace = true;
				for (int i = 0; i < rowHeights.length; i++) {
					if (!DocElement.isEmptyItem(cellMatrix[i][j])) {
						allSpace = false;
						break;
					}
				}
				if (allSpace) {
					jEnd--;
				} else {
					break;
				}
			}
			for (int j = 0; j < colWidths.length; j++) {
				allSpace = true;
				for (int i = 0; i < rowHeights.length; i++) {
					if (!DocElement.isEmptyItem(cellMatrix[i][j])) {
						allSpace = false;
						break;
					}
				}
				if (allSpace) {
					jBegin++;
				} else {
					break;
				}
			}
		}
		// In table view, any column whose parsed width is not the default 106 marks the widths as
		// unequal. Wide tables then use fixed pixel widths.
		boolean divMode = g.context.getView().equals("table");
		boolean hasSpan = false;
		if (divMode) {
			for (int j = 0; j < colWidths.length; j++) {
				if (colWidths[j] != 96 + inset) { // 存在 不等宽
					hasSpan = true;
				}
			}
		}
		if (divMode) {
			writer.print("<div id=\"t_" + g.hashCode() + "\" class=\"collapse in\">");
		}
		String style = null;
		boolean wrapMode = false;
		// More than four visible columns adds a table-responsive wrapper. A wide table of 1000px
		// or more also forces fixed widths. For example, six default columns give 636px, so no
		// forced widths; in table view that wrapper gets the table-sheet class.
		boolean wideMode = (jEnd - jBegin) > 4;
		if (wideMode) {
			if (tableWidth >= 1000) { // 可能出现数据被压缩样式
				wrapMode = true;
				hasSpan = true;
			}
			writer.println("<div class=\"table-responsive" + ((divMode || wrapMode) ? (hasSpan ? " table-sheet-wrap" : " table-sheet") : "") + "\">");
			if (hasSpan) {
				style = "width:" + tableWidth + "px;";
			}
		}
		writer.print("<table class=\"table table-bordered table-hover\" ");
		writer.print(buildCellStyle(g, style)); // table
		writer.println(">");

		// Rows past the first 50 written rows are hidden behind a toggle button. The row count
		// starts at iBegin, and writing stops after doc.maxHtmlTableRows rows, which defaults to
		// 5000. The button appears only when 51 or more rows were written.
		int refLevel = 50;
		int maxRows = NumberUtil.parseInt(SysMgr.getProperty("doc.maxHtmlTableRows", "5000"));
		int iLevel = 0;
		for (int i = iBegin; (i < iEnd) && (iLevel < maxRows); i++, iLevel++) {
			// A marked row becomes a named xitem tr of xtype table, is never hidden, and turns the
			// page into a form. The marker is always read from column 0.
			if (cellMatrix[i][0].marker.startsWith("__REPEAT_ROW:")) { // 支持数据行循环
				hasForm = true;
				writer.println("<tr" + " name=" + JsonUtil.quote(cellMatrix[i][0].marker.substring("__REPEAT_ROW:".length())) + " class='xitem' xtype='table'>");
			} else if (iLevel >= refLevel) {
				writer.println("<tr class=\"" + "tr-toggle\"" + " style=\"display:none;\">");
			} else {
				writer.println("<tr>");
			}
			for (int j = jBegin; j < jEnd; j++) {
				// Only anchor slots are written. The merged extent from cellBounds is copied onto
				// the unwrapped element, whose width applyMaxWidth later compares with the layout.
				if (cellMatrix[i][j].sibling == null) {
					Cell2 cellItem = cellMatrix[i][j];
					Rectangle rect = g.cellBounds(rowHeights, colWidths, cellMatrix, i, j);
					cellItem.unwrap().width = rect.width;
					cellItem.unwrap().height = rect.height;

					writer.print("<td ");
					if (cellItem.rowSpan > 1) {
						writer.print(" rowspan=\"" + cellItem.rowSpan + "\" ");
					}
					String tdStyle = null;
					// In fixed mode, merged cells sum their columns; for example, 110 and 90 give
					// 200px. Otherwise single cells get a percentage of tableWidth, such as 110 of
					// 306 giving 36%. Merged cells outside fixed mode get no width at all.
					if (cellItem.colSpan > 1) {
						if (wideMode && hasSpan) { // 处理固定宽度
							int cellWidth = 0;
							for (int k = 0; k < cellItem.colSpan && (j + k) < colWidths.length; k++) {
								cellWidth += colWidths[j + k];
							}
							tdStyle = "width:" + cellWidth + "px;";
						}
						writer.print(" colspan=\"" + cellItem.colSpan + "\" ");
					} else if (wideMode && hasSpan) { // 处理固定宽度
						tdStyle = "width:" + colWidths[j] + "px;";
					} else {
						writer.print(" width=\"" + Math.round(colWidths[j] / (double) tableWidth * 100) + "%\" ");
					}
					DocElement mItem = cellItem.unwrap();
					writer.print(buildCellStyle(mItem, tdStyle));
					writer.println(">");

					// The cell background stays on colorStack while the content is written.
					// Single-widget cells use MODE_CELL, other cells in wide tables use MODE_ITEM,
					// and the rest use the default mode.
					if (mItem.background != null) {
						colorStack.push(mItem.background);
					}
					writeItem(writer, mItem, isSingleWidgetWrapper(mItem) ? MODE_CELL : ((jEnd - jBegin) > 4 ? MODE_ITEM : MODE_DEFAULT));
					if (mItem.background != null) {
						colorStack.pop();
					}

					writer.println("</td>");
				}
			}

			writer.println("</tr>");
		}
		writer.println("</table>");
		if (iLevel > refLevel) {
			writer.println("<div class=\"btn-tr-toggle btn btn-default btn-block btn-sm\"></div>");
		}
		if (wideMode) {
			writer.println("</div>");
		}
		if (divMode) {
			writer.print("</div>");
		}
	}

	/**
	 * True for a widget itself, or for an element whose only child is a paragraph whose only child
	 * is a widget.
	 */
	private boolean isSingleWidgetWrapper(DocElement item) {
		if ((item instanceof ColumnFormat) || ((item.children.size() == 1) && (item.children.get(0) instanceof DocParagraph) && (((DocParagraph) item.children.get(0)).children.size() == 1) && (((DocParagraph) item.children.get(0)).children.get(0) instanceof ColumnFormat))) {
			return true;
		}
		return false;
	}

	/**
	 * Writes one form field. The names _action, _method and _target only store overrides, output
	 * nothing, and leave hasForm unchanged. "check" maps to checkbox and "sign" to image. Most
	 * fields are built as dom4j elements and printed with asXML, which escapes attribute values
	 * and text. The switch kind writes raw markup instead.
	 */
	private void writeWidget(java.io.PrintWriter writer, ColumnFormat w, boolean inCell) {
		if (w.name.equals("_action")) {
			this.actionUrl = w.value;
			return;
		}
		if (w.name.equals("_method")) {
			this.methodOverride = w.value;
			return;
		}
		if (w.name.equals("_target")) {
			this.targetOverride = w.value;
			return;
		}
		fieldMap.put(w.name, w);

		hasForm = true;
		if (w.name.equals("_xdoc")) {
			hasXdocField = true;
		}
		String kind = w.kind;
		if (kind.equals("check")) { // 兼容check 和 sign
			kind = "checkbox";
		} else if (kind.equals("sign")) {
			kind = "image";
		}
		Element ele = null;
		// 以_开头的文本字段及图片、文件字段输出为隐藏域
		if (((w.name.startsWith("_") && kind.equals("text"))) || (kind.equals("image")) || kind.equals("file")) {
			ele = DocumentHelper.createElement("input");// 隐藏域
			ele.addAttribute("name", w.name);
			ele.addAttribute("class", "xitem");
			ele.addAttribute("type", "hidden");
			ele.addAttribute("xtype", kind);
			ele.addAttribute("value", widgetValue(w));
		} else if (kind.equals("switch")) { // 开关控件
			String id = TextUtils.generateCompactUuid();
			writer.println("<a name=" + JsonUtil.quote(w.name) + " class='btn btn-block btn-default xitem' xtype='switch'" + " href='#" + id + "'>" + TextUtils.escapeHtml(w.value) + "</a>");
			writer.println("<div id='" + id + "'" + ">");
			writeChildren(writer, w, inCell ? 1 : 0);
			writer.println("</div>");
		} else if (kind.equals("textarea") || kind.equals("html")) {
			ele = DocumentHelper.createElement("textarea");
			ele.addAttribute("class", "form-control xitem");
			ele.addAttribute("xtype", kind);
			ele.addAttribute("name", w.name);
			ele.setText(widgetValue(w));
			if (w.height > 40) {
				ele.addAttribute("style", "height:" + Math.min(w.height * 1.2, 400) + "px;");
			}
		} else if (kind.equals("radio") || kind.equals("combo") || kind.equals("select") || kind.equals("list") || (kind.equals("checkbox") && (w.options.length() > 0))) {
			ele = DocumentHelper.createElement("select");
			ele.addAttribute("class", "xitem form-control");
			ele.addAttribute("name", w.name);
			ele.addAttribute("xtype", "select");
			if (kind.equals("list")) { // 多选框
				ele.addAttribute("multiple", "multiple");
			}
			applyMaxWidth(w, ele, inCell);

			String ops[] = w.options.split("\n");
			String item[][] = new String[ops.length][2];
			for (int i = 0; i < ops.length; i++) {
				if (ops[i].indexOf(",") >= 0) {
					item[i][0] = ops[i].substring(0, ops[i].indexOf(","));
					item[i][1] = ops[i].substring(ops[i].indexOf(",") + 1);
				} else {
					item[i][0] = ops[i];
					item[i][1] = ops[i];
				}
			}

			String[] opchecks = widgetValue(w).split(",");
			for (int i = 0; i < item.length; i++) {
				Element ops1 = ele.addElement("option");
				ops1.addAttribute("value", item[i][0]);
				ops1.setText(item[i][1]);
				for (int j = 0; j < opchecks.length; j++) {
					if (opchecks[j].equals(item[i][0])) {
						ops1.addAttribute("selected", "selected"); // 默认选择项
						break;
					}
				}
			}
		} else if (kind.equals("checkbox")) { // 无选项的复选框

			ele = DocumentHelper.createElement("input");
			ele.addAttribute("class", "xitem form-control");
			ele.addAttribute("name", w.name);
			ele.addAttribute("type", kind);
			ele.addAttribute("xtype", kind);
			if (w.value.equals("true")) {
				ele.addAttribute("checked", "checked");
			}
			ele.addAttribute("value", "true");
		} else if (kind.equals("hidden") || kind.equals("password") || kind.equals("checkbox") || kind.equals("date") || kind.equals("time") || kind.equals("datetime") || kind.equals("color")) {
			ele = DocumentHelper.createElement("input");
			ele.addAttribute("class", "xitem form-control");
			ele.addAttribute("name", w.name);
			ele.addAttribute("type", kind);
			ele.addAttribute("xtype", kind);
			ele.addAttribute("value", widgetValue(w));
			if (w.required) {
				ele.addAttribute("required", "required");
			}
			if (!kind.equals("hidden")) { // 隐藏域无宽度限制
				applyMaxWidth(w, ele, inCell);
			}
			if (w.placeholder.length() > 0) {
				ele.addAttribute("placeholder", w.placeholder);
			}
		} else if (kind.equals("button")) {
			// 按钮不输出
		} else {
			ele = DocumentHelper.createElement("input");
			ele.addAttribute("class", "form-control xitem");
			ele.addAttribute("name", w.name);
			ele.addAttribute("xtype", kind);
			if (kind.equals("label")) {
				ele.addAttribute("readonly", "readonly");
			}
			if (w.required) {
				ele.addAttribute("required", "required");
			}
			if (w.placeholder.length() > 0) {
				ele.addAttribute("placeholder", w.placeholder);
			}
			ele.addAttribute("type", "text");
			ele.addAttribute("value", widgetValue(w));
			applyMaxWidth(w, ele, inCell);
		}
		// The button kind leaves ele null, so nothing is printed for it.
		if (ele != null) {
			writer.println(ele.asXML());
		}
	}

	/**
	 * Only an exact placeholder value is replaced with the current date or time. For example,
	 * "today %date%" stays literal.
	 */
	private String widgetValue(ColumnFormat w) {
		String value = w.value;
		if (value.equals("%date%")) {
			value = DateUtil.getCurrentDate();
		} else if (value.equals("%time%")) {
			value = DateUtil.getCurrentTime();
		} else if (value.equals("%datetime%")) {
			value = DateUtil.getCurrentDateTime();
		}
		return value;
	}

	/**
	 * Default-mode overload, used for secondary layers and for non-paragraph children, so a
	 * table's mode does not reach them.
	 */
	private void writeItem(java.io.PrintWriter writer, DocElement item) {
		writeItem(writer, item, MODE_DEFAULT);
	}

	/**
	 * The type checks run before the emptiness test. Elements with content, and any cell or rect
	 * in MODE_ITEM, recurse into their children. Empty cells and rects print nothing, and
	 * everything else is output as an image. Widgets are told they are in a cell only in
	 * MODE_CELL.
	 */
	private void writeItem(java.io.PrintWriter writer, DocElement item, int mode) {
		if (item instanceof Group) {
			writeTable(writer, (Group) item);
		} else if (item instanceof ColumnFormat) {
			writeWidget(writer, (ColumnFormat) item, (mode == MODE_CELL) ? true : false);
		} else if (item instanceof HorizontalRule) {
			writer.println("<hr/>");
		} else if (item instanceof ChartElement) {
			writeChart(writer, (ChartElement) item, mode);
		} else if ((mode == MODE_ITEM && (item.type.equals("cell") || item.type.equals("rect")) || !DocElement.isEmptyItem(item))) {
			writeChildren(writer, item, mode);
		} else if (item.type.equals("cell") || item.type.equals("rect")) { // 空单元格不输出
		} else {
			// The image may be dropped once the inline budget is spent. A link wraps it unless the
			// link is "$SIGN$", and a radius of -1 renders it as a circle.
			String link = limitedImageSrc(item);
			if (link.length() > 0) {
				if (item.link.length() > 0 && (!item.link.equals("$SIGN$"))) {
					writer.print("<a href=" + quoteHref(item.link) + ">");
				}
				writer.print("<img class=\"img-responsive\"" + (item.radius == -1 ? " style=\"border-radius:100%;\" " : "") + " src=\"" + link + "\" />");
				if (item.link.length() > 0 && (!item.link.equals("$SIGN$"))) {
					writer.println("</a>");
				}
			}
		}
	}

	private void writeChart(PrintWriter writer, ChartElement item, int mode) {
		/* 图表类型输出为前端图表 其他输出为图片 */
		if (ChartOption.isChartType(item.chartType)) {
			double ratio = item.width / (double) item.height;
			ratio = Math.round(ratio * Math.pow(10.0, 3)) / Math.pow(10.0, 3);
			ratio = Math.min(ratio, 2);
			if (item.title.length() > 0) { // 在图表前输出居中标题
				DocParagraph para = new DocParagraph(item.context);
				para.align = "center";
				Block span = para.getBlock();
				span.text = item.title;
				span.bold = true;
				span.fontSize = XFont.parseFontSize("四号");
				writeParagraph(writer, para, mode);
			}
			if (item.subtitle.length() > 0) {
				DocParagraph para = new DocParagraph(item.context);
				para.align = "center";
				Block span = para.getBlock();
				span.text = item.subtitle;
				span.fontSize = XFont.parseFontSize("五号");
				writeParagraph(writer, para, mode);
			}
			writer.print("<div class=\"xchart\"" + " data-aspectratio=\"" + ratio + "\"");
			writer.print(" data-option=\"");
			writer.print(ChartOption.toChartJson(item).replace('"', '\''));
			writer.println("\">" + "<img src=\"" + serverContext + "/form/images/loading.gif\"/>" + "</div>");
		} else {
			String link = limitedImageSrc(item);
			if (link.length() > 0) {
				writer.print("<img" + ((mode == MODE_DEFAULT) ? " class=\"img-responsive\"" : "") + " src=\"" + link + "\" />");
			}
		}
	}

	/**
	 * Every data URI adds its length, even one that ends up dropped, while remote URLs never
	 * count. For example, with a budget of 1,000,000 and images of 600,000 and 500,000 characters,
	 * the second is dropped, and so is every later inline image.
	 */
	private String limitedImageSrc(DocElement item) {
		String link = imageSrc(item);
		if (link.startsWith("data:")) {
			dataUriBytes += link.length();
			if (maxHtmlImgsSize > 0 && dataUriBytes > maxHtmlImgsSize) {
				link = "";
			}
		}
		return link;
	}

	/**
	 * An empty ImageElement with a data or http(s) source and no fallback is used directly. Data
	 * sources over 102,400 characters that are not gif or svg are re-encoded as JPEG, and the
	 * original is kept if that fails. Every other element is rendered by DocElement.renderImage
	 * and encoded as a JPEG data URI.
	 */
	private String imageSrc(DocElement item) {
		if ((item instanceof ImageElement) && DocElement.isEmptyItem(item)) {
			ImageElement img = (ImageElement) item;
			if ((img.src.startsWith("data:") || img.src.startsWith("http:") || img.src.startsWith("https:")) && img.fallback.length() == 0) {
				if (img.src.startsWith("data:") && !img.src.startsWith("data:image/gif;") && !img.src.startsWith("data:image/svg;") && (img.src.length() > 100 * 1024)) {
					try {
						return GraphicsUtil.encodeJpegDataUri(ImageIO.read((new DataUri(img.src)).openStream()), GraphicsUtil.defaultSize);
					} catch (Exception e) { // 转换失败 使用原始数据
						return img.src;
					}
				} else {
					return img.src;
				}
			}
		}
		return GraphicsUtil.encodeJpegDataUri(DocElement.renderImage(item, 8, GraphicsUtil.defaultSize), GraphicsUtil.defaultSize);
	}

	/**
	 * Runs with empty text or a size of 0 or less are skipped. Size classes follow the run's size:
	 * 6 or less, 8, 12, 15, 18, 21 and 29 step up through the classes, and anything larger is
	 * xx-large; for example, 14 gives font-size-normal. A heading run at the default size gets no
	 * class, so the heading styles apply.
	 */
	private void writeTextRun(java.io.PrintWriter writer, DocParagraph paragraph, Block run) {
		if (run.text.length() > 0 && run.fontSize > 0) {
			StringBuffer buffer = new StringBuffer("<span style=\"");
			if (run.verticalAlign != null) {
				if (run.verticalAlign.equals("top")) {
					buffer.append("vertical-align:top;");
				} else if (run.verticalAlign.equals("center")) {
					buffer.append("vertical-align:middle;");
				}
			}

			String fontSizeClass = "";
			if (paragraph.headingLevel != 0 && paragraph.headingLevel <= 6 && run.fontSize == XFont.defaultFontSize) {
			} else { // 按字号输出样式类
				int size = run.fontSize;
				String sizeLevel = "";
				if (size <= 6) {
					sizeLevel = "xx-small";
				} else if (size <= 8) {
					sizeLevel = "x-small";
				} else if (size <= 12) {
					sizeLevel = "small";
				} else if (size <= 15) {
					sizeLevel = "normal";
				} else if (size <= 18) {
					sizeLevel = "medium";
				} else if (size <= 21) {
					sizeLevel = "large";
				} else if (size <= 29) {
					sizeLevel = "x-large";
				} else if (size >= 29) {
					sizeLevel = "xx-large";
				}
				fontSizeClass = "font-size-" + sizeLevel;
			}
			// Black is never written. White is written only while a background is open, so white
			// text in a dark cell keeps its color, while white text on a plain page does not.
			if (run.color != null && !run.color.equals(java.awt.Color.black) && (!run.color.equals(java.awt.Color.white) || (colorStack.size() > 0))) {
				buffer.append("color:").append(ColorUtil.toHex(run.color)).append(";");
			}
			if (run.background != null) {
				buffer.append("background-color:").append(ColorUtil.toHex(run.background)).append(";");
			}

			// 13 is the length of the opening span with its style prefix; if no style was added,
			// the tag is reduced to a plain span. The class attribute is inserted right after
			// "<span" in both cases.
			if (buffer.length() > 13) {
				buffer.append("\">");
			} else {
				buffer.setLength(0);
				buffer.append("<span>");
			}
			if (fontSizeClass.length() > 0) {
				buffer.insert("<span".length(), " class=\"" + fontSizeClass + "\"");
			}

			// Formatting tags nest in the order bold, italic, underline, strike, link, and close
			// in reverse order. The text itself is HTML-escaped.
			if (run.bold) {
				buffer.append("<b>");
			}
			if (run.italic) {
				buffer.append("<i>");
			}
			if (run.underline > 0) {
				buffer.append("<u>");
			}
			if (run.strike) {
				buffer.append("<del>");
			}
			if (run.link.length() > 0) {
				buffer.append("<a href=").append(quoteHref(run.link)).append(">");
			}

			buffer.append(TextUtils.escapeHtml(run.getText()));

			if (run.link.length() > 0) {
				buffer.append("</a>");
			}
			if (run.strike) {
				buffer.append("</del>");
			}
			if (run.underline > 0) {
				buffer.append("</u>");
			}
			if (run.italic) {
				buffer.append("</i>");
			}
			if (run.bold) {
				buffer.append("</b>");
			}
			buffer.append("</span>");
			writer.print(buffer.toString());
		}
	}

	/**
	 * Paragraph children keep the mode, and element children fall back to the default mode.
	 */
	private void writeChildren(java.io.PrintWriter writer, DocElement item, int mode) {
		for (int i = 0; i < item.children.size(); i++) {
			DocItem subItem = (DocItem) item.children.get(i);
			if (subItem instanceof DocParagraph) {
				writeParagraph(writer, (DocParagraph) subItem, mode);
			} else if (subItem instanceof DocElement) {
				writeItem(writer, (DocElement) subItem);
			}
		}
	}

	/**
	 * A single-line link is quoted as it stands. A multi-line link becomes a javascript call to
	 * submitXDocForm.
	 */
	private String quoteHref(String link) {
		if (link.indexOf('\n') >= 0) { // 单行表示标准链接 多行支持表单动作
			return "\"" + "javascript:" + buildSubmitScript(link) + "\"";
		}
		return "\"" + link + "\"";
	}

	/**
	 * The lines give the action, then the target (defaulting to _blank when missing or empty),
	 * then the method (only "get" is kept; anything else becomes post). For example, "/save", an
	 * empty line and "get" give submitXDocForm('/save','get','_blank'). The arguments are in the
	 * order action, method, target.
	 */
	private String buildSubmitScript(String link) {
		StringBuffer buffer = new StringBuffer("submitXDocForm('");
		String attrs[] = link.split("\n");
		String action = "";
		String method = "post";
		String target = "_blank";
		if (attrs.length > 0) {
			action = attrs[0];
		}
		if (attrs.length > 1 && attrs[1].length() > 0) {
			target = attrs[1];
		}
		if (attrs.length > 2) {
			method = attrs[2];
			if (!method.equals("get")) {
				method = "post";
			}
		}
		buffer.append(action);
		buffer.append("','").append(method);
		buffer.append("','").append(target);
		buffer.append("')");
		return buffer.toString();
	}

}
