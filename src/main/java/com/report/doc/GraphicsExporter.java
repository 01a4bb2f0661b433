/*
 * Renders the pages of a DocumentContext through FreeHEP vector graphics into PDF, PostScript,
 * SWF, SVG or EMF, or into one HTML page of inline SVGs. export draws pdf and ps into one
 * multi-page graphics object. Every other type gets one graphics object per page: each page goes
 * into its own zip entry when the output is a ZipOutputStream, and otherwise only the first page
 * is written. SVG output is passed through buildDocument, which parses the generated markup with
 * dom4j, strips comments, shortens path numbers and appends invisible link anchors from the
 * renderer's LinkArea lists. Link areas gathered across pages are tagged with their page index and
 * handed to ZipPageWriter for zip output.
 */
package com.report.doc;

import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.TextUtils;
import com.hg.util.XmlUtil;
import com.hg.swing.LinkArea;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

public class GraphicsExporter {
	static {
		// These default properties are set once when the class loads, so they apply to every SWF
		// and SVG graphics object created afterward: SWF images are written as ZLIB, SVG is left
		// uncompressed and gets a fixed title.
		SWFGraphics2D.getDefaultProperties().setProperty(SWFGraphics2D.WRITE_IMAGES_AS, "ZLIB");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.COMPRESS, "false");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE, "XDOC 12.8.2");
	}
	
	/**
	 * Needs context.pageCount and the layout to be set, and sets context.owner to the renderer
	 * before drawing. Any failure, I/O included, is wrapped in HgException; on success hs is
	 * flushed and closed at the end.
	 */
	static public void export(DocumentContext context, String type, OutputStream hs) throws HgException {
		try {
			boolean multiPage = false;

			if(type.equals("pdf") || type.equals("ps")) multiPage = true;

			// The second argument is true only for single-page types written to a stream that is
			// not a zip.
			PageRenderer render = new PageRenderer(context, !multiPage && !(hs instanceof ZipOutputStream));
			context.owner = render;
			PageSize layout = context.getLayout();
			int pw = layout.getWidth();
			int ph = layout.getHeight();

			VectorGraphics g = null;
			Dimension pageSize = new Dimension(pw, ph);

			// For pdf and ps one graphics object serves the whole export: startExport is called
			// once before the page loop and endExport once after it.
			if(type.equals("pdf")) {
				g = new PDFGraphics2D(hs, new Dimension(pw, ph));
				((MultiPageDocument)g).setMultiPage(true);
			} else if(type.equals("ps")) {
				g = new PSGraphics2D(hs, new Dimension(pw, ph));
				((MultiPageDocument)g).setMultiPage(true);
			}

			if(multiPage) {
				GraphicsUtil.setRenderingHints((Graphics2D)(Object)g);
				applyCreator(g);
				g.startExport();
			}

			Graphics graphics = null;
			List<LinkArea> topLinks = new ArrayList<LinkArea>();
			List<LinkArea> links = new ArrayList<LinkArea>();
			List<LinkArea> bottomLinks = new ArrayList<LinkArea>();
			// Page numbers in openPage and in zip entry names start at 1, so page index 0 is named
			// "1".
			for(int i = 0; i < context.pageCount; i++) {
				if(multiPage) {
					((MultiPageDocument)g).openPage(new Dimension(pw, ph), String.valueOf(i + 1));

					if(type.equals("swf") || type.equals("tswf")) fillBackground(g, pw, ph);
					render.render((Graphics)g, i);
					((MultiPageDocument)g).closePage();
				} else {
					// Without a zip stream the loop ends here after page 0. With a zip, the
					// previous entry is closed and a new one is named from the page number and
					// type, e.g. page index 2 of svg gives "3.svg".
					if(i > 0) {
						if(hs instanceof ZipOutputStream) {
							((ZipOutputStream)hs).closeEntry();
							((ZipOutputStream)hs).putNextEntry(new ZipEntry(new StringBuffer()
								.append((i + 1)).append(".").append(type).toString()));
						} else break;
					}

					// A fresh buffer per page lets SVG output be parsed again before it reaches
					// hs.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					if(type.equals("swf") || type.equals("tswf")) {
						g = new SWFGraphics2D(baos, pageSize);
					} else if(type.equals("svg")) {
						g = new SVGGraphics2D(baos, pageSize);
						g.setDeviceIndependent(true);
					} else if(type.equals("emf")) {
						g = (VectorGraphics)(Object)new EMFGraphics2D(baos, pageSize);
					}
					GraphicsUtil.setRenderingHints((Graphics2D)(Object)g);
					applyCreator(g);
					g.startExport();
					// Only plain swf gets the white background; tswf pages are drawn without it.
					if(type.equals("swf")) fillBackground(g, pw, ph);
					render.render((Graphics)g, i);
					g.dispose();
					g.endExport();

					// Each SVG page carries this page's render.links as anchors.
					if(type.equals("svg")) {
						writeSvgDocument(hs, new ByteArrayInputStream(baos.toByteArray())
							, render.links, context.getAttr("title"), context.getAttr("desc"));
					} else {
						hs.write(baos.toByteArray());
					}
					hs.flush();
				}

				// Link areas from the renderer are stamped with the current page index and kept in
				// three lists for ZipPageWriter.
				for(int k = 0; k < render.links.size(); k++) {
					LinkArea li = render.links.get(k);
					li.page = i;
					links.add(li);
				}
				for(int k = 0; k < render.topLinks.size(); k++) {
					LinkArea li = render.topLinks.get(k);
					li.page = i;
					topLinks.add(li);
				}
				for(int k = 0; k < render.bottomLinks.size(); k++) {
					LinkArea li = render.bottomLinks.get(k);
					li.page = i;
					bottomLinks.add(li);
				}
			}

			if(multiPage) {
				g.dispose();
				g.endExport();
			} else {
				// Zip output ends with a blank back page, written only when the context does not
				// print a back, followed by what ZipPageWriter writes.
				if(hs instanceof ZipOutputStream) {
					if(!context.isPrintBack()) {
						((ZipOutputStream)hs).closeEntry();
						((ZipOutputStream)hs).putNextEntry(new ZipEntry("back.swf"));

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Nothing is rendered into this object, so the entry holds an empty page:
						// SVG for svg and SWF for every other type.
						if(type.equals("svg")) g = new SVGGraphics2D(baos, pageSize);
						else g = new SWFGraphics2D(baos, pageSize);
						GraphicsUtil.setRenderingHints((Graphics2D)(Object)g);
						g.startExport();
						if(type.equals("swf")) fillBackground(g, pw, ph);
						g.dispose();
						g.endExport();

						if(type.equals("svg")) {
							writeSvgDocument(hs, new ByteArrayInputStream(baos.toByteArray())
								, null, context.getAttr("title"), context.getAttr("desc"));
						} else {
							hs.write(baos.toByteArray());
						}
						hs.flush();
					}

					ZipPageWriter.write((ZipOutputStream)hs, context, pw, ph, links, topLinks, bottomLinks);
				}
			}
			hs.flush();
			hs.close();
		} catch (Exception exc) {
			throw new HgException(exc);
		}
	}

	private static void writeSvgDocument(OutputStream svgStream, InputStream isDoc
		, List<LinkArea> links, String title, String desc) throws Exception {
		// Output is pretty-printed with trimmed text. Path data goes through buildDocument with
		// pretty false, so subpaths are not closed.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setTrimText(true);
		XMLWriter writer = new XMLWriter(svgStream, format);
		writer.write(buildDocument(isDoc, links, false, title, desc));
		writer.flush();
		svgStream.flush();
	}

	private static void applyCreator(VectorGraphics g) {
		g.setCreator(creatorText());
	}

	private static String creatorText() {
		// A non-empty creatorSuffix is appended after one space; an empty suffix leaves the base
		// text unchanged.
		return new StringBuffer("XDOC 12.8.2")
				.append(ProductInfo.creatorSuffix.length() > 0 ? new StringBuffer().append(" ").append(ProductInfo.creatorSuffix).toString() : "")
				.toString();
	}

	private static void fillBackground(VectorGraphics g, int width, int height) {
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(4));
		// The fill reaches 2 units past the given width and height.
		g.fillRect(0, 0, width + 2, height + 2);
	}

	/**
	 * Draws one element at its own width and height into SVG, then passes it through buildDocument
	 * with no links and no path closing, and returns the pretty-printed text.
	 */
	public static String toSvgString(DocElement main) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		SVGGraphics2D g = new SVGGraphics2D(baos, new Dimension(main.width, main.height));
		g.setDeviceIndependent(true);
		g.startExport();
		main.paint(g);
		g.dispose();
		g.endExport();

		// If serialisation fails, an empty string is returned instead of an exception.
		try {
			StringWriter sw = new StringWriter();
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setTrimText(true);
			XMLWriter writer = new XMLWriter(sw, format);
			writer.write(buildDocument(new ByteArrayInputStream(baos.toByteArray()), null, false));
			writer.close();
			return sw.toString();
		} catch (Exception exc) {
		}
		return "";
	}

	/**
	 * Keeps the title the SVG already has, and sets desc to the creator text.
	 */
	public static Document buildDocument(InputStream dis, List<LinkArea> links, boolean pretty) throws DocumentException {
		return buildDocument(dis, links, pretty, null, null);
	}

	/**
	 * The title is replaced only when one is given and the SVG has a title element. desc gets the
	 * given text, or the creator text when desc is null.
	 */
	public static Document buildDocument(InputStream dis, List<LinkArea> links, boolean pretty, String title, String desc) throws DocumentException {
		SAXReader reader = XmlUtil.createSAXReader();
		Document document = reader.read(dis);
		Element root = document.getRootElement();
		root.addAttribute("style", "width:100%;height:auto;");

		Element elementTitle = root.element("title");
		if(elementTitle != null) {
			if(title != null) elementTitle.setText(title);
		}

		Element elementDesc = root.element("desc");
		if(elementDesc != null) {
			elementDesc.setText(desc != null ? desc : creatorText());
		}

		// document.nodeIterator covers only the document's direct children; comments deeper in the
		// tree are removed by processPaths. Nodes are collected first and removed after the scan,
		// so the content list is not changed while it is iterated.
		Iterator<Node> it = document.nodeIterator();
		List<Node> removeLst = new ArrayList<Node>();
		while(it.hasNext()) {
			Node n = it.next();
			if(n instanceof Comment) {
				removeLst.add(n);
			}
		}
		for(int i = 0; i < removeLst.size(); i++) {
			document.remove(removeLst.get(i));
		}

		processPaths(root, pretty);

		// Each link becomes an anchor appended at the end of the root, so it paints above the
		// page. Its path has zero fill and stroke opacity, which makes the area clickable but
		// invisible.
		if(links != null) {
			for(int k = 0; k < links.size(); k++) {
				LinkArea li = links.get(k);
				Element link = root.addElement("a");
				link.addAttribute("xlink:href", li.target);

				// href may carry the link target on its second line
				String[] ti = li.target.split("\n");
				link.addAttribute("xlink:href", ti[0]);
				// A two-line target "a\nb" gives href a and target b; a single-line target opens
				// in _blank.
				if(ti.length > 1) link.addAttribute("target", ti[1]);
				else link.addAttribute("target", "_blank");

				Element pathElement = link.addElement("path");
				pathElement.addAttribute("fill-opacity", "0");
				pathElement.addAttribute("stroke-opacity", "0");
				pathElement.addAttribute("d", ShapeConverter.format(li.area));
			}
		}
		return document;
	}

	/**
	 * Walks the tree depth first. At each element, its direct comment children are collected and
	 * removed and its path children get their d rewritten; then every child element is visited the
	 * same way.
	 */
	private static void processPaths(Element root, boolean pretty) {
		Iterator<Node> it = root.nodeIterator();
		List<Node> removeLst = new ArrayList<Node>();

		while(it.hasNext()) {
			Node n = it.next();
			if(n instanceof Comment) {
				removeLst.add(n);
				continue;
			} else if("path".equals(n.getName())) {
				rewritePathData((Element)n, pretty);
			}
		}

		for(int i = 0; i < removeLst.size(); i++) {
			root.remove(removeLst.get(i));
		}

		Iterator<Element> it2 = root.elementIterator();
		while(it2.hasNext()) {
			Element e = (Element)it2.next();
			processPaths(e, pretty);
		}
	}

	/**
	 * Shortens numbers in the path data to one decimal digit and, when pretty is set,
	 * closes every subpath with Z.
	 */
	private static void rewritePathData(Element e, boolean pretty) {
		String pd = e.attributeValue("d", "");
		StringBuffer sb = new StringBuffer();
		// moveto is true while no subpath is open. With pretty, "M0 0 L1 1 M2 2" becomes "M0 0 L1
		// 1 Z M2 2 Z": a Z goes before each later M and one at the end, and any lowercase z is
		// written as Z.
		boolean moveto = true;
		for(int i = 0; i < pd.length(); i++) {
			char c = pd.charAt(i);
			if(pretty) {
				if(c == 'M' || c == 'm') {
					if(!moveto) sb.append("Z ");
					moveto = false;
				}
				if(c == 'Z' || c == 'z') {
					moveto = true;
					c = 'Z';
				}
			}
			sb.append(c);
			// Digits after a decimal point are cut, not rounded: "12.39 4" becomes "12.3 4".
			// Characters after the kept digit are skipped up to the next space, and that space is
			// copied.
			if(c == '.') {
				sb.append(pd.charAt(++i));
				for(; i < pd.length(); i++) {
					if(pd.charAt(i) == ' ') {
						sb.append(' ');
						break;
					}
				}
			}
		}
		if(pretty && !moveto) {
			sb.append(" Z");
		}
		e.addAttribute("d", sb.toString());
	}

	/**
	 * Writes a full HTML page to pw with one inline SVG per page. Its CSS shows pages as white
	 * sheets on gray on screen and one page per sheet when printed, and a script opens the print
	 * dialog on load. baseURL is used only for the favicon link, and pw is closed at the end.
	 */
	public static void writeHtml(DocumentContext context, PrintWriter pw, String baseURL) throws Exception {
		PageRenderer render = new PageRenderer(context);
		PageSize layout = context.getLayout();
		int pw_ = layout.getWidth();
		int ph_ = layout.getHeight();

		pw.println("<!DOCTYPE html>");
		pw.println("<html>");
		pw.println("<head>");
		pw.println(new StringBuffer()
				.append("<title>")
				.append(TextUtils.escapeHtml(context.getAttr("title", "XDOC")))
				.append("</title>").toString());
		pw.println(new StringBuffer()
				.append("<link rel=\"shortcut icon\" href=\"").append(baseURL).append("/favicon.ico\" />").toString());
		pw.println("<meta charset=\"utf-8\">");
		pw.println("<meta name=\"Generator\" content=\"XDOC 12.8.2\">");
		pw.println("<meta name=\"DateTime\" content=\"" + DateUtil.getCurrentDateTime() + "\">");
		pw.println("<style type=\"text/css\">");
		pw.println("body {");
		pw.println("\tpadding: 0;");
		pw.println("\tline-height: 0;");
		pw.println("\ttext-align: center;");
		pw.println("}");
		pw.println("@media screen {");
		pw.println("\tbody {");
		pw.println("\t\tmargin: 5px;");
		pw.println("\t\tbackground:gray;");
		pw.println("\t}");
		pw.println("\tsvg {");
		pw.println("\t\tmargin: 5px;");
		pw.println("\t\tbackground:white;");
		pw.println("\t}");
		pw.println("}");
		pw.println("@media print {");
		pw.println("\t@page {");
		pw.println("\t\tmargin: 0px;");
		pw.println("\t\tpadding: 0px;");
		pw.println("\t\tborder: 0px;");
		// 3.78 px per mm
		pw.println("\t\tsize: " + Math.round(pw_ / 3.78) + "mm " + Math.round(ph_ / 3.78) + "mm;");
		pw.println("\t}");
		pw.println("\tbody {");
		pw.println("\t\tmargin: 0px;");
		pw.println("\t\tbackground:white;");
		pw.println("\t}");
		pw.println("\tsvg {");
		pw.println("\t\tmargin: 0px;");
		pw.println("\t\tpage-break-after:always;");
		pw.println("\t\tbackground:white;");
		pw.println("\t}");
		pw.println("}");
		pw.println("</style>");
		pw.println("</head>");
		pw.flush();
		pw.println("<body>");

		SVGGraphics2D g = null;
		// Each SVG is drawn 5 units shorter than the layout height.
		Dimension pageSize = new Dimension(pw_, ph_ - 5);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setIndent(false);
		format.setNewlines(false);
		format.setPadText(false);

		for(int i = 0; i < context.pageCount; i++) {
			// One buffer is reset and reused for every page. The format writes each SVG without
			// indentation or newlines.
			baos.reset();
			g = new SVGGraphics2D(baos, pageSize);
			GraphicsUtil.setRenderingHints(g);
			applyCreator(g);
			g.startExport();
			render.render((Graphics)g, i);
			g.dispose();
			g.endExport();
			baos.flush();

			// inline SVG must not carry an XML declaration
			XMLWriter svgWriter = new XMLWriter(pw, format) {
				protected void writeDeclaration() throws IOException {
				}
			};
			svgWriter.write(buildDocument(new ByteArrayInputStream(baos.toByteArray())
				, render.links, false, context.getAttr("title"), context.getAttr("desc")));
			svgWriter.flush();
			pw.println();
			pw.flush();
		}
		pw.println("<script type=\"text/javascript\">");
		pw.println("window.onload = function() {");
		pw.println("\twindow.print();");
		pw.println("};");
		pw.println("</script>");
		pw.println("</body>");
		pw.println("</html>");
		pw.flush();
		pw.close();
	}

	/**
	 * Draws the element once at its own width and height and returns the complete EMF bytes, with
	 * no links or post-processing.
	 */
	public static byte[] toEmfBytes(DocElement main) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EMFGraphics2D g = new EMFGraphics2D(baos, new Dimension(main.width, main.height));
		g.setDeviceIndependent(true);
		g.startExport();
		main.paint(g);
		g.dispose();
		g.endExport();
		return baos.toByteArray();
	}
}
