/*
 * Unit tests on the document model without a designer window. They cover text and error documents,
 * attribute setters, image painting, value lookup across parameters, rows and loaded data, heading
 * outlines after a save and reopen, field expansion, style capture, shape geometry, row layout,
 * thumbnails and list merging. Each test builds its own DocumentContext, so the tests share no
 * state.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.data.Field;
import com.hg.data.RowSet;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The document model: text documents, value lookup, headings and form fields.
 */
public class ModelDocumentTest {

	@Test
	public void newTextDocHoldsTheText() {
		DocumentContext doc = ImageLoader.newTextDoc("Hello");
		assertEquals(1, doc.primaryLayers.size());
		assertEquals("Hello", doc.primaryLayers.get(0).toString());
		assertTrue(doc.isSingleBlock());
		// Empty text still yields a document, but one that isEmptyDoc reports as empty.
		assertTrue(ImageLoader.isEmptyDoc(ImageLoader.newTextDoc("")));
	}

	@Test
	public void propertyPanelNamesSetTheKindOfAnInputAndAChart() {
		DocumentContext doc = new DocumentContext();
		ColumnFormat input = new ColumnFormat(doc);
		input.setAttribute("type", "date");
		input.setAttribute("option", "1,Yes");
		ChartElement chart = new ChartElement(doc);
		chart.setAttribute("type", "pie");
		// Joined with "|" so one assertion checks all three setter results.
		assertEquals("date|1,Yes|pie", input.kind + "|" + input.options + "|" + chart.chartType);
	}

