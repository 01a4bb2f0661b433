/*
 * Round-trips the .xdoc format and checks what the readers accept. sample() builds a document that
 * exercises run formatting, a 2 by 2 table with a field inside a cell, an image and an extra
 * shape. assertSample checks every one of those after a save and reopen. The document travels
 * through ImageLoader, DocumentIo, a zip entry, an e-book package and a data source. Further tests
 * cover upgrading an old sqldoc document, shape text given as XML or JSON, and the error for an
 * unknown extension.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.SysMgr;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The .xdoc format: saving and opening through ImageLoader and DocumentIo, old documents, the
 * zip and e-book packages, and formats with no reader or writer.
 */
public class XdocFormatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static DocumentContext sample() {
		DocumentContext doc = new DocumentContext();
		doc.attributes.put("title", "Quarterly");
		DocParagraph heading = new DocParagraph(doc);
		heading.align = "center";
		Block run = new Block(doc);
		// Two spaces between the words check that whitespace inside a run is kept, not collapsed.
		run.text = "Sales  report";
		run.bold = true;
		run.fontSize = 20;
		run.color = Color.red;
		heading.children.add(run);
		doc.primaryLayers.add(heading);
		Group table = new Group(doc);
		for (int i = 1; i <= 4; i++) {
			Cell2 cell = new Cell2(doc);
			// For i = 1..4: c1 goes to row 0 col 0, c2 to row 0 col 1, c3 to row 1 col 0 and c4 to
			// row 1 col 1. c4 is index 3, whose content is then replaced by the qty field, so the
			// table text reads "c1,c2\nc3,".
			cell.row = (i - 1) / 2;
			cell.col = (i - 1) % 2;
			DocElement.setText(cell, "c" + i);
			table.children.add(cell);
		}
		ColumnFormat field = new ColumnFormat(doc);
		field.name = "qty";
		((Cell2) table.children.get(3)).setInnerElement(field);
		DocParagraph p2 = new DocParagraph(doc);
		p2.children.add(table);
		doc.primaryLayers.add(p2);
		ImageElement image = new ImageElement(doc);
		// A 3 by 2 image given as a PNG data URI; assertSample checks that the decoded width is
		// still 3 after reopening.
		image.imageData = GraphicsUtil.toPngDataUri(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB));
		// The second value is the one assertSample reads back as y (20).
		image.setBounds(10, 20, 30, 40);
		image.setAttribute("alt", "logo");
		doc.secondaryLayers.add(image);
		ShapeEle ext = new ShapeEle();
		ext.setAttribute("shape", "M0 0 L4 4");
		doc.secondaryLayers.add(ext);
		return doc;
	}

	private static void assertSample(DocumentContext doc) {
		assertEquals("Quarterly", doc.getAttr("title"));
		DocParagraph heading = (DocParagraph) doc.primaryLayers.get(0);
		Block run = (Block) heading.children.get(0);
		assertEquals("center", heading.align);
		assertEquals("Sales  report", run.text);
		assertTrue(run.bold);
		assertEquals(20, run.fontSize);
		assertEquals(Color.red, run.color);
		Group table = (Group) ((DocParagraph) doc.primaryLayers.get(1)).children.get(0);
		assertEquals("c1,c2\nc3,", table.toString());
		Cell2 wrapped = (Cell2) table.children.get(3);
		assertEquals("qty", ((ColumnFormat) wrapped.unwrap()).name);
		assertEquals(1, wrapped.col);
		ImageElement image = (ImageElement) doc.secondaryLayers.get(0);
		assertEquals(3, image.getImage().getWidth());
		assertEquals(20, image.y);
		assertEquals("logo", image.getAttribute("alt"));
		assertEquals("M0 0 L4 4", ((ShapeEle) doc.secondaryLayers.get(1)).getAttribute("shape"));
	}

	@Test
	public void savedDocumentOpensIntact() throws Exception {
		String path = new File(tmp.getRoot(), "a.xdoc").getPath();
		ImageLoader.saveDoc(sample(), path);
		assertSample(ImageLoader.openDoc(path));
		DocumentContext data = new DocumentContext();
		// The sample's xdoc text serves as a data source. After load, resolving the path //table
		// yields the same table text that assertSample expects.
		data.sourceSql = Converter.toText(sample());
		data.load(null);
		assertEquals("c1,c2\nc3,", data.resolveText("//table", ""));
		String path2 = new File(tmp.getRoot(), "b.xdoc").getPath();
		DocumentIo.save(sample(), path2);
		assertSample(DocumentIo.open(path2, ""));
	}

	@Test
	public void csvSheetSavedAsXdocReopensAsTheSameSheet() throws Exception {
		File csv = tmp.newFile("s.csv");
		FileOutputStream out = new FileOutputStream(csv);
		out.write("a,b\n1,2\n".getBytes("UTF-8"));
		out.close();
		String path = new File(tmp.getRoot(), "s.xdoc").getPath();
		ImageLoader.saveDoc(ImageLoader.openDoc(csv.getPath()), path);
		// The sheet read from CSV comes back on the secondary layer, and its text reads the same
		// as the CSV without the final newline.
		Group sheet = (Group) ImageLoader.openDoc(path).secondaryLayers.get(0);
		assertEquals("a,b\n1,2", sheet.toString());
		assertEquals(2 * 96, sheet.width);
	}

	@Test
	public void zipPackageOpensByContent() throws Exception {
		File file = tmp.newFile("c.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		// The zip holds only the entry named Converter.ZIP_ENTRY. openDoc has to recognise the
		// package by its contents, since .zip alone names no document format.
		zos.putNextEntry(new java.util.zip.ZipEntry(Converter.ZIP_ENTRY));
		Converter.writeXdoc(sample(), zos);
		zos.close();
		assertSample(ImageLoader.openDoc(file.getPath()));
	}

	@Test
	public void oldDocumentOpensUpgraded() throws Exception {
		File file = tmp.newFile("old.xdoc");
		FileOutputStream out = new FileOutputStream(file);
		// An old-format document: a background shape, a #name# marker, a shape whose link holds a
		// literal backslash-t, and a loop whose SQL selects rows from table t.
		out.write(("<sqldoc><background><shape type=\"rectangle\"/></background><content><paragraph><text>Dear #name#</text></paragraph>"
				+ "<shape type=\"ellipse\" left=\"30\" width=\"60\" href=\"a\\tb\"/>"
				+ "<loop><![CDATA[SQL:select x from t order by x]]><shape><paragraph><text>row</text></paragraph></shape></loop>"
				+ "</content></sqldoc>").getBytes("UTF-8"));
		out.close();
		DocumentContext doc = ImageLoader.openDoc(file.getPath());
		// DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive across connections, so the merge
		// can see table t through the URL set as doc.db.url.
		String url = "jdbc:h2:mem:upgraded;DB_CLOSE_DELAY=-1";
		SysMgr.setProperty("doc.db.url", url);
		java.sql.Connection c = java.sql.DriverManager.getConnection(url);
		c.createStatement().execute("create table t(x int); insert into t values(1),(2)");
		DocumentContext run = Fetcher.merge(null, doc, new java.util.HashMap());
		c.close();
		// The loop's rows 1 and 2 give two children in the merged result.
		assertEquals(2, ((DocElement) run.secondaryLayers.get(1)).children.size());
		assertEquals("Dear $[name]", doc.primaryLayers.get(0).toString());
		EllipseElement shape = (EllipseElement) doc.secondaryLayers.get(0);
		// The old ellipse's left of 30 is read as x 39, while the version 12.8 document below
		// keeps left 30 as x 30, so the conversion applies only to documents without that version.
		assertEquals(39, shape.x);
		// The two characters backslash and t in the old href are read as a tab.
		assertEquals("a\tb", shape.link);
		assertEquals("rect", ((DocElement) doc.backLayer.children.get(0)).type);
		out = new FileOutputStream(file);
		out.write("<xdoc version=\"12.8\"><body><arc left=\"30\"/></body></xdoc>".getBytes("UTF-8"));
		out.close();
		assertEquals(30, ((DocElement) ImageLoader.openDoc(file.getPath()).secondaryLayers.get(0)).x);
	}

	@Test
	public void ebookOpensThroughDocumentLoader() throws Exception {
		File file = tmp.newFile("b.epub");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		// A minimal e-book: container.xml points at OPS/book.opf. Its title and creator become the
		// document's title and author attributes, and its one manifest item supplies the text.
		String[][] entries = {
				{ "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>" },
				{ "OPS/book.opf", "<package><metadata><title>Tales</title><creator>Ann</creator></metadata><manifest>"
						+ "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest></package>" },
				{ "OPS/c1.xhtml", "<html><body><p>Once upon a time</p></body></html>" } };
		for (int i = 0; i < entries.length; i++) {
			zos.putNextEntry(new ZipEntry(entries[i][0]));
			zos.write(entries[i][1].getBytes("UTF-8"));
		}
		zos.close();
		DocumentContext doc = ImageLoader.openDoc(file.getPath());
		assertEquals("Tales", doc.getAttr("title"));
		assertEquals("Ann", doc.getAttr("author"));
		assertEquals("Once upon a time", doc.primaryLayers.get(0).toString().trim());

		// The same .epub path, rewritten to hold only OPS/xdoc.xml, opens as that embedded xdoc
		// document instead of as a book.
		zos = new ZipOutputStream(new FileOutputStream(file));
		zos.putNextEntry(new ZipEntry("OPS/xdoc.xml"));
		Converter.write(Converter.toXml(sample()), zos);
		zos.close();
		assertSample(ImageLoader.openDoc(file.getPath()));
	}

	@Test
	public void shapeTextReadsXmlAndJson() {
		DocumentContext doc = new DocumentContext();
		// parseShapeText accepts either an XML element or a JSON tree whose nodes carry type and
		// children, and returns the shape it describes.
		DocElement xml = ImageLoader.parseShapeText(doc, "<arc left=\"5\" width=\"40\"/>");
		assertEquals(40, ((EllipseElement) xml).width);
		DocElement json = ImageLoader.parseShapeText(doc, "{\"type\":\"xdoc\",\"children\":[{\"type\":\"body\",\"children\":"
				+ "[{\"type\":\"rect\",\"left\":7,\"children\":[{\"type\":\"para\",\"children\":[{\"type\":\"text\",\"text\":\"hi\"}]}]}]}]}");
		assertEquals(7, json.x);
		assertEquals("hi", json.toString());
	}

	@Test
	public void unknownFormatIsNotSupported() throws Exception {
		// Both the writer and the reader throw an HgException whose message is
		// doc.OutputFormatNotSupport filled with "abc", even on the opening path.
		String expected = Messages.get("doc.OutputFormatNotSupport", "abc");
		try {
			ImageLoader.saveDoc(sample(), new File(tmp.getRoot(), "x.abc").getPath());
			fail();
		} catch (HgException e) {
			assertEquals(expected, e.getMessage());
		}
		File file = tmp.newFile("y.abc");
		try {
			// The format is passed explicitly as "abc", so the file being empty does not matter.
			ImageLoader.openDocument(file.getPath(), "abc");
			fail();
		} catch (HgException e) {
			assertEquals(expected, e.getMessage());
		}
	}
}
