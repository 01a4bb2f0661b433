/*
 * Holds the settings of a document element that loads content from a URL and, when resolved,
 * replaces itself with a document element, a page-sized composite or a CdocView built from that
 * content. resolve fetches either through a single-block template document, which receives the raw
 * response as "_xdata", or by collecting the response directly into a document; failures become an
 * error document. The result can be flattened to text and then have its font, size, line spacing
 * and indent shifted before layout. Settings round-trip as strings through loadFrom and toMap.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.sql.DbConnection;
import com.hg.util.DataUri;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class WebContentElement extends ThumbnailElement {
	public String url;
	public String method;
	public String charset;
	public String tarType;
	public String fontName;
	public String fontSize;
	public int lineSpacing;
	public String indent;

	public WebContentElement(DocumentContext ds) {
		super(ds);
	}

	public WebContentElement(DocumentContext ds, HashMap attrs) {
		super(ds, attrs);
	}

	protected Item copyFor(DocumentContext ds) {
		WebContentElement zp = new WebContentElement(ds, toMap());
		return zp;
	}

	/**
	 * Fetched content is shown without a border by default.
	 */
	protected void setDefaults() {
		super.setDefaults();

		type = "http";
		url = "";
		method = "get";
		charset = "utf-8";
		tarType = "content";

		// Empty font name and size, zero line spacing and empty indent together mean no
		// post-processing in resolve.
		border = null;
		fontName = "";
		fontSize = "";
		lineSpacing = 0;
		indent = "";
	}

	public void loadFrom(HashMap attrs) {
		super.loadFrom(attrs);

		url = MapUtil.getString(attrs, "url", url);
		method = MapUtil.getString(attrs, "method", method);
		charset = MapUtil.getString(attrs, "charset", charset);
		tarType = MapUtil.getString(attrs, "tarType", tarType);
		fontName = MapUtil.getString(attrs, "fontName", fontName);
		fontSize = MapUtil.getString(attrs, "fontSize", fontSize);
		// Read as an integer while the other settings stay as strings.
		lineSpacing = MapUtil.getInt(attrs, "lineSpacing", lineSpacing);
		indent = MapUtil.getString(attrs, "indent", indent);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();

		map.put("url", url);
		map.put("method", method);
		map.put("charset", charset);
		map.put("tarType", tarType);
		map.put("fontName", fontName);
		map.put("fontSize", fontSize);
		map.put("lineSpacing", String.valueOf(lineSpacing));
		map.put("indent", String.valueOf(indent));

		// Added last, so extra parameters overwrite any built-in key of the same name.
		map.putAll(extraParams);

		return map;
	}

	public Object clone() {
		WebContentElement zp = new WebContentElement(context, toMap());

		if (document != null)
			try {
				// Deep-copies the template through an XML round trip; if that fails the copy
				// shares the same document object.
				zp.document = Converter.fromXml(Converter.toXml(document)
						.getRootElement());
			} catch (Exception e) {
				zp.document = document;
			}

		return zp;
	}

	/**
	 * Loads the content from the url and converts it into an element of the target type.
	 */
	public Item resolve(DbConnection cn) throws HgException {
		// The resolved copy takes over this element's template document before fetching.
		WebContentElement zp = (WebContentElement) super.resolve(cn);
		zp.document = document;

		DocElement shapes = null;
		DocumentContext doc = null;
		if (zp.url.length() > 0) {
			try {
				// A single-block template means the response is fed into that template as data
				// rather than turned directly into a document.
				if (zp.document != null && zp.document.isSingleBlock()) {
					// The session is detached while the template is fetched and reattached after;
					// the inner catch turns any failure into an error document, so reattachment
					// still runs.
					Session session = Session.detachSession(cn);
					try {
						HashMap params = new HashMap();
						parseParams(params, zp.params);
						// The raw response is passed to the template under "_xdata" alongside the
						// element's own parameters.
						params.put("_xdata", DataUri.fetch(zp.url, zp.method,
								zp.charset, params));
						doc = Fetcher.fetch(cn, zp.document, params);
					} catch (Exception e) {
						doc = ImageLoader.buildErrorDoc(e);
					}
					Session.attachSession(cn, session);
				} else {
					HashMap params = new HashMap();
					parseParams(params, zp.params);
					ResponseCollector collector = new ResponseCollector();
					// Streams the response into the collector, which builds the document from it.
					DataUri.fetchTo(zp.url, zp.method, zp.charset, params, collector);
					doc = collector.getDocument();
				}
			} catch (Exception ex) {
				doc = ImageLoader.buildErrorDoc(ex);
			}

			// The cdoc target returns a view wrapping the fetched document with an empty source;
			// no font or layout adjustment follows.
			if (zp.tarType.equals("cdoc")) {
				CdocView cdoc = new CdocView(Session.openSession(cn), zp.toMap());
				cdoc.document = doc;
				cdoc.src = "";
				return cdoc;
			} else if (zp.tarType.equals("page")) {
				DocElement zr = new DocElement(Session.openSession(cn));
				zr.border = null;
				PageSize size = doc.getLayout();
				zr.width = size.width;
				zr.height = size.height;

				doc.backLayer.setBounds(0, 0, size.width, size.height);
				zr.children.add(doc.backLayer);

				DocElement zf = (DocElement) doc.bodyLayer.clone();
				zf.layoutMode = "normal";
				zf.setBounds(size.getPrintArea());
				zf.children.addAll(doc.primaryLayers);
				zf.children.addAll(doc.secondaryLayers);
				zr.children.add(zf);

				doc.frontLayer.setBounds(0, 0, size.width, size.height);
				zr.children.add(doc.frontLayer);

				ImageLoader.attachDoc(zr, Session.openSession(cn));
				return zr;
			}

			// Built from this element's attributes; fetched layers replace its children, then its
			// origin is normalized.
			shapes = new DocElement(Session.openSession(cn), zp.toMap());
			if (doc != null) {
				shapes.children.clear();
				shapes.children.addAll(doc.primaryLayers);
				shapes.children.addAll(doc.secondaryLayers);
			}
			
			ImageLoader.normalizeOrigin(shapes);
		} else
			shapes = new DocElement(Session.openSession(cn), zp.toMap());

		// The text target flattens the content to its string form and puts it in one paragraph in
		// place of all children.
		if (zp.tarType.equals("text")) {
			DocParagraph content = new DocParagraph(zp.context);
			Block content0 = content.getBlock();
			String text0 = shapes.toString();
			Block tel = content0;
			tel.text = text0;
			
			shapes.children.clear();
			shapes.children.add(content);
		}
		
		// dif is the change from the default font size; a size equal to the default gives 0.
		int size = XFont.parseFontSize(zp.fontSize);
		int dif = size - XFont.defaultFontSize;
		if (!(zp.fontName.length() == 0 && dif == 0 && zp.lineSpacing == 0 && zp.indent.length() == 0)) {
			// Indent is "indent,ltr"; "10,2" gives indent 10 and ltr 2, and a single number leaves
			// ltr at 0.
			String[] ar = zp.indent.split(",");
			int indent = 0;
			int ltr = 0;
			if (ar.length > 0)
				indent = NumberUtil.parseInt(ar[0]);
			if (ar.length > 1)
				ltr = NumberUtil.parseInt(ar[1]);
			ImageLoader.shiftNodes(shapes, zp.fontName, dif, zp.lineSpacing, indent, ltr);
		}

		// Layout runs after every adjustment so sizes reflect the final fonts and indents.
		shapes.layout();
		ImageLoader.attachDoc(shapes, Session.openSession(cn));

		return shapes;
	}

	/**
	 * Prefers the explicit thumbnail path and otherwise renders a thumbnail of the template
	 * document; with neither, the thumbnail becomes null.
	 */
	public void loadImage() {
		try {
			BufferedImage tim = null;
			if (thumb.length() > 0)
				tim = GraphicsUtil.resolveImage(context, thumb);
			else if (document != null)
				tim = document.thumbnail(false);

			// Assigned only after loading succeeds, so a failure keeps the previous thumbnail.
			thumbnail = tim;
		} catch (Exception e) {
		}
	}
}