	@Test
	public void anImageIsDrawnAsItsDrawTypeSays() {
		java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
		red.getGraphics().fillRect(0, 0, 2, 2);
		ImageElement image = new ImageElement(new DocumentContext());
		image.imageData = GraphicsUtil.toPngDataUri(red);
		image.width = 10;
		image.height = 10;
		StringBuffer corners = new StringBuffer();
		// For each draw type, the test records whether pixel (8,8) of the 10x10 output is painted.
		// "truefalse" means ZOOM covers it and FACT leaves it transparent.
		String[] types = {ImageElement.ZOOM, ImageElement.FACT};
		for (int i = 0; i < types.length; i++) {
			image.setAttribute("drawType", types[i]);
			java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			image.paintContent(out.createGraphics());
			corners.append(out.getRGB(8, 8) != 0);
		}
		assertEquals("truefalse", corners.toString());
		// with its effect
		java.awt.Graphics g = red.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 2, 2);
		ImageElement gray = new ImageElement(new DocumentContext());
		gray.imageData = GraphicsUtil.toPngDataUri(red);
		// With the gray effect, a pure red source must come out with equal red and blue, so the
		// colour is gone.
		gray.effect = "gray";
		gray.width = 10;
		gray.height = 10;
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		gray.paintContent(out.createGraphics());
		java.awt.Color c = new java.awt.Color(out.getRGB(5, 5));
		assertEquals(c.getRed(), c.getBlue());
	}

	@Test
	public void anSvgFileIsAnImagesPicture() throws Exception {
		java.io.File svg = java.io.File.createTempFile("picture", ".svg");
		svg.deleteOnExit();
		java.nio.file.Files.write(svg.toPath(), ("<svg xmlns='http://www.w3.org/2000/svg' width='30' height='20'>"
				+ "<rect width='30' height='20' fill='red'/></svg>").getBytes("UTF-8"));
		ImageElement image = new ImageElement(new DocumentContext());
		image.src = svg.getPath();
		assertTrue(image.getImage() != null);
		// (15,10) is the centre of the 30x20 picture, so it must be the rect's red.
		assertEquals(java.awt.Color.RED.getRGB(), image.getImage().getRGB(15, 10));
	}

	@Test
	public void errorDocumentShowsTheException() {
		DocumentContext doc = ImageLoader.buildErrorDoc(new IllegalStateException("boom"));
		// Three layers: the title, the exception message, then the exception's class name.
		assertEquals("Error", doc.primaryLayers.get(0).toString());
		assertEquals("boom", doc.primaryLayers.get(1).toString());
		assertEquals("java.lang.IllegalStateException", doc.primaryLayers.get(2).toString());
	}

	@Test
	public void resolveTextReadsParametersAttributesRowsAndData() throws Exception {
		DocumentContext doc = new DocumentContext();
		doc.paramDefaults.add(new TreeItem("lang", "en"));
		doc.setValue("city", "Oslo");
		assertEquals("en", doc.resolveText("lang", ""));
		doc.attributes.put("title", "T1");
		assertEquals("Oslo", doc.resolveText("city", ""));
		// The "$m." prefix reads document attributes; "$a.body.width" reads the body layer's
		// width.
		assertEquals("T1", doc.resolveText("$m.title", ""));
		assertEquals(String.valueOf(doc.bodyLayer.width), doc.resolveText("$a.body.width", ""));
		ArrayList fields = new ArrayList();
		fields.add(new Field("name"));
		RowSet rows = new RowSet(fields);
		doc.currentRow = rows.add();
		doc.currentRow.set("name", "Ada");
		// "i" resolves to the current row's rowno, here 4.
		doc.currentRow.rowno = 4;
		assertEquals("Ada", doc.resolveText("name", ""));
		assertEquals("4", doc.resolveText("i", ""));
		// Cleared so the lookups that follow read from loaded data instead of the row.
		doc.currentRow = null;

		doc.sourceSql = "<data><item><n>a</n><p>2</p></item><item><n>b</n><p>3</p></item></data>";
		doc.load(null);
		assertEquals("b", doc.resolveText("/data/item[2]/n", ""));
		// XPath over the loaded XML: sum of the p values is 2 + 3 = 5.
		assertEquals("5", doc.resolveText("sum(//p)", ""));
		// A leading newline with an "XML:" prefix is also loaded as XML.
		doc.sourceSql = "\nXML:<data><item><n>a</n></item></data>";
		doc.load(null);
		assertEquals("a", doc.resolveText("//item/n", ""));
		// JSON is queried with the same path syntax as XML.
		doc.sourceSql = "{\"order\":{\"id\":\"7\"}}";
		doc.load(null);
		assertEquals("7", doc.resolveText("//order/id", ""));
		// A header line name,qty then rows x,1 and y,2; row[2]/qty gives 2.
		doc.sourceSql = "name,qty\nx,1\ny,2";
		doc.load(null);
		assertEquals("2", doc.resolveText("//row[2]/qty", ""));
		// An unknown name returns the default passed in.
		assertEquals("none", doc.resolveText("missing", "none"));
	}

	@Test
	public void headingsFormAnOutline() throws Exception {
		DocumentContext doc = new DocumentContext();
		// Level 0 makes h2 a plain paragraph, so the outline holds h0, h1, h3 and h4. h1 is 1.1
		// and h3 is 1.2 under h0, and h4 is entry 2.
		int[] levels = { 1, 2, 0, 2, 1 };
		for (int i = 0; i < levels.length; i++) {
			DocParagraph p = new DocParagraph(doc);
			p.getBlock().text = "h" + i;
			ImageLoader.applyHeadingLevel(p, levels[i]);
			doc.primaryLayers.add(p);
		}
		String path = java.io.File.createTempFile("outline", ".xdoc").getPath();
		// Saved and reopened so the outline is built from the read-back document.
		ImageLoader.saveDoc(doc, path);
		doc = ImageLoader.openDoc(path);
		RowSet outline = doc.getOutline();
		assertEquals(4, outline.size());
		assertEquals("h3", outline.get(2).getString("heading"));
		assertEquals("2", outline.get(2).getString("level"));
		assertEquals("1.2", outline.get(2).getString("index"));
		assertEquals("h4", doc.findHeading("2").getTitle());
		assertEquals("h1", doc.findHeading("1.1").getTitle());
	}

	@Test
	public void fieldsExpandAndFlatten() {
		DocumentContext doc = ImageLoader.newTextDoc("Name: ${name} born ${birthDate}!");
		FieldExpander.expand(doc);
		DocParagraph p = (DocParagraph) doc.primaryLayers.get(0);
		// Five children: "Name: ", the name field, " born ", the birthDate field, "!".
		assertEquals(5, p.children.size());
		ColumnFormat name = (ColumnFormat) p.children.get(1);
		assertEquals("name", name.name);
		assertEquals("date", ((ColumnFormat) p.children.get(3)).format);
		assertEquals("Name: ", p.children.get(0).toString());
		FieldExpander.flatten(doc);
		// After flattening, the field's slot holds a box whose text is the placeholder again.
		DocElement box = (DocElement) p.children.get(1);
		assertEquals("${name}", box.toString());
	}

	@Test
	public void styleSetCapturesAndRebuildsStyles() {
		DocumentContext doc = new DocumentContext();
		DocElement box = new DocElement(doc);
		box.background = java.awt.Color.yellow;
		DocParagraph p = new DocParagraph(doc);
		p.align = "right";
		Block run = p.getBlock();
		run.text = "x";
		run.fontName = "Serif";
		run.bold = true;
		box.children.add(p);
		// The style is taken from the box's background, the paragraph's alignment and the run's
		// font, and is rebuilt into a fresh document.
		StyleSet style = new StyleSet(box);
		assertEquals("Serif", style.toStyleMap().get("fontName"));
		assertEquals("right", style.toStyleMap().get("paraAlign"));
		DocElement built = (DocElement) style.build(new DocumentContext());
		DocParagraph p2 = (DocParagraph) built.children.get(0);
		assertEquals(java.awt.Color.yellow, built.background);
		assertEquals("right", p2.align);
		assertTrue(p2.getBlock().bold);
	}

	@Test
	public void shapesFillTheirBox() {
		DocumentContext doc = new DocumentContext();
		PolygonEle octagon = new PolygonEle(doc);
		octagon.points = "8";
		java.awt.geom.PathIterator it = octagon.getShape().getPathIterator(null);
		double[] c = new double[6];
		double minY = Double.MAX_VALUE;
		int atTop = 0;
		// Tracks the smallest y among line-to endpoints and how many endpoints reach it, within
		// 1e-6. Two at y 0 means the octagon has a flat top edge on the box's top.
		for (; !it.isDone(); it.next()) {
			if (it.currentSegment(c) == java.awt.geom.PathIterator.SEG_LINETO) {
				if (Math.abs(c[1] - minY) < 1e-6) {
					atTop++;
				} else if (c[1] < minY) {
					minY = c[1];
					atTop = 1;
				}
			}
		}
		assertEquals(2, atTop);
		assertEquals(0, minY, 1e-6);
		ShapeEle ext = new ShapeEle();
		// A 10x5 path set to 40x20 bounds must scale to exactly that rectangle.
		ext.setAttribute("shape", "M0 0 L10 0 L10 5 Z");
		ext.setBounds(0, 0, 40, 20);
		assertEquals(new java.awt.Rectangle(0, 0, 40, 20), ext.getShape().getBounds());
		DocElement a = new DocElement(doc), b = new DocElement(doc);
		a.width = 40;
		b.width = 40;
		java.util.List row = new ArrayList();
		row.add(a);
		row.add(b);
		// Two 40-wide elements in a width of 100 use 80, and centring splits the other 20. So a
		// starts at 10 and b at 10 + 40 = 50.
		new LayoutSpec("h,,center").layout(row, 100, 50);
		assertEquals(10, a.x);
		assertEquals(50, b.x);
		// wrapping: an element that fills the row exactly stays on it
		a.width = 60;
		new LayoutSpec("h,w").layout(row, 100, 50);
		// 60 + 40 = 100 fills the row exactly, so b stays on it at x 60.
		assertEquals(60, b.x);
	}

	@Test
	public void previewShowsTheFirstPage() {
		DocumentContext doc = new DocumentContext();
		DocElement box = new DocElement(doc);
		box.setBounds(0, 0, 794, 1123);
		box.background = java.awt.Color.yellow;
		doc.secondaryLayers.add(box);
		java.awt.image.BufferedImage image = ImageLoader.makeThumbnail(doc);
		// The box covers the first page, so the thumbnail is 320 high and its centre is the box's
		// yellow.
		assertEquals(320, image.getHeight());
		assertEquals(java.awt.Color.yellow.getRGB(), image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
	}

	@Test
	public void listRepeatsItsContentRowUnderRow() throws Exception {
		DocumentContext doc = new DocumentContext();
		RowListDoc list = new RowListDoc(doc);
		// A header line "name" followed by three rows A, B and C.
		list.queryText = "name\nA\nB\nC";
		list.setBounds(0, 0, 200, 30);
		DocElement cell = new DocElement(doc);
		cell.setBounds(0, 0, 200, 30);
		DocElement.setText(cell, "${name}");
		list.children.add(cell);
		doc.secondaryLayers.add(list);
		DocElement box = (DocElement) Fetcher.merge(null, doc, new java.util.HashMap()).secondaryLayers.get(0);
		DocElement third = (DocElement) box.children.get(2);
		assertEquals("C", third.toString());
		// Each repeated cell is 30 high, so the third one sits at 2 × 30 = 60.
		assertEquals(60, third.y);
	}
}
