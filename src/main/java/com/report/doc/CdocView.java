/*
 * Embeds another document as an element and turns it into a box when resolved. Attributes come in
 * through loadFrom and go out through toMap. resolve loads the embedded document from src or from
 * the in-memory document and, when run allows, fetches its data with a copy of the host context's
 * values. The result then depends on tarType: "cdoc" gives back this view holding the fetched
 * document, "page" gives a page-sized box of background, body and front layers, and any other
 * value gives a box of the document's layers, flattened to one paragraph for "text". Font settings
 * are then applied across the box. getBox caches the resolved box, and loadFrom drops that cache
 * when it receives a key from ATTR_NAMES.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.sql.DbConnection;
import com.hg.sql.SqlUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CdocView extends ThumbnailElement {
    public String src;
    public String format;
    public String tarType;
    public String run;

    public String fontName;
    public String fontSize;
    public int lineSpacing;
    public String indent;

    public DocElement headerBox;
    public DocElement bodyBox;
    public DocElement footerBox;
    public PageSize pageInfo;

    /**
     * A map passed to loadFrom that holds any of these keys discards cachedBox, so the next getBox
     * resolves again.
     */
    private static String[] ATTR_NAMES = new String[]{"param", "fontName", "fontSize", "lineSpacing", "indent"};

    /**
     * The box built by getBox. While it is null, the next getBox call resolves anew.
     */
    private DocElement cachedBox = null;

    protected DocItem copyFor(DocumentContext doc) {
        // Rebuilds from the attribute map alone, so the in-memory document is not carried over as
        // it is in clone.
        return new CdocView(context, toMap());
    }

    public CdocView(DocumentContext doc, HashMap state) {
        super(doc, state);
    }

    protected void setDefaults() {
        super.setDefaults();
        type = "cdoc";
        src = "";
        format = "";
        tarType = "content";
        parent = null;
        run = "true";
        fontName = "";
        fontSize = "";
        lineSpacing = 0;
        indent = "";
    }

    public CdocView(DocumentContext doc) {
        super(doc);
    }

    /** The parameters the embedded document declares (TreeItem each), none before it is loaded. */
    public List getParams() {
        return document == null ? new ArrayList() : document.paramDefaults;
    }

    public void loadFrom(HashMap map) {
        super.loadFrom(map);

        src = MapUtil.getString(map, "src", src);
        // A new src drops the thumbnail, so loadImage builds it again.
        if (map.containsKey("src"))
            thumbnail = null;
        format = MapUtil.getString(map, "format", format);
        tarType = MapUtil.getString(map, "tarType", tarType);
        run = MapUtil.getString(map, "run", run);
        // The value "__app" is stored as "__report".
        if (run.equals("__app"))
            run = "__report";
        fontName = MapUtil.getString(map, "fontName", fontName);
        fontSize = MapUtil.getString(map, "fontSize", fontSize);
        lineSpacing = MapUtil.getInt(map, "lineSpacing", lineSpacing);
        indent = MapUtil.getString(map, "indent", indent);

        // The first matching key clears the cache; the return is safe because this is the last
        // step.
        if (cachedBox != null) {
            for (int i = 0; i < ATTR_NAMES.length; i++) {
                if (map.containsKey(ATTR_NAMES[i])) {
                    cachedBox = null;
                    return;
                }
            }
        }
    }

    public HashMap toMap() {
        HashMap map = super.toMap();
        map.put("src", src);
        map.put("format", format);
        map.put("tarType", tarType);
        map.put("run", run);
        map.put("fontName", fontName);
        map.put("fontSize", fontSize);
        map.put("lineSpacing", String.valueOf(lineSpacing));
        map.put("indent", String.valueOf(indent));
        // extraParams go in last, so they overwrite any entry with the same key.
        map.putAll(extraParams);
        return map;
    }

    public Object clone() {
        CdocView p2 = new CdocView(context, toMap());
        if (document != null) {
            try {
                // Deep-copies the document through an XML round trip. If that fails, the clone
                // shares this view's document.
                p2.document = Converter.fromXml(Converter.toXml(document).getRootElement());
            } catch (Exception e) {
                p2.document = document;
            }
        }
        return p2;
    }

    public DocItem resolve(DbConnection conn) throws HgException {
        CdocView me = (CdocView) super.resolve(conn);
        me.document = document;
        DocElement box = null;

        // With no src and no document there is nothing to embed, so the box is an empty element
        // built from the attributes.
        if (me.src.length() <= 0 && me.document == null)
            box = new DocElement(Session.openSession(conn), me.toMap());
        else {
            HashMap tempValues = null;
            DocumentContext report = null;

            // Fetch Subreport
            tempValues = (HashMap) context.values.clone();
            tempValues.remove("_xdata");
            tempValues.remove("_xdataurl");
            parseParams(tempValues, me.params);

            // run is parsed as a boolean, with true passed as the fallback.
            if (NumberUtil.parseBoolean(me.run, true)) {
                // The session is detached while loading and fetching and attached again
                // afterwards. Any exception is caught and replaced by an error document, so the
                // reattach always runs.
                Session s = Session.detachSession(conn);
                try {
                    report = me.loadDocument();
                    if (report != null)
                        report = Fetcher.fetch(conn, report, tempValues);
                } catch (Exception e) {
                    report = ImageLoader.buildErrorDoc(e);
                }
                Session.attachSession(conn, s);
            } else
                report = me.loadDocument();

            // For "cdoc", src is cleared so that loadDocument on the returned view gives back the
            // fetched document instead of reloading it.
            if (me.tarType.equals("cdoc")) {
                me.document = report;
                me.src = "";
                return me;
            }

            // Arrange Report
            if (me.tarType.equals("page")) {
                DocElement pageBox = new DocElement(Session.openSession(conn));
                pageBox.parent = null;
                // A PageRenderer is built for its effect on the report when the body layer's
                // layout is not normal; the instance is not kept.
                if (!report.bodyLayer.layoutMode.equals("normal"))
                    new PageRenderer(report);
                PageSize layout = report.getLayout();
                pageBox.width = layout.width;
                pageBox.height = layout.height;

                // Add Background Layout
                report.backLayer.setBounds(0, 0, layout.width, layout.height);
                pageBox.children.add(report.backLayer);

                // Add PageRow layout
                DocElement pageRow = (DocElement) report.bodyLayer.clone();
                pageRow.layoutMode = "normal";
                pageRow.loadFrom(layout.toMap());

                pageRow.children.addAll(report.primaryLayers);
                pageRow.children.addAll(report.secondaryLayers);
                pageBox.children.add(pageRow);

                // Add Foreward Layout
                report.frontLayer.setBounds(0, 0, layout.width, layout.height);
                pageBox.children.add(report.frontLayer);
                ImageLoader.attachDoc(pageBox, Session.openSession(conn));
                return pageBox;
            }
            // The attribute box is emptied so that it holds only the report's layers, primary
            // layers before secondary ones.
            box = new DocElement(Session.openSession(conn), me.toMap());
            box.children.clear();
            if (report != null) {
                box.children.addAll(report.primaryLayers);
                box.children.addAll(report.secondaryLayers);
            }

            ImageLoader.normalizeOrigin(box);
        }

        // For "text", the whole box is replaced by a single paragraph holding the box's toString
        // text.
        if (me.tarType.equals("text")) {
            DocParagraph para = new DocParagraph(me.context);
            para.getBlock().text = box.toString();
            box.children.clear();
            box.children.add(para);
        }

        // Apply font attributes
        int delta = XFont.parseFontSize(me.fontSize) - XFont.defaultFontSize;
        if (me.fontName.length() > 0 || delta != 0 || me.lineSpacing != 0 || me.indent.length() > 0) {
            // indent is read as "first,second". For example, "20,10" gives indent1 20 and indent2
            // 10. Any further parts are ignored.
            String[] parts = me.indent.split(",");
            int indent1 = 0;
            int indent2 = 0;
            if (parts.length > 0)
                indent1 = NumberUtil.parseInt(parts[0]);
            if (parts.length > 1)
                indent2 = NumberUtil.parseInt(parts[1]);
            ImageLoader.shiftNodes(box, me.fontName, delta, me.lineSpacing, indent1, indent2);
        }

        box.layout();
        ImageLoader.attachDoc(box, Session.openSession(conn));
        return box;
    }

    public DocumentContext loadDocument() {
        // src takes precedence over the in-memory document. A load failure returns an error
        // document instead of throwing.
        if (src.length() > 0) {
            try {
                return ImageLoader.openDocument(src, format);
            } catch (Exception e) {
                return ImageLoader.buildErrorDoc(e);
            }
        } else if (document != null)
            return document;
        else
            return null;
    }

    protected void setSrc(String value) {
        src = value;
    }

    public void loadImage() {
        try {
            BufferedImage img = null;
            // The order of preference is an explicit thumb image, then the document's thumbnail,
            // then the logo when only src is set. With none of these, thumbnail becomes null.
            if (thumb.length() > 0)
                img = GraphicsUtil.resolveImage(context, thumb);
            else if (document != null)
                img = document.thumbnail(true);
            else if (src.length() > 0)
                img = ImageLoader.getLogoImage();

            thumbnail = img;
        } catch (Exception e) {
        }
    }

    public DocElement getBox() {
        // The first call resolves on its own connection, which is closed in finally. If resolving
        // fails, the result is a plain box built from the attributes.
        if (cachedBox == null) {
            DbConnection conn = SqlUtil.openConnection(context);
            try {
                cachedBox = (DocElement) resolve(conn);
            } catch (Exception e) {
                cachedBox = new DocElement(context, toMap());
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        } else {
            // On later calls the cached box is reused. It is invalidated when its size differs
            // from this view's, and then this view's attributes are applied to it again.
            if (cachedBox.width != width || cachedBox.height != height)
                cachedBox.invalidate();
            cachedBox.loadFrom(toMap());
        }

        return cachedBox;
    }
}
