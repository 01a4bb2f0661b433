package com.report.doc;

import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;
import com.hg.util.StreamUtil;
import com.hg.util.DataUri;
import com.hg.util.FileUtils;
import com.hg.util.NumberUtil;
import com.hg.util.TextUtils;
import com.hg.util.MapUtil;
import com.hg.sql.DbConnection;
import com.hg.sql.SqlUtil;
import com.hg.doc.XFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;

/**
 * Static helpers for opening, saving, detecting and inspecting documents.
 */
public class ImageLoader {
	/** xdoc extension */
	public static final String xdocExt = "xdoc";
	/** Text file extension */
	public static final String txtExt = "txt";
	/** Html extension */
	public static final String htmlExt = "html";
	/** Rtf extension */
	public static final String rtfExt = "rtf";
	/** Doc extension */
	public static final String docExt = "doc";
	/** Docx extension */
	public static final String docxExt = "docx";
	/** Default support link. */
	public static String defaultSupportUrl = "http://www.docsupport.example";
	private static String[] knownExtensions;
	private static String knownExtensionList;
	private static String[] viewableExtensions;
	private static String viewableExtensionList;
	/** When set, local paths are resolved against the base directory and opened as resources. */
	public static boolean serverMode = false;
	/**
	 * Prefix that marks a path relative to the base directory.
	 */
	public static final String localPrefix = "./";
	/** Screen resolution in dots per inch */
	public static final float screenDpi = 96.0f;
	/** Names of layout attributes */
	public static final String[] attributeNames = { "name", "top", "left", "width", "height", "row", "rowSpan", "col", "colSpan", "line" };
	private static String[] textExtensions = { "txt", "log", "bat", "sh", "java", "c", "h", "cpp", "bas", "js", "jsp", "asp", "sql", "xml", "ini" };
	private static final int thumbnailSize = 320;
	/** Font sizes for font levels */
	private static int[] fontSizes = { 29, 24, 21, 20, 18, 16 };
	/** Default value of the source option. */
	public static boolean defaultSource = false;
	public static boolean lenientMode = false;
	private static final String[] nativeExtensions = { "xdoc", "jdoc", "zip", "pdf", "docx", "jar", "jpd", "fpd", "epub", "png", "ofd" };
	private static BufferedImage defaultThumbnail = null;
	private static boolean saas = false;
	/**
	 * -1 until loadSettings has run.
	 */
	private static int maxLoop = -1;

	static {
		// The joined list is built only after both appends, so it matches the final array. The
		// order is base types, then ExtraFileTypes, then syntax-highlighter language names.
		String[] knownExtensions0 = { xdocExt, "jdoc", docExt, docxExt, "epub", rtfExt, htmlExt, "htm", txtExt, "ppt", "pptx", "xls", "xlsx", "zip", "pdf", "jar", "jpd", "csv", "gif", "png", "jpg", "svg", "wps", "dot", "fpd",
				"md", "ofd" };

		// When there are no extra types, the base array is used directly and no copy is made.
		if (ExtraFileTypes.extraKnownExtensions.length > 0) {
			knownExtensions = new String[knownExtensions0.length + ExtraFileTypes.extraKnownExtensions.length];
			System.arraycopy(knownExtensions0, 0, knownExtensions, 0, knownExtensions0.length);
			System.arraycopy(ExtraFileTypes.extraKnownExtensions, 0, knownExtensions, knownExtensions0.length, ExtraFileTypes.extraKnownExtensions.length);
		} else
			knownExtensions = knownExtensions0;

		String[] syntaxNames = SyntaxHighlighter.getLanguageNames();
		// A null result from SyntaxHighlighter adds nothing.
		if (syntaxNames != null) {
			String[] activo = new String[knownExtensions.length + syntaxNames.length];
			System.arraycopy(knownExtensions, 0, activo, 0, knownExtensions.length);
			System.arraycopy(syntaxNames, 0, activo, knownExtensions.length, syntaxNames.length);
			knownExtensions = activo;
		}
		knownExtensionList = TextUtils.join(knownExtensions);

		String[] viewableExtensions0 = { "xdoc", "jdoc", "pdf", "docx", "fpd", "zip", "epub", "jar", "jpd", "rtf", "xls", "ppt", "csv", "txt", "html", "swf", "emf", "svg", "gif", "jpg", "png", "wps", "dot", "ofd" };
		if (ExtraFileTypes.extraViewableExtensions.length > 0) {
			viewableExtensions = new String[viewableExtensions0.length + ExtraFileTypes.extraViewableExtensions.length];

			System.arraycopy(viewableExtensions0, 0, viewableExtensions, 0, viewableExtensions0.length);
			System.arraycopy(ExtraFileTypes.extraViewableExtensions, 0, viewableExtensions, viewableExtensions0.length, ExtraFileTypes.extraViewableExtensions.length);
		} else
			viewableExtensions = viewableExtensions0;

		viewableExtensionList = TextUtils.join(viewableExtensions);
	}

	/**
	 * Copy a node into a document.
	 * @param document - target document
	 * @param importNode - node to copy
	 * @return copied node
	 */
	public static Item toDocNode(DocumentContext document, Item importNode) {
		return Converter.toItem(document, Converter.toElement(importNode));
	}

	/**
	 * Convert text to Xdoc node. If the text begins with "<" it is parsed as xdoc XML. If it begins with "{", it is
	 * parsed as xdoc JSON.
	 * @param document - document with styles, etc.
	 * @param text - formatted text.
	 * @return DocElement, or null if text is not in a known format or fails to be parsed.
	 */
	public static DocElement parseShapeText(DocumentContext document, String text) {
		// Any parse failure is swallowed and the method returns null. Text must be non-null.
		Item docNode = null;
		if (text.startsWith("<")) {
			try {
				docNode = Converter.toItem(document, XmlUtil.parseText(text).getRootElement());
			} catch (Exception e) {
			}
		} else if (text.startsWith("{")) {
			try {
				DocumentContext ctx = JsonDocParser.parse(text);
				// From JSON, only the first secondary layer is taken, and it is returned only if
				// it is a DocElement.
				if (ctx.secondaryLayers.size() > 0) {
					docNode = (Item) ctx.secondaryLayers.get(0);
				}
			} catch (Exception e) {
			}
		}
		DocElement xnode = null;
		if (docNode != null && docNode instanceof DocElement) {
			xnode = (DocElement) docNode;
		}
		return xnode;
	}

