package com.report.doc;

import com.hg.swing.TextDialogs;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;

import java.awt.Color;

/**
 * The WrapperNode for MapNode instances.
 */
public class TextShape2 extends WrapperNode {

    /**
     * Creates an instance of TextShape2.
     * @param application the Application
     * @param node the underlying MapNode
     */
    public TextShape2(Application application, MapNode node) {
        super(application, node);
        // The node sizes itself to its text, and the wrapper starts in text mode.
        node.autoFit = true;
        textMode = true;
    }

    /**
     * Creates an instance of TextShape2
     * with a MapNode underneath.
     * @param application the Application
     * @param model the underlying DocumentModel
     */
    public TextShape2(Application application, DocumentModel model) {
        this(application, new MapNode(model));
    }

    /**
     * Creates a copy of this WrapperNode and the wrapped node.
     * @return a copy of this WrapperNode
     */
    protected WrapperNode createCopy() {
        return new TextShape2(application, (MapNode)node.clone());
    }

    /**
     * Returns "stext" if the text is empty, otherwise null.
     * @return the type name or null
     */
    protected String getTextType() {
        // The text must not be null. An empty text yields "stext" and any other text yields null.
        return ((MapNode)node).text.length() > 0
             ? null
             : "stext";
    }

    /**
     * Shows a text editor and stores the confirmed text.
     */
    protected void editText() {
        String text = TextDialogs.showEditor(
            application, Messages.get("swing.Text"),
            ((MapNode)node).text,
            KeyListeners.listenerFor(application));
        // A null result means the editor was abandoned, and the stored text is left unchanged.
        if(text != null) {
            putProperty("text", text);
        }
    }

    /**
     * Sets a single property
     * with the given name and the new value.
     * @param name the name of the property
     * @param value the new value
     */
    public void setProperty(String name, Object value) {
        // While unlocked, each known name is written under the node's own property name: fontColor
        // goes to "fillColor", backColor to "color" and ":format" to "format". Colors must be
        // Color instances and are stored as hex strings. Names not listed here are ignored while
        // unlocked, and every name goes to the superclass while locked.
        if(!isLocked()) {
            if(name.equals("fontName")) {
                putProperty(name, value);
                repaint();
            }
            else if(name.equals("fontBold")) {
                putProperty("bold", value);
                repaint();
            }
            else if(name.equals("fontItalic")) {
                putProperty("italic", value);
                repaint();
            }
            else if(name.equals("fontColor")) {
                putProperty("fillColor", ColorUtil.toHex((Color)value));
                repaint();
            }
            else if(name.equals("backColor")) {
                putProperty("color", ColorUtil.toHex((Color)value));
                repaint();
            }
            else if(name.equals(":format")) {
                putProperty("format", value);
                repaint();
            }
        }
        else {
            super.setProperty(name, value);
        }
    }

}
