package com.report.doc;

import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.StreamUtil;
import com.hg.util.XmlUtil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Reads and writes documents by format name ("xdoc", "pdf", ...). Each format joins with one
 * reader or writer line in the static block below.
 */
public class DocExporter2 {

	/** Reads a document from a stream. */
	public interface Reader {
		DocumentContext read(InputStream in, Map options) throws Exception;
	}

	/** Writes a document to a stream. */
	public interface Writer {
		void write(DocumentContext doc, OutputStream out, Map options) throws Exception;
	}

	private static final Map READERS = new HashMap();
	private static final Map WRITERS = new HashMap();

	static {
		reader("xdoc", (in, o) -> Converter.parse(in));
		reader("zip", (in, o) -> Converter.parse(in));
		reader("epub", (in, o) -> new DocumentLoader().load(in));
		reader("txt", (in, o) -> readSource(in, "txt"));
		writer("xdoc", (doc, out, o) -> Converter.write(Converter.toXml(doc), out));
		writer("pdf", (doc, out, o) -> PdfExport.writePdf(doc, out, o));
		String[] drawings = { "ps", "svg", "swf", "emf" };
		for (int i = 0; i < drawings.length; i++) {
			final String type = drawings[i];
			writer(type, (doc, out, o) -> GraphicsExporter.export(doc, type, out));
		}
		// every page of a drawing in a zip, with an index of the pages and their links
		String[] zips = { "svg", "swf" };
		for (int i = 0; i < zips.length; i++) {
			final String type = zips[i];
			writer(type + ".zip", (doc, out, o) -> {
				ZipOutputStream zip = new ZipOutputStream(out);
				zip.putNextEntry(new ZipEntry("1." + type));
				GraphicsExporter.export(doc, type, zip);
			});
		}
		// images are the pages of the PDF: the first page, or every page in a zip
		String[] images = { "png", "jpg", "gif", "png.zip", "jpg.zip", "gif.zip" };
		for (int i = 0; i < images.length; i++) {
			final String type = images[i];
			writer(type, (doc, out, o) -> PdfHelper.exportPdf(toPdf(doc, o), type, 92, out));
		}
		writer("b.png", (doc, out, o) -> writeBinaryPng(doc, out, o));
		writer("html", (doc, out, o) -> writeHtml(doc, out, o));
		writer("docx", (doc, out, o) -> new PackageReader().write(doc, out, o));
		writer("rtf", (doc, out, o) -> RtfExporter.export(doc, out));
		writer("ppt", (doc, out, o) -> new PptExporter(doc).export(out));
		writer("ofd", (doc, out, o) -> OfdExporter.export(doc, out));
		// an OFD of page pictures: drawn by OfdExporter, or rendered from the document's PDF
		writer("jpg.ofd", (doc, out, o) -> OfdExporter.exportImages(doc, out));
		writer("pdf.ofd", (doc, out, o) -> PdfToOfdConverter.convert(new ByteArrayInputStream(toPdf(doc, o)), out));
		writer("txt", (doc, out, o) -> new PlainTextWriter().writeText(doc, new PrintWriter(new OutputStreamWriter(out, "UTF-8"))));
		writer("csv", (doc, out, o) -> writeCsv(doc, out));
		writer("xls", (doc, out, o) -> new ExcelTableWriter(doc).export(out));
		reader("docx", (in, o) -> new PackageReader().read3(in));
		reader("doc", (in, o) -> new WordDocParser().read(in, o));
		reader("wordxml", (in, o) -> new OfficeXmlParser().read2(in));
		reader("xml", DocExporter2::readXml);
		reader("xlsx", (in, o) -> new XlsxReader().readWorkbook(in));
		reader("xls", (in, o) -> new ExcelImporter().importStream(in));
		reader("ppt", (in, o) -> new PptImporter().readSlides(in, o));
		reader("csv", (in, o) -> new CsvReader().parse(StreamUtil.openReader(in)));
		reader("pdf", (in, o) -> new PdfHelper().readPdf(in, o));
		reader("html", (in, o) -> HtmlImporter.parse(StreamUtil.openReader(in)));
		reader("htm", (in, o) -> HtmlImporter.parse(StreamUtil.openReader(in)));
		reader("rtf", (in, o) -> RtfImporter.parse(in));
		reader("json", (in, o) -> JsonDocParser.parse(StreamUtil.readAll(StreamUtil.openReader(in))));
		reader("xhtml", DocExporter2::readXhtml);
		String[] pictures = { "png", "jpg", "jpeg", "gif", "bmp" };
		for (int i = 0; i < pictures.length; i++) {
			reader(pictures[i], DocExporter2::readImage);
		}
		String[] languages = SyntaxHighlighter.getLanguageNames();
		for (int i = 0; i < languages.length; i++) {
			final String lang = languages[i];
			if (!READERS.containsKey(lang)) {
				reader(lang, (in, o) -> readSource(in, lang));
			}
		}
	}