	/**
	 * Get a list of all known file extensions.
	 * @return array of strings
	 */
	public static String[] getKnownExtensions() {
		return knownExtensions;
	}

	/**
	 * Get a list of viewable extensions.
	 * @return array of strings
	 */
	public static String[] getViewableExtensions() {
		return viewableExtensions;
	}

	/**
	 * Get a list of viewable extensions.
	 * @return joined string.
	 */
	public static String getViewableExtensionList() {
		if (viewableExtensions == null) {
			getViewableExtensions();
		}
		return viewableExtensionList;
	}

	/**
	 * Get a list of all known file extensions.
	 * @return joined string.
	 */
	public static String getKnownExtensionList() {
		if (knownExtensions == null) {
			getKnownExtensions();
		}
		return knownExtensionList;
	}

	/**
	 * Open a document context
	 * @param pathName - Name of input file
	 * @return DocumentContext instance
	 * @throws Exception - if input file not found, etc.
	 */
	public static DocumentContext openDoc(String pathName) throws Exception {
		return openDocument(pathName, "");
	}

	/**
	 * Open a document context
	 * @param pathName - Name of input file
	 * @param type - file type
	 * @return DocumentContext instance
	 * @throws Exception - if input file not found, etc.
	 */
	public static DocumentContext openDocument(String pathName, String type) throws Exception {
		// A "./" path goes down one of three routes. In server mode it is resolved under the base
		// directory with ".." segments rejected. With a connected archive source it is downloaded
		// into memory. Otherwise it is opened relative to the working directory.
		if (pathName.startsWith(localPrefix)) {
			if (serverMode) {
				StringBuffer sb = new StringBuffer(String.valueOf(getBaseDir()));
				sb.append(requireWithinBase(resolveFileName(pathName.substring(localPrefix.length()))));
				pathName = sb.toString();
				return DocExporter2.open(pathName);
			} else if (archiveSource != null && archiveSource.isConnected()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				archiveSource.downloadFile(bos, pathName.substring(localPrefix.length()));
				if (type == null || type.length() == 0) {
					if (pathName.indexOf(".", localPrefix.length()) >= 0) {
						// The type comes from the last dot, e.g. "./a/report.docx" gives "docx". A
						// name with no dot is read as text.
						type = pathName.substring(pathName.lastIndexOf(".") + 1);
					} else {
						type = txtExt;
					}
				}
				return DocExporter2.read(new ByteArrayInputStream(bos.toByteArray()), type);
			} else {
				return openDoc(resolveFileName(pathName.substring(localPrefix.length())));
			}
		} else {
			try {
				return DocExporter2.openAs(pathName, type);
			} catch (Exception e) {
				if (type == null || type.length() == 0) {
					return DocExporter2.openAs(pathName, "*");
				} else {
					throw e;
				}
			}
		}
	}

	private static String resolveFileName(String fileName) {
		// A leading "_" maps the rest of the name through toSafeFileName. Other names are returned
		// unchanged.
		if (fileName.startsWith("_")) {
			fileName = toSafeFileName(fileName.substring(1));
		}
		return fileName;
	}

	private static String requireWithinBase(String relativeName) {
		// Splits on both '/' and '\'. Only whole ".." segments are rejected: "a/../b" throws,
		// while "a..b" passes. The input is returned unchanged.
		String[] segments = relativeName.split("[/\\\\]");
		for (int n = 0; n < segments.length; n++) {
			if (segments[n].equals("..")) {
				throw new IllegalArgumentException("Invalid path: " + relativeName);
			}
		}
		return relativeName;
	}

	/**
	 * Save document to a file
	 * @param document - DocumentContext instance
	 * @param pathName - Name of output file
	 * @throws HgException
	 */
	public static void saveDoc(DocumentContext document, String pathName) throws HgException {
		String target = xdocExt;
		if (pathName.toLowerCase().endsWith(".xdoc")) {
			target = xdocExt;
		} else if (pathName.toLowerCase().endsWith(".xls")) {
			target = "xls";
		} else if (pathName.toLowerCase().endsWith(".txt")) {
			target = txtExt;
		} else if (pathName.toLowerCase().endsWith(".html") || pathName.toLowerCase().endsWith(".htm")) {
			target = htmlExt;
		} else if (pathName.toLowerCase().endsWith(".jar")) {
			target = "jar";
		} else if (pathName.toLowerCase().endsWith(".mht")) {
			File f = new File(pathName);
			String fn = f.getName();
			// Takes everything after the first dot of the file name, e.g. "report.html.zip" gives
			// "html.zip". The same applies to ".zip" below.
			target = fn.substring(fn.indexOf('.') + 1);
		} else if (pathName.toLowerCase().endsWith(".pdf")) {
			target = "pdf";
		} else if (pathName.toLowerCase().endsWith(".jpeg") || pathName.toLowerCase().endsWith(".jpg")) {
			target = "jpg";
		} else if (pathName.toLowerCase().endsWith(".rtf") || pathName.toLowerCase().endsWith(".doc")) {
			target = "rtf";
		} else if (pathName.toLowerCase().endsWith(".b.png")) {
			target = "b.png";
		} else if (pathName.toLowerCase().endsWith(".png")) {
			target = "png";
		} else if (pathName.toLowerCase().endsWith(".gif")) {
			target = "gif";
		} else if (pathName.toLowerCase().endsWith(".xaml")) {
			target = "xaml";
		} else if (pathName.toLowerCase().endsWith(".ppt")) {
			target = "ppt";
		} else if (pathName.toLowerCase().endsWith(".jpg.ofd") || pathName.toLowerCase().endsWith(".pdf.ofd")) {
			target = pathName.substring(pathName.length() - 7).toLowerCase();
		} else if (pathName.toLowerCase().endsWith(".zip")) {
			File f = new File(pathName);
			String fn = f.getName();
			target = fn.substring(fn.indexOf('.') + 1);
		} else if (pathName.indexOf(".") > 0) {
			target = pathName.substring(pathName.lastIndexOf(".") + 1).toLowerCase();
		}
		DocExporter2.save(document, pathName, target, new HashMap());
	}

