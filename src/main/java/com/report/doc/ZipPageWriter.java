package com.report.doc;

import com.hg.swing.LinkArea;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Writes the index entry "index.xml" of a zip of page files: the page count and size, and the
 * links of every page, those of the front layer as "top" and those of the back layer as "bottom".
 */
public class ZipPageWriter {
	public static void write(ZipOutputStream zos, DocumentContext context, int width, int height,
			List<LinkArea> links, List<LinkArea> topLinks, List<LinkArea> bottomLinks) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("pages");
		root.addAttribute("count", String.valueOf(context.pageCount));
		root.addAttribute("width", String.valueOf(width));
		root.addAttribute("height", String.valueOf(height));
		root.addAttribute("back", String.valueOf(!context.isPrintBack()));
		addLinks(root, "bottom", bottomLinks);
		addLinks(root, "main", links);
		addLinks(root, "top", topLinks);
		zos.closeEntry();
		zos.putNextEntry(new ZipEntry("index.xml"));
		XMLWriter writer = new XMLWriter(zos);
		writer.write(doc);
		writer.flush();
		zos.closeEntry();
	}

	private static void addLinks(Element root, String layer, List<LinkArea> links) {
		for (int i = 0; i < links.size(); i++) {
			LinkArea la = links.get(i);
			Rectangle r = la.area.getBounds();
			Element e = root.addElement("link");
			e.addAttribute("layer", layer);
			e.addAttribute("page", String.valueOf(la.page + 1));
			e.addAttribute("x", String.valueOf(r.x));
			e.addAttribute("y", String.valueOf(r.y));
			e.addAttribute("width", String.valueOf(r.width));
			e.addAttribute("height", String.valueOf(r.height));
			e.addAttribute("href", la.target);
		}
	}
}
