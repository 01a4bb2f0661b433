package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EMF needs the screen size, hence a display. */
public class GraphicsExportDisplayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] save(String name) throws Exception {
		return save(name, "true");
	}

	private byte[] save(String name, String printBack) throws Exception {
		DocumentContext doc = PdfTestDocuments.pages(2);
		doc.attributes.put("printBack", printBack);
		((Block) ((DocParagraph) doc.primaryLayers.get(0)).children.get(0)).link = "http://example.com/a";
		File file = new File(tmp.getRoot(), name);
		ImageLoader.saveDoc(doc, file.getPath());
		return Files.readAllBytes(file.toPath());
	}

	private static String entries(byte[] zipped) throws Exception {
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zipped));
		StringBuffer names = new StringBuffer();
		for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			names.append(e.getName()).append(' ');
		}
		return names.toString();
	}

	@Test
	public void drawingsSavedByExtension() throws Exception {
		Element svg = new SAXReader().read(new java.io.ByteArrayInputStream(save("a.svg"))).getRootElement();
		assertEquals("svg", svg.getName());
		assertEquals("http://example.com/a", svg.element("a").attributeValue("href"));
		assertEquals(" EMF", new String(save("a.emf"), 40, 4, "ISO-8859-1"));
		String ps = new String(save("a.ps"), "ISO-8859-1");
		assertTrue(ps.startsWith("%!PS") && ps.split("%%Page: ").length == 3);
		assertTrue(new String(save("a.swf"), 1, 2, "ISO-8859-1").equals("WS"));
		assertEquals("1.svg 2.svg index.xml ", entries(save("a.svg.zip")));
		// a document that does not print its back gets a blank back page
		assertEquals("1.svg 2.svg back.swf index.xml ", entries(save("b.svg.zip", "false")));
	}

	@Test
	public void imagesSavedByExtension() throws Exception {
		String[] names = { "a.png", "a.jpg", "a.gif", "a.b.png" };
		for (int i = 0; i < names.length; i++) {
			BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(save(names[i])));
			assertEquals(names[i], 760, image.getWidth());
		}
		BufferedImage bw = ImageIO.read(new java.io.ByteArrayInputStream(save("a.b.png")));
		assertEquals(1, bw.getColorModel().getPixelSize());
	}

	@Test
	public void printPageHoldsEverySvgPage() throws Exception {
		StringWriter html = new StringWriter();
		GraphicsExporter.writeHtml(PdfTestDocuments.pages(2), new PrintWriter(html), "http://localhost");
		String page = html.toString();
		assertEquals(3, page.split("<svg").length);
		assertTrue(page.contains("window.print();"));
	}
}
