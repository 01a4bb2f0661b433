/*
 * Captures styling in up to three optional parts: a layout box, a paragraph and a text run. Each
 * part is copied through its attribute map. build recreates a paragraph with one run from these
 * parts, wrapped in a box when a layout box is held. toStyleMap flattens selected attributes into
 * one map, and getText and setText work on the run's text.
 */
package com.report.doc;

import java.util.HashMap;
import java.util.Map;

public class StyleSet {
    public DocElement layoutBox = null;
    public DocParagraph textBlock = null;
    public Block textItem = null;

    public StyleSet(DocParagraph block) {
        setBlock(block);
    }

    /**
     * Only the first Block child is kept. The paragraph is copied and then rebuilt from its
     * attribute map.
     */
    private void setBlock(DocParagraph block) {
        textBlock = (DocParagraph) block.copyFor(block.context);
        for (int i = 0; i < block.children.size(); i++) {
            if (block.children.get(i) instanceof Block) {
                textItem = new Block(block.context, ((Block) block.children.get(i)).toMap());
                break;
            }
        }
        textBlock = new DocParagraph(textBlock.context, textBlock.toMap());
    }

    public StyleSet(DocElement box) {
        // Only the first paragraph child is used. Without one, textBlock and textItem stay null.
        layoutBox = new DocElement(box.context, box.toMap());
        for (int i = 0; i < box.children.size(); i++) {
            if (box.children.get(i) instanceof DocParagraph) {
                setBlock((DocParagraph) box.children.get(i));
                break;
            }
        }
    }

    public StyleSet() {
    }

    public StyleSet(Block data) {
        textItem = new Block(data.context, data.toMap());
    }

    public DocItem build(DocumentContext doc) {
        DocParagraph para = new DocParagraph(doc);
        Block run = new Block(doc);
        // A run is always added, so even an empty StyleSet builds a paragraph holding one run.
        para.children.add(run);
        if (textBlock != null)
            para.loadFrom(textBlock.toMap());
        if (textItem != null)
            run.loadFrom(textItem.toMap());

        if (layoutBox != null) {
            DocElement marker = new DocElement(doc);
            marker.loadFrom(layoutBox.toMap());
            marker.children.add(para);
            return marker;
        }
        return para;
    }

    public String getText() {
        // An empty run text falls back to the box's name, and then to "".
        if (textItem != null && textItem.text.length() > 0)
            return textItem.text;
        else if (layoutBox != null)
            return layoutBox.name;
        return "";
    }

    public void setText(DocumentContext doc, String text) {
        // The doc argument is used only when no run exists yet.
        if (textItem != null) {
            textItem.text = text;
            textItem.extraParams.remove("TEXT");
        } else {
            textItem = new Block(doc);
            textItem.text = text;
        }
    }

    private static final String[] BOX_ATTRS = new String[]{"color", "strokeWidth", "strokeStyle", "strokeImg", "align", "zPosition", "valign", "visible", "sizeType", "fillColor", "fillColor2", "fillImg", "line", "gradual", "bias", "arc", "href", "hatt", "filter", "filterParam", "column", "rotate", "srotate", "padding", "layoutFlow"};
    private static final String[] TEXT_ATTRS = new String[]{"lineSpacing", "indent", "heading", "prefix", "breakPage", "backColor", "backImg"};
    private static final String[] FONT_ATTRS = new String[]{"fontColor", "backColor", "backImg", "fontName", "fontSize", "fontStyle", "href"};

    public Map toStyleMap() {
        HashMap style = new HashMap();

        if (layoutBox != null) {
            HashMap src = layoutBox.toMap();
            for (int i = 0; i < BOX_ATTRS.length; i++)
                style.put(BOX_ATTRS[i], src.get(BOX_ATTRS[i]));
        }
        if (textBlock != null) {
            HashMap src = textBlock.toMap();
            for (int i = 0; i < TEXT_ATTRS.length; i++)
                style.put(TEXT_ATTRS[i], src.get(TEXT_ATTRS[i]));
            // The paragraph's align is stored as paraAlign and the run's valign as textValign, so
            // they do not collide with the box keys. Shared keys are overwritten in order: the
            // run's backColor, backImg and href win over the paragraph's and the box's.
            style.put("paraAlign", src.get("align"));
        }
        if (textItem != null) {
            HashMap src = textItem.toMap();
            for (int i = 0; i < FONT_ATTRS.length; i++)
                style.put(FONT_ATTRS[i], src.get(FONT_ATTRS[i]));
            style.put("textValign", src.get("valign"));
        }

        return style;
    }

    public String toString() {
        return getText();
    }
}