	/**
	 * A document with input fields becomes the responsive form page (HtmlExporter2), whose
	 * scripts and styles come from the server context when one is given; others the plain page.
	 */
	private static void writeHtml(DocumentContext doc, OutputStream out, Map options) throws Exception {
		if (ImageLoader.hasFormContent(doc) || options.containsKey("serverContext")) {
			String serverContext = options.containsKey("serverContext") ? (String) options.get("serverContext") : "";
			new HtmlExporter2().writeDocument(doc, out, serverContext, options, "");
		} else {
			new HtmlExporter().writeDocument(doc, out);
		}
	}

	private static void writeCsv(DocumentContext doc, OutputStream out) throws Exception {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		new CsvTableWriter(doc, writer).export();
		writer.flush();
	}

	private static byte[] toPdf(DocumentContext doc, Map options) throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		PdfExport.writePdf(doc, pdf, options);
		return pdf.toByteArray();
	}

	/**
	 * "b.png": the first page in black and white, one bit a pixel.
	 */
	private static void writeBinaryPng(DocumentContext doc, OutputStream out, Map options) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		PdfHelper.exportPdf(toPdf(doc, options), "png", 92, png);
		BufferedImage page = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		BufferedImage bw = new BufferedImage(page.getWidth(), page.getHeight(), GraphicsUtil.pickImageType("png", 2));
		Graphics2D g = bw.createGraphics();
		g.drawImage(page, 0, 0, null);
		g.dispose();
		ImageIO.write(bw, "png", out);
	}

	/** An XHTML page is read from a file, so that its pictures resolve against its folder. */
	private static DocumentContext readXhtml(InputStream in, Map options) throws Exception {
		File file = File.createTempFile("page", ".xhtml");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				StreamUtil.copy(in, out);
			} finally {
				out.close();
			}
			return XhtmlPageReader.read(file.getPath());
		} finally {
			file.delete();
		}
	}

	/** A picture opens as a document holding one page with it. */
	private static DocumentContext readImage(InputStream in, Map options) throws Exception {
		BufferedImage image = ImageIO.read(in);
		if (image == null) {
			throw new HgException(Messages.get("doc.OutputFormatNotSupport", "image"));
		}
		DocumentContext doc = new DocumentContext();
		DocParagraph p = new DocParagraph(doc);
		p.children.add(ImageImporter.fromImage(doc, image, ""));
		doc.primaryLayers.add(p);
		return doc;
	}

	/**
	 * An xdoc, a Word or Excel 2003 XML or a Flat OPC package opens as a document; any other XML
	 * as its highlighted source, as the other text formats.
	 */
	private static DocumentContext readXml(InputStream in, Map options) throws Exception {
		if (ImageLoader.detectType((BufferedInputStream) in).equals("xdoc")) {
			return Converter.parse(in);
		}
		byte[] xml = StreamUtil.readBytes(in);
		String root = XmlUtil.createSAXReader().read(new ByteArrayInputStream(xml)).getRootElement().getName();
		if (root.equals("wordDocument") || root.equals("Workbook") || root.equals("package")) {
			return new OfficeXmlParser().read2(new ByteArrayInputStream(xml));
		}
		return readSource(new ByteArrayInputStream(xml), "xml");
	}

	/** Source code opens as highlighted lines, one paragraph a line. */
	private static DocumentContext readSource(InputStream in, String lang) throws Exception {
		DocumentContext doc = new DocumentContext();
		doc.primaryLayers.addAll(SyntaxHighlighter.createLines(doc, StreamUtil.readAll(StreamUtil.openReader(in)), lang));
		return doc;
	}

	public static void reader(String format, Reader reader) {
		READERS.put(format, reader);
	}

	public static void writer(String format, Writer writer) {
		WRITERS.put(format, writer);
	}

	/**
	 * The format of a file name: the text after its last dot, in lower case.
	 */
	public static String formatOf(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	public static DocumentContext open(String path) throws Exception {
		return openAs(path, "");
	}

	/**
	 * An empty type is taken from the name, "*" from the content.
	 */
	public static DocumentContext openAs(String path, String type) throws Exception {
		if (type == null || type.length() == 0) {
			type = formatOf(path);
		}
		InputStream in = ImageLoader.openStream(path);
		try {
			DocumentContext doc = read(in, type);
			if (doc.sourceName == null || doc.sourceName.length() == 0) {
				doc.sourceName = path;
			}
			return doc;
		} finally {
			in.close();
		}
	}

	/**
	 * Opens a file; the password is handed to the reader.
	 */
	public static DocumentContext read(String path, String password) throws Exception {
		HashMap options = new HashMap();
		options.put("password", password);
		InputStream in = ImageLoader.openStream(path);
		try {
			return read(in, formatOf(path), options);
		} finally {
			in.close();
		}
	}

	public static DocumentContext read(InputStream in, String type) throws Exception {
		return read(in, type, new HashMap());
	}

	/**
	 * A type of "*" or "" is found from the content.
	 */
	public static DocumentContext read(InputStream in, String type, Map options) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(in);
		if (type == null || type.length() == 0 || type.equals("*")) {
			type = ImageLoader.detectType(bis);
			if (type.equals("doc") || type.equals("xls") || type.equals("ppt")) {
				// the leading bytes only guess an OLE2 file's kind; its stream names tell it
				bis.mark(Integer.MAX_VALUE);
				String office = DocumentInfoUtil.detectOfficeType(bis);
				bis.reset();
				if (office.length() > 0) {
					type = office;
				}
			}
		}
		type = ImageLoader.refineType(bis, type.toLowerCase());
		Reader reader = (Reader) READERS.get(type);
		if (reader == null) {
			throw new HgException(Messages.get("doc.OutputFormatNotSupport", type));
		}
		return reader.read(bis, options);
	}

	/**
	 * A document kept as xdoc XML text, as in a PDF's keywords.
	 */
	public static DocumentContext parse(String xml) throws Exception {
		return Converter.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	public static void write(DocumentContext doc, String path) throws Exception {
		ImageLoader.saveDoc(doc, path);
	}

	public static void write(DocumentContext doc, String format, OutputStream out, Map options) throws Exception {
		Writer writer = (Writer) WRITERS.get(format);
		if (writer == null) {
			throw new HgException(Messages.get("doc.OutputFormatNotSupport", format));
		}
		writer.write(doc, out, options);
	}

	/**
	 * Writes the document to a file in the target format; nothing is left behind when the format
	 * has no writer.
	 */
	public static void save(DocumentContext doc, String path, String target, Map options) throws HgException {
		if (!WRITERS.containsKey(target)) {
			throw new HgException(Messages.get("doc.OutputFormatNotSupport", target));
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			write(doc, target, bos, options);
			FileOutputStream out = new FileOutputStream(path);
			try {
				bos.writeTo(out);
			} finally {
				out.close();
			}
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
