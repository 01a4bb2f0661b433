/*
 * An uncached inline node for a WebContentElement. Painting draws the element's thumbnail fitted
 * to the scaled paint area, then the default painting. fetchContent names the element's document
 * and attaches it to the app as a source. getAttributeList exposes the document's parameters and
 * fills the element's params text from them once.
 */
package com.report.doc;

import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class HttpImageView extends WrapperNode {

    public HttpImageView(Application app, WebContentElement element) {
        super(app, element);
        setCached(false);
        inline = true;
    }

    public HttpImageView(Application app, DocumentContext doc) {
        this(app, new WebContentElement(doc));
    }

    protected WrapperNode createCopy() {
        return new HttpImageView(app, (WebContentElement) element.clone());
    }

    protected String getTypeName() {
        return "http";
    }

    protected void paintImage(Graphics g) {
        WebContentElement webData = (WebContentElement) element;
        BufferedImage bi = null;

        // The thumbnail is loaded lazily on the first paint.
        if (webData.thumbnail == null)
            webData.loadImage();
        bi = webData.thumbnail;
        if (bi != null) {
            Rectangle r = getPaintArea((Graphics2D) g).getBounds();
            // The sub-graphics starts at the paint area's origin and is sized by the area times
            // the app scale. It is disposed in finally.
            Graphics bg = g.create(r.x, r.y, (int) (r.width * app.getScale()), (int) (r.height * app.getScale()));
            try {
                GraphicsUtil.drawFitted(bg, bi, (int) (r.width * app.getScale()), (int) (r.height * app.getScale()));
            } finally {
                bg.dispose();
            }
        }

        // The default painting runs whether or not an image was drawn.
        paintDefault(g);
    }

    protected void fetchContent() {
        WebContentElement webData = (WebContentElement) element;
        if (webData.document == null)
            webData.document = new DocumentContext();
        webData.document.sourceName = "[" + Messages.get("doc.CompHttp") + "]:" + webData.name;

        app.attachSource(webData.document, webData);
    }

    public List getAttributeList() {
        List attributes = null;
        WebContentElement webData = (WebContentElement) element;
        if (webData.document != null)
            attributes = webData.document.paramDefaults;
        if (attributes == null)
            attributes = new ArrayList();
        // params is filled only when it is empty and parameters exist, so text already there is
        // never overwritten. Items a=1 and b=x give "a=1\nb=x", with each value attribute-encoded.
        if (attributes.size() > 0 && ((WebContentElement) element).params.length() == 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < attributes.size(); i++) {
                TreeItem item = (TreeItem) attributes.get(i);
                if (i > 0)
                    sb.append("\n");
                sb.append(item.name).append("=").append(XmlUtil.attEncode(item.value));
            }
            ((WebContentElement) element).params = sb.toString();
        }
        // When the document has parameters, this is the document's own list, not a copy.
        return attributes;
    }
}