	/**
	 * Open a stream for an input file, which may be a local file ("./") or URL.
	 * @param pathCode - path code
	 * @return new opened stream
	 * @throws Exception
	 */
	public static InputStream openStream(String pathCode) throws Exception {
		InputStream bis = null;
		if (pathCode.startsWith(localPrefix)) {
			if (serverMode) {
				StringBuffer sb = new StringBuffer(String.valueOf(getBaseDir()));
				sb.append(requireWithinBase(resolveFileName(pathCode.substring(localPrefix.length()))));
				String fileName = sb.toString();
				// The server-mode and archive branches return their streams unwrapped. Only the
				// file and URL streams get a BufferedInputStream. The caller must close whatever
				// is returned.
				return new DataUri(fileName).openStream();
			} else if (archiveSource != null && archiveSource.isConnected()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				archiveSource.downloadFile(bos, pathCode.substring(localPrefix.length()));
				return new ByteArrayInputStream(bos.toByteArray());
			} else {
				bis = new FileInputStream(resolveFileName(pathCode.substring(localPrefix.length())));
			}
		} else {
			bis = new DataUri(pathCode).openStream();
		}
		return new BufferedInputStream(bis);
	}

	/**
	 * Load a configuration document from the application directory. If the file does not exist there, the bundled
	 * default is copied first. If it cannot be read, an empty document context is created.
	 * @param localName - name of config file
	 * @return DocumentContext instance
	 */
	public static DocumentContext loadConfigDoc(String localName) {
		DocumentContext document = null;
		String fileName = SysMgr.getAppDir() + "/" + localName;
		// On first use, the bundled default is copied from the class resources. Copy failures are
		// ignored.
		if (!new File(fileName).exists()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(fileName);
				StreamUtil.copy(new DataUri("class://com.hg.doc.XDoc/conf/" + localName).openStream(), fos);
			} catch (Exception e) {
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e1) {
					}
				}
			}
		}
		try {
			// A parse failure gives an empty DocumentContext. sourceName is set to the app-dir
			// path either way.
			document = Converter.parse(openConfigStream(localName));
		} catch (Exception e) {
			document = new DocumentContext();
		}
		document.sourceName = fileName;
		return document;
	}

	/**
	 * Open a stream for a config file.
	 * @param localName - name of config file, including extension
	 * @return new opened stream
	 * @throws FileNotFoundException
	 */
	public static InputStream openConfigStream(String localName) throws FileNotFoundException {
		String fileName = SysMgr.getAppDir() + "/" + localName;
		if (!new File(fileName).exists()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(fileName);
				StreamUtil.copy(new DataUri("class://com.hg.doc.XDoc/conf/" + localName).openStream(), fos);
			} catch (Exception e) {
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e1) {
					}
				}
			}
		}
		// If the copy could not create the file, this open throws FileNotFoundException.
		return new FileInputStream(fileName);
	}

	/**
	 * Test if extension is known
	 * @param extension - file extension
	 * @return true if known
	 */
	public static boolean isKnownExtension(String extension) {
		String[] extensions = getKnownExtensions();
		for (int n = 0; n < extensions.length; n++) {
			// The match is exact and case-sensitive. Unknown names fall back to the text and
			// syntax-highlighter types.
			if (extension.equals(extensions[n])) {
				return true;
			}
		}
		return isTextExtension(extension);
	}

	/**
	 * return true if text type
	 * @param extension
	 * @return true if text type
	 */
	public static boolean isTextExtension(String extension) {
		for (int n = 0; n < textExtensions.length; n++) {
			if (extension.equals(textExtensions[n])) {
				return true;
			}
		}
		if (SyntaxHighlighter.getMimeType(extension) != null) {
			return true;
		}
		return false;
	}

	/**
	 * test if file is an xdoc zip
	 * @param fileName
	 * @return true if file is an xdoc zip
	 */
	public static boolean isXdocZip(String fileName) {
		if (fileName.endsWith(".xdoc")) {
			return true;
		} else if (fileName.endsWith(".zip")) {
			try {
				// Only the first entry is checked. For an empty archive the entry is null, and the
				// resulting exception yields false.
				ZipInputStream zis = new ZipInputStream(new DataUri(fileName).openStream());
				try {
					ZipEntry ze = zis.getNextEntry();
					return ze.getName().endsWith(".xdoc");
				} finally {
					zis.close();
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Make a thumbnail
	 * @param document - instance of DocumentContext
	 * @return thumbnail image or, if unable to create a valid thumbnail, a blank thumbnail
	 */
	public static BufferedImage makeThumbnail(DocumentContext document) {
		BufferedImage image = null;
		String fileName = MapUtil.getString(document.attributes, "thumb", "");
		try {
			if (fileName.length() > 0) {
				image = GraphicsUtil.resolveImage(document, fileName);
			} else {
				image = renderPreview(document);
			}
		} catch (Exception e) {
			// On any failure a new 320×320 RGB image is used; it is zero-filled, so black.
			image = new BufferedImage(thumbnailSize, thumbnailSize, BufferedImage.TYPE_INT_RGB);
		}
		return GraphicsUtil.scaleToFit(image, thumbnailSize);
	}

	/**
	 * Align nodes with origin (0, 0) so that the upper-left active node is placed at the origin.
	 * @param docNode - DocElement instance with children
	 */
	public static void normalizeOrigin(DocElement docNode) {
		DocElement xnode = null;
		// The first pass finds the smallest x and y over DocElement children only. With children
		// at (50,30) and (20,80), the minimum is (20,30) and they move to (30,0) and (0,50). Other
		// child types are not moved.
		Point minimum = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		for (int n = 0; n < docNode.children.size(); n++) {
			if (docNode.children.get(n) instanceof DocElement) {
				xnode = (DocElement) (docNode.children.get(n));
				if (xnode.x < minimum.x) {
					minimum.x = xnode.x;
				}
				if (xnode.y < minimum.y) {
					minimum.y = xnode.y;
				}
			}
		}
		for (int n = 0; n < docNode.children.size(); n++) {
			if (docNode.children.get(n) instanceof DocElement) {
				xnode = (DocElement) (docNode.children.get(n));
				xnode.x -= minimum.x;
				xnode.y -= minimum.y;
			}
		}
	}

	/**
	 * Create a document that reports an exception
	 * @param e - Throwable
	 * @return - document that describes exception.
	 */
	public static DocumentContext buildErrorDoc(Throwable e) {
		// A missing file is logged without a stack trace.
		if (e instanceof FileNotFoundException) {
			HgLogger.error(HgException.getMessage(e));
		} else {
			HgLogger.error(e.getMessage(), e);
		}
		HashMap beanMap = new HashMap();
		beanMap.put("message", HgException.getMessage(e));
		beanMap.put("name", e.getClass().getName());
		beanMap.put("stack", HgException.getStackTraceMsg(e));
		beanMap.put("supportLink", getSupportLink());
		DocumentContext document = null;
		try {
			document = Fetcher.merge(null, Converter.parse(Res.getResStream("conf/error.xdoc")), beanMap);
		} catch (Exception e1) {
			// If the error template cannot be loaded or merged, the document falls back to plain
			// text holding the stack trace.
			document = newTextDoc((String) beanMap.get("stack"));
		}
		return document;
	}

	/**
	 * Create and return a new document context with a single text node.
	 * @param text - text to be placed in new document context
	 * @return new document context with one text node
	 */
	public static DocumentContext newTextDoc(String text) {
		DocumentContext document = new DocumentContext();
		DocParagraph paragraph = new DocParagraph(document);
		document.primaryLayers.add(paragraph);
		Block textNode = new Block(document);
		textNode.text = text;
		paragraph.children.add(textNode);
		return document;
	}

	/**
	 * Get list of table nodes from a document.
	 * @return Group objects
	 */
	public static List toNodeList(DocumentContext document) {
		List tableList = new ArrayList();

		// nodes in the secondary layers
		for (int n = 0; n < document.secondaryLayers.size(); n++) {
			Item docNode = (Item) document.secondaryLayers.get(n);
			tableList.add(toTableNode(docNode));
		}
		DocParagraph paragraph = null;
		for (int p = 0; p < document.primaryLayers.size(); p++) {
			paragraph = (DocParagraph) document.primaryLayers.get(p);
			Item docNode = null;
			for (int q = 0; q < paragraph.children.size(); q++) {
				// Skips a paragraph only when it holds exactly one Block and that Block's text is
				// empty. Short-circuit evaluation ensures the Block cast is reached only in the
				// single-Block case.
				if (!(paragraph.children.size() == 1 && paragraph.children.get(0) instanceof Block) || ((Block) paragraph.children.get(0)).text.length() != 0) {
					docNode = (Item) paragraph.children.get(q);
					tableList.add(toTableNode(docNode));
				}
			}
		}
		return tableList;
	}

	private static Group toTableNode(Item docNode) {
		Group docGroup = null;
		// Group is tested before DocElement so an existing Group is returned as is rather than
		// wrapped in another Group.
		if (docNode instanceof Group) {
			docGroup = (Group) docNode;
		} else {
			DocElement xnode = null;
			if (docNode instanceof DocElement) { // create a table with one cell
				xnode = (DocElement) docNode;
				docGroup = new Group(docNode.context);
				docGroup.rowHeights = String.valueOf(xnode.height);
				docGroup.colWidths = String.valueOf(xnode.width);
				Cell2 cell = new Cell2(xnode);
				docGroup.children.add(cell);
			} else {
				docGroup = new Group(docNode.context);
				if (docNode instanceof Block) {
					xnode = new DocElement(docNode.context);
					DocParagraph p = new DocParagraph(docNode.context);
					p.children.add(docNode);
					xnode.children.add(p);
					Cell2 cell = new Cell2(xnode);
					docGroup.children.add(cell);
				}
			}
		}
		return docGroup;
	}

	/**
	 * Copy a node into a document.
	 * @param document - target document
	 * @param importNode - node to copy
	 * @return copied node
	 */
	public static Item toDocNodeDirect(DocumentContext document, Item importNode) {
		return Converter.toItem(document, Converter.toElement(importNode));
	}

	public static int headingFontSize(int level) {
		// Levels 1..6 map to 29, 24, 21, 20, 18, 16. Level 0 or above 6 uses the default size.
		// Level must not be negative.
		return (level == 0 || level > fontSizes.length ? XFont.defaultFontSize : fontSizes[level - 1]);
	}

	/**
	 * @param level - heading level
	 * @return spacing
	 */
	public static int headingSpacing(int level) {
		int spacing = 0;
		// Level 1 gives 28, 2 gives 24 and 3 gives 20. Levels 0 and from fontSizes.length upward
		// give 0.
		if (level > 0) {
			if (level < fontSizes.length) {
				spacing = ((fontSizes[level - 1] / 2) * 2); // round down to an even value
			} else {
				if (level > 0 && level < fontSizes.length) {
					spacing = 4;
				}
			}
		}
		return spacing;
	}

	public static void applyHeadingLevel(DocParagraph paragraph, int level) {
		paragraph.headingLevel = level;
		// Font and alignment change only when the paragraph holds exactly one Block. Spacing is
		// always set.
		if (paragraph.children.size() == 1 && paragraph.children.get(0) instanceof Block) {
			Block textNode = (Block) paragraph.children.get(0);
			String fontName = (level == 0 ? XFont.defaultFontName : XFont.titleFontName);
			textNode.fontName = fontName;
			int fontSize = headingFontSize(level);
			textNode.fontSize = fontSize;
			String alignment = (level == 0 ? "bottom" : "center");
			textNode.verticalAlign = alignment;
		}
		int spacing = headingSpacing(level);
		paragraph.spacing = spacing;
	}

	/**
	 * Render a preview image of the first page of a document, scaled to fit the thumbnail size.
	 * @param document - DocumentContext instance
	 * @return image representation of preview of document
	 */
	public static BufferedImage renderPreview(DocumentContext document) {
		DocExporter dp = new DocExporter(document, true);
		PageSize pageSize = document.getLayout();
		int pageWidth = pageSize.getWidth();
		int pageHeight = pageSize.getHeight();
		// A zero dimension is clamped to 1 because a BufferedImage cannot have zero size.
		if (pageWidth == 0) {
			pageWidth = 1;
		}
		if (pageHeight == 0) {
			pageHeight = 1;
		}
		double zoom = 1.0d;
		// The larger side is scaled to 320, e.g. 794×1123 gives zoom ≈0.285 and a 226×320 image.
		// Pages that already fit keep zoom 1.
		if (pageWidth > thumbnailSize || pageHeight > thumbnailSize) {
			if (pageWidth > pageHeight) {
				zoom = ((double) thumbnailSize) / pageWidth;
			} else {
				zoom = ((double) thumbnailSize) / pageHeight;
			}
		}
		BufferedImage image = new BufferedImage((int) (pageWidth * zoom), (int) (pageHeight * zoom), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		GraphicsUtil.setHighQualityRenderingHints(g2d);
		g2d.setColor(Color.WHITE);
		// The background is filled before scaling, so it covers the whole image.
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2d.scale(zoom, zoom);
		try {
			// Only page 0 is drawn. A PrinterException leaves the image plain white.
			dp.print(g2d, null, 0);
		} catch (PrinterException e) {
		}
		g2d.dispose();
		return image;
	}

	/**
	 * Recursively finalize every DocElement in a tree, children first.
	 * @param node - any Xdoc node
	 */
	public static void finalizeTree(Item node) {
		// Post-order traversal: ids are reset on all children before their parent.
		for (int n = 0; n < node.children.size(); n++) {
			finalizeTree((Item) node.children.get(n));
		}
		DocElement xnode = null;
		if (node instanceof DocElement) {
			xnode = (DocElement) node;
			xnode.resetId();
		}
	}

	/**
	 * read properties
	 */
	public static void loadSettings() {
		// maxLoop stays -1 until this runs, and defaults to 10000 when the property is absent.
		int max = NumberUtil.parseInt((Object) SysMgr.getProperty("doc.maxLoop", ""), 10000);
		maxLoop = max;
		boolean saas = NumberUtil.parseBoolean(SysMgr.getProperty("doc.saas", "false"));
		setSaas(saas);
	}

	public static boolean isFirstPageOnly(Map beanMap) {
		return MapUtil.getBoolean(beanMap, "firstPage", false);
	}

	/**
	 * Create the default font
	 * @return - instance of font
	 */
	public static Font createDefaultFont() {
		return XFont.createFont(XFont.defaultFontName, 0, XFont.defaultFontSize);
	}

	/**
	 * Ensure path starts with root name if root element exists.
	 * @param path - xpath string
	 * @return qualified path.
	 */
	public static String qualifyPath(String path, Document xdoc) {
		if (!path.startsWith("/")) {
			if (xdoc != null && xdoc.getRootElement() != null) {
				// A relative path gets the root name prefixed, e.g. "item/name" under root "data"
				// becomes "/data/item/name". Absolute paths and a null document are left as they
				// are.
				path = "/" + xdoc.getRootElement().getName() + "/" + path;
			}
		}
		return path;
	}

	/**
	 * Get source option
	 * @param dataModel - map with attributes
	 * @param forced - default setting
	 * @return flag
	 */
	public static boolean getSourceOption(Map dataModel, boolean forced) {
		return MapUtil.getBoolean(dataModel, "_source", forced);
	}

	/**
	 * Get source option with the global default
	 * @param dataModel - parameter map
	 * @return flag
	 */
	public static boolean getSourceDefault(Map dataModel) {
		return MapUtil.getBoolean(dataModel, "_source", defaultSource);
	}

	/**
	 * Test if extension is native
	 * @param ext
	 * @return true if native
	 */
	public static boolean isNativeExtension(String ext) {
		for (int n = 0; n < nativeExtensions.length; n++) {
			if (nativeExtensions[n].equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recursively shift text formats and paragraph settings of all descendants of a node.
	 * @param docNode - node that contains text nodes, etc.
	 * @param fontName - new font name, or empty to keep
	 * @param fontShift - font size shift
	 * @param spacingShift - line spacing shift
	 * @param indentLeft - indentation shift
	 * @param indentRight - indentation shift
	 */
	public static void shiftNodes(Item docNode, String fontName, int fontShift, int spacingShift, int indentLeft, int indentRight) {
		for (int n = 0; n < docNode.children.size(); n++) {
			Item child = (Item) docNode.children.get(n);
			if (child instanceof Block) {
				Block textNode = (Block) child;
				// fontName must not be null; pass an empty string to keep the current font.
				if (fontName.length() > 0) {
					textNode.fontName = fontName;
				}
				textNode.fontSize += fontShift;
				// Font sizes never drop below 6 after the shift.
				if (textNode.fontSize < 6) {
					textNode.fontSize = 6;
				}
			} else if (child instanceof DocParagraph) {
				DocParagraph par = (DocParagraph) child;
				par.indent += indentLeft;
				par.rightIndent += indentRight;
				par.spacing += spacingShift;
				shiftNodes(child, fontName, fontShift, spacingShift, indentLeft, indentRight);
			} else {
				shiftNodes(child, fontName, fontShift, spacingShift, indentLeft, indentRight);
			}
		}
	}

	public static BufferedImage getLogoImage() {
		if (defaultThumbnail == null) {
			// Loaded once and cached, so all callers share the same image instance.
			defaultThumbnail = GraphicsUtil.toBufferedImage(Resource.getIcon("logo").getImage());
		}
		return defaultThumbnail;
	}

	/**
	 * Convert a document context to an XML document. If the first paragraph starts with a group, the group's text is
	 * read as CSV.
	 * @return xml document
	 */
	public static Document toXmlDocument(DocumentContext document) throws HgException {
		if (document.primaryLayers.size() > 0) {
			DocParagraph paragraph = (DocParagraph) document.primaryLayers.get(0);
			if (paragraph.children.size() > 0) {
				// Only the first child of the first paragraph is checked. Its text is read as CSV.
				if (paragraph.children.get(0) instanceof Group) {
					Group group = (Group) paragraph.children.get(0);
					String content = group.toString();

					Document xdoc = XmlUtil.fromCsv(content);
					return xdoc;
				}
			}
		}
		return Converter.toXml(document);
	}

	public static boolean getSaas() {
		return saas;
	}

	public static void setSaas(boolean newSaas) {
		saas = newSaas;
	}

	public static int getMaxLoop() {
		return maxLoop;
	}

	public static String resolveHashDirective(String name, String dir) {
		if (name.equals("#")) {
			// For example, dir "orders" gives "@:orders". Any other name passes through.
			name = directivePrefix + dir;
		}
		return name;
	}

	/** Key that identifies hash directive */
	public static final String directivePrefix = "@:";
	/** Thread-specific base directory */
	public static ThreadLocal threadBaseDir = new ThreadLocal();
	/** Thread-specific document path */
	public static ThreadLocal threadDocPath = new ThreadLocal();
	/** Default base directory */
	public static String defaultBaseDir = "";
	/** Default document path */
	public static String defaultDocPath = "";

	/**
	 * Get the current thread's specific base directory.
	 * @return base directory
	 */
	public static String getBaseDir() {
		String baseDir = (String) threadBaseDir.get();
		// A value set on a thread stays until it is removed, including on pooled threads.
		if (baseDir == null) { // use default
			baseDir = defaultBaseDir;
		}
		return baseDir;
	}

	/**
	 * Load the document whose path is set for the current thread.
	 * @return document, or null if no path is set or loading fails
	 */
	public static DocumentContext loadThreadDoc() {
		DocumentContext document = null;
		if (threadDocPath.get() != null) {
			String docName = threadDocPath.get().toString();
			if (docName.length() > 0) {
				if (docName.length() > 0) {
					try {
						document = DocExporter2.open(docName);
					} catch (Exception e) {
						HgLogger.error(e);
					}
				}
			}
		}
		return document;

	}

	/**
	 * Returns a buffered image representation of the entire document.
	 * @param sourcePath - Name of source document
	 * @param width - image width
	 * @param height - image height
	 * @return image representation of document, or null on failure
	 */
	public static BufferedImage renderThumbnail(String sourcePath, int width, int height) {
		try {
			DocumentContext document = DocExporter2.open(sourcePath);
			// A single free element on an autosize body is stretched to the requested size.
			// Otherwise a page layout such as "200*150" is applied.
			if (document.bodyLayer.sizeMode.equals("autosize") && document.primaryLayers.size() == 0 && document.secondaryLayers.size() == 1) {
				DocElement xnode = (DocElement) document.secondaryLayers.get(0);
				xnode.x = 0;
				xnode.y = 0;
				xnode.width = width;
				xnode.height = height;
			} else {
				PageSize layout = new PageSize(document, width + "*" + height);
				document.applyLayout(layout);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DocExporter2.write(document, "png", baos, new HashMap());
			// Rendered to PNG, then decoded. Any failure returns null.
			BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(baos.toByteArray()));
			return thumbnail;
		} catch (Exception ex) {
			return null;
		}
	}

	public static boolean isInlineData(String pathName) {
		// Values starting this way are treated as inline content, not as paths.
		if (pathName.startsWith("{") || pathName.startsWith("<") || pathName.startsWith("text:") || pathName.startsWith("data:")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param docNode - node to test
	 * @return true if node is a column format or a form group
	 */
	public static boolean isEditableNode(DocElement docNode) {
		if (docNode instanceof ColumnFormat || (docNode instanceof Group && ((Group) docNode).form)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isBlankTarget(DocElement groupNode) {
		if (groupNode.name.equals("__blank") || groupNode.name.startsWith("__blank:")) {
			return true;
		} else {
			return false;
		}
	}

	public static String flattenPath(String path) {
		// For example, "a/b/c" becomes "a_b_c". Backslashes are left as they are.
		return TextUtils.replace(path, "/", "_");
	}

	public static String toSafeFileName(String localName) {
		// convert to md5 if not base32 id
		String filename = "xdat";
		localName = localName.toLowerCase();
		// Only the last dot splits: "a.b.c" gives extension "c" and base "a.b". With no dot, the
		// extension is "xdat".
		int extPos = localName.lastIndexOf('.');
		if (extPos >= 0) { // extension
			filename = localName.substring(extPos + 1);
			localName = localName.substring(0, extPos);
		}
		if (!TextUtils.isBase32Id(localName)) {
			// A base that is not a base32 id is hashed, e.g. "Report.PDF" becomes "_" +
			// md5("report") + ".pdf".
			localName = TextUtils.md5String(localName);
		}
		StringBuffer sb = new StringBuffer("_");
		sb.append(localName);
		sb.append(".");
		sb.append(filename);
		return sb.toString();
	}

	/**
	 * When connected and not in server mode, "./" paths are read from this source.
	 */
	public static ServerClient archiveSource = null;

	public static boolean isEmptyDoc(DocumentContext document) {
		// A document counts as empty when it has no secondary layers and either no paragraphs or
		// one paragraph that has no children or only one empty Block.
		if (document.secondaryLayers.size() == 0 && (document.primaryLayers.size() == 0 || document.primaryLayers.size() == 1 && (((DocParagraph) document.primaryLayers.get(0)).children.size() == 0 || (((DocParagraph) document.primaryLayers.get(0)).children.size() == 1
				&& ((DocParagraph) document.primaryLayers.get(0)).children.get(0) instanceof Block && ((Block) ((DocParagraph) document.primaryLayers.get(0)).children.get(0)).text.length() == 0)))) {
			return true;
		} else {
			return false;
		}
	}

	public static void attachDoc(Item docNode, DocumentContext document) {
		// Sets the document on the whole subtree. Null is ignored.
		if (docNode == null)
			return;
		docNode.context = document;
		for (int n = 0; n < docNode.children.size(); n++) {
			Item child = (Item) docNode.children.get(n);
			attachDoc(child, document);
		}
	}

	/**
	 * @param bis - the input stream
	 * @param extension - default extension
	 * @return - refined type, without the ".".
	 */
	public static String refineType(BufferedInputStream bis, String extension) throws IOException {
		// test for rtf <?xml
		bis.mark(4096);
		byte[] bytes = new byte[4096];
		int sz = bis.read(bytes);
		bis.reset();
		if (sz > 0) {
			String detected = sniffFormat(bytes);
			// RTF content wins over any extension. Otherwise office extensions are corrected by
			// content: "doc" with ZIP content becomes "docx", XML content becomes "wordxml", and
			// "docx" with content that is neither ZIP nor XML becomes "doc".
			if (detected.equals("rtf")) {
				extension = detected;
			} else if (extension.equals("xml")) {
				String text = new String(bytes, "utf-8");
				// <?mso-application progid="Word.Document"?>
				int pos = text.indexOf("progid=\"Word.Document\"");
				if (pos >= 0) {
					extension = "wordxml";
				}
			} else if (extension.equals("doc") || extension.equals("xls") || extension.equals("ppt")) {
				if (detected.equals("zip")) {
					extension = extension + "x";
				} else if (detected.equals("xml")) {
					extension = "wordxml";
				}
			} else if (extension.equals("docx") || extension.equals("xlsx") || extension.equals("pptx")) {
				if (detected.equals("xml")) {
					extension = "wordxml";
				} else if (!detected.equals("zip")) { // maybe doc, etc
					extension = extension.substring(0, 3);
				}
			}
		}
		return extension;
	}

	public static String detectType(BufferedInputStream bis) throws IOException {
		// load up to 4k
		String type = "txt";
		bis.mark(4096);
		byte[] bytes = new byte[4096];
		int sz = bis.read(bytes);
		bis.reset();
		if (sz > 0) {
			type = sniffFormat(bytes);
			if (type == null) { // not found
				type = "txt";
			} else if (type.equals("xml")) {
				// determine xml type
				String text = new String(bytes);
				// The check uses the platform charset on the first 4096 bytes. "<svg" is tested
				// before "<xdoc".
				if (text.indexOf("<svg") >= 0) {
					type = "svg";
				} else if (text.indexOf("<xdoc") >= 0) {
					type = "xdoc";
					// <?mso-application progid="Word.Document"?>
				} else if (text.indexOf("<?mso-application progid=\"Word.Document\"?>") >= 0) {
					type = "wordxml";
				}
			} else if (type.equals("zip")) {
				// determine zip subtype
				bis.mark(Integer.MAX_VALUE);
				// The mark limit is raised to the whole stream so reset() still works after the
				// ZIP has been scanned to the end. The BufferedInputStream will therefore hold the
				// entire archive in memory.
				ZipInputStream zis = new ZipInputStream(bis);
				ZipEntry ze;
				// Every entry is visited, so a later matching entry overrides an earlier result.
				// The break statements below only leave the line loop of [Content_Types].xml, not
				// this loop.
				while ((ze = zis.getNextEntry()) != null) {
					if (!ze.isDirectory()) {
						String zeName = ze.getName();
						if (zeName.equals("[Content_Types].xml")) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
							String zeText;
							while ((zeText = reader.readLine()) != null) {
								if (zeText.indexOf("/word/document.xml") > 0) { // Microsoft Word XML
									type = "docx";
									break;
								} else if (zeText.indexOf("/xl/workbook.xml") > 0) { // Microsoft Excel XML
									type = "xlsx";
									break;
								} else if (zeText.indexOf("/ppt/presentation.xml") > 0) { // Microsoft PowerPoint XML
									type = "pptx";
									break;
								}
							}
						} else if (zeName.equals("META-INF/container.xml")) {
							type = "epub";
						} else if (zeName.equals("com/hg/jpd/viewer.cfg")) {
							type = "jpd";
						} else if (zeName.equals("1.swf")) {
							type = "fpd";
						}
					}
				}
				// Returns the caller's stream to the first byte. The ZipInputStream is left open
				// on purpose, because closing it would close bis.
				bis.reset();
			}
		}
		return type;
	}

	/**
	 * Sniff the file format by inspecting the leading bytes.
	 * @param b - bytes from input stream
	 * @return the type detected, or "txt" if no type is detected.
	 */
	private static String sniffFormat(byte[] b) {
		// Indexes up to 48 are read, so callers pass the 4096-byte buffer. Bytes beyond what was
		// actually read are zero.
		int b0 = unsignedByte(b[0]);
		int b1 = unsignedByte(b[1]);
		int b2 = unsignedByte(b[2]);
		int b3 = unsignedByte(b[3]);
		int b4 = unsignedByte(b[4]);
		int b5 = unsignedByte(b[5]);
		int b6 = unsignedByte(b[6]);
		int b7 = unsignedByte(b[7]);
		int b8 = unsignedByte(b[8]);
		int b9 = unsignedByte(b[9]);
		int b10 = unsignedByte(b[10]);
		int b11 = unsignedByte(b[11]);
		int b12 = unsignedByte(b[12]);
		int b13 = unsignedByte(b[13]);
		int b14 = unsignedByte(b[14]);
		int b15 = unsignedByte(b[15]);
		// OLE compound file
		if (b0 == 0xd0 && b1 == 0xcf && b2 == 0x11 && b3 == 0xe0) {
			if (b[48] == '+') {
				return "xls";
			} else if (b[48] == 1) {
				return "ppt";
			} else {
				return "doc";
			}
		} else if (b0 == '{' && b1 == '\\' && b2 == 'r' && b3 == 't' && b4 == 'f') { // {\rtf
			return "rtf";
		} else if (b0 == '%' && b1 == 'P' && b2 == 'D' && b3 == 'F' && b4 == '-') {
			return "pdf";
		} else if (b0 == 'P' && b1 == 'K' && b2 == 3 && b3 == 4) {
			// Input starting with '<' that is neither HTML nor an XML declaration ends this chain
			// and falls through to "txt".
			return "zip";
		} else if (b0 == '<') {// now html or xml
			// html now
			if (b1 == '!' || ((b1 == 'h') && (((b2 == 't') && (b3 == 'm') && (b4 == 'l')) || ((b2 == 'e') && (b3 == 'a') && (b4 == 'd'))))
					|| ((b1 == 'b') && (b2 == 'o') && (b3 == 'd') && (b4 == 'y')) || ((b1 == 'H') && (((b2 == 'T') && (b3 == 'M') && (b4 == 'L')) || ((b2 == 'E') && (b3 == 'A') && (b4 == 'D'))))
					|| ((b1 == 'B') && (b2 == 'O') && (b3 == 'D') && (b4 == 'Y'))) {
				return "html";
			} else if (b1 == '?' && b2 == 'x' && b3 == 'm' && b4 == 'l' && b5 == ' ') {
				return "xml";
			}
		}
		// detect UTF-8 / UTF-16 / UTF-32
		else if (b0 == 0xef && b1 == 0xbb && b2 == 0xbf && b3 == '<' && b4 == '?' && b5 == 'x') {
			// ef bb bf 3c 3f 78 - UTF-8
			return "xml";
		} else if ((b0 == 0xfe && b1 == 0xff && b2 == 0x00 && b3 == '<' && b4 == 0x00 && b5 == '?' && b6 == 0x00 && b7 == 'x')
				|| (b0 == 0xff && b1 == 0xfe && b2 == '<' && b3 == 0x00 && b4 == '?' && b5 == 0x00 && b6 == 'x' && b7 == 0x00)) {
			// fe ff 00 3c 00 3f 00 78 - UTF-16 (big-endian)
			// ff fe 3c 00 3f 00 78 00 - UTF-16 (little-endian)
			return "xml";
		} else if ((b0 == 0x00 && b1 == 0x00 && b2 == 0xfe && b3 == 0xff && b4 == 0x00 && b5 == 0x00 && b6 == 0x00 && b7 == '<' && b8 == 0x00 && b9 == 0x00 && b10 == 0x00 && b11 == '?' && b12 == 0x00 && b13 == 0x00 && b14 == 0x00 && b15 == 'x')
				|| (b0 == 0xff && b1 == 0xfe && b2 == 0x00 && b3 == 0x00 && b4 == '<' && b5 == 0x00 && b6 == 0x00 && b7 == 0x00 && b8 == '?' && b9 == 0x00 && b10 == 0x00 && b11 == 0x00 && b12 == 'x' && b13 == 0x00 && b14 == 0x00 && b15 == 0x00)) {
			// UTF-32 (big-endian) or UTF-32 (little-endian)
			return "xml";
		}
		// recognize gif
		else if (b0 == 'G' && b1 == 'I' && b2 == 'F' && b3 == '8') {
			return "gif";
		}
		// detect png
		else if (b0 == 0x89 && b1 == 0x50 && b2 == 0x4e && b3 == 0x47 && b4 == 0x0D && b5 == 0x0A && b6 == 0x1A && b7 == 0x0A) {
			return "png";
		}
		// detect jpeg
		else if (b0 == 0xff && b1 == 0xd8 && b2 == 0xff) {
			if (b3 == 0xe0) {
				return "jpeg";
			} else if (b3 == 0xe1 && b6 == 'E' && b7 == 'x' && b8 == 'i' && b9 == 'f' && b10 == 0) {
				// EXIF header
				return "jpeg";
			} else if (b3 == 0xee) {
				return "jpeg";
			}
		}

		return "txt";
	}

	/**
	 * Return an unsigned byte. Java has no unsigned data types.
	 * @param b - potentially signed byte
	 * @return unsigned byte
	 */
	private static int unsignedByte(byte b) {
		if (b < 0) {
			// Maps -128..-1 to 128..255, e.g. (byte) 0xd0 is -48 and becomes 208.
			return ((int) b) + 256;
		} else {
			return (int) b;
		}
	}

	public static String getTypeLabel(DocumentContext document) {
		String label = "";
		// Parameters give "report" and form nodes add "form", so both give "report,form". With
		// neither, the label is "report".
		if (document.paramDefaults.size() > 0) {
			label = "report";
		}
		boolean formContent = hasFormContent(document);
		if (formContent) {
			if (label.length() > 0) {
				label += ",";
			}
			label += "form";
		}
		if (label.length() == 0) {
			label = "report";
		}
		return label;
	}

	public static boolean hasFormContent(DocumentContext document) {
		boolean formContent = true;
		if (!containsFormNode(document.primaryLayers) && !containsFormNode(document.secondaryLayers)) {
			formContent = false;
		}
		return formContent;
	}

	private static boolean containsFormNode(List nodes) {
		Item node;
		for (int n = 0; n < nodes.size(); n++) {
			node = (Item) nodes.get(n);
			// Depth-first search over all descendants, stopping at the first ColumnFormat or form
			// Group.
			if (node instanceof ColumnFormat || (node instanceof Group && ((Group) node).form)) {
				return true;
			}
			if (containsFormNode(node.children)) {
				return true;
			}
		}
		return false;
	}

	public static String runSqlTemplate(DocumentContext document, String sql) {
		// SQL is evaluated only for a template with a document present. A failed evaluation
		// returns the input unchanged, and the connection is always closed.
		if (Fetcher.isTemplate(sql) && document != null) {
			DbConnection dc = SqlUtil.openConnection(document);
			try {
				sql = Fetcher.evaluate(dc, sql);
			} catch (Exception e2) {
			} finally {
				try {
					dc.close();
				} catch (Exception e3) {
				}
			}
		}
		return sql;
	}

	public static String resolveLocalPath(String path) {
		if (path.startsWith(ImageLoader.localPrefix)) {
			StringBuffer sb = new StringBuffer(String.valueOf(getBaseDir()));
			// Unlike the "./" handling in openStream, no "_" name mapping is applied here, but
			// ".." segments are still rejected.
			sb.append(requireWithinBase(path.substring(ImageLoader.localPrefix.length())));
			path = sb.toString();
		}
		return path;
	}

	public static void fillDefaultTitle(DocumentContext document, String fileName) {
		String title = document.getAttr("title");
		// Runs only when the title is empty and paragraphs exist. In table view, the first
		// paragraph that starts with a Group supplies its name.
		if (title.length() == 0 && document.primaryLayers.size() > 0) {
			title = null;
			if (document.getView().equals("table")) {
				for (int n = 0; n < document.primaryLayers.size(); n++) {
					DocParagraph par = (DocParagraph) document.primaryLayers.get(n);
					if (par.children.size() > 0) {
						if (par.children.get(0) instanceof Group) {
							Group group = (Group) par.children.get(0);
							title = group.name;
							break;
						}
					}
				}
			}
			if (title == null) {
				for (int n = 0; n < document.primaryLayers.size(); n++) {
					title = document.primaryLayers.get(n).toString().trim();
					if (title.length() > 0) {
						// Text is cut at the first comma, e.g. "Sales, North" gives "Sales". A
						// leading comma gives an empty title, which is still stored.
						int comma = title.indexOf(',');
						if (comma > 0) {
							title = title.substring(0, comma);
						} else {
							if (comma == 0) {
								title = "";
							}
						}
						break;
					}
				}
			}
			if (title == null && fileName.length() > 0) {
				title = FileUtils.stripExtension(title);
			}
			if (title != null) {
				// Titles are capped at 40 characters.
				if (title.length() > 40) {
					title = title.substring(0, 40);
				}
				document.attributes.put("title", title);
			}
		}
	}

	/**
	 * @return url of support page
	 */
	public static String getSupportLink() {
		return SysMgr.getProperty("sys.supportLink", "http://www.docsupport.example");
	}

	public static void trimLeadingWhitespace(DocumentContext document) {
		for (int n = 0; n < document.primaryLayers.size(); n++) {
			DocParagraph par = (DocParagraph) document.primaryLayers.get(n);
			// Only paragraphs without a layoutNode are trimmed.
			if (par.layoutNode == null) {
				// m is not incremented because removing a child shifts the next one into position
				// m. The loop stops at the first non-Block or at the first Block with visible
				// text, whose leading whitespace is stripped.
				for (int m = 0; m < par.children.size();) {
					if (par.children.get(m) instanceof Block) {
						Block block = (Block) par.children.get(m);
						int q = 0;
						while (q < block.text.length() && (Character.isWhitespace(block.text.charAt(q)) || block.text.charAt(q) == '\t')) {
							q++;
						}
						if (q != block.text.length()) {
							if (q > 0) {
								block.text = block.text.substring(q);
							}
							break;
						} else {
							par.children.remove(m);
						}
					} else {
						break;
					}
				}
			}

		}
	}

}
