package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.util.ColorUtil;
import com.hg.util.Messages;

import java.awt.Color;

/**
 * The WrapperNode for ChartComponent instances.
 */
public class TextShape2 extends WrapperNode {

    /**
     * Creates an instance of TextShape2.
     * @param app the Application
     * @param element the underlying ChartComponent
     */
    public TextShape2(Application app, ChartComponent element) {
        super(app, element);
        // The element sizes itself to its text, and the wrapper starts in text mode.
        element.sizeMode = "autosize";
        textMode = true;
    }

    /**
     * Creates an instance of TextShape2
     * with a ChartComponent underneath.
     * @param app the Application
     * @param model the underlying DocumentContext
     */
    public TextShape2(Application app, DocumentContext model) {
        this(app, new ChartComponent(model));
    }

    /**
     * Creates a copy of this WrapperNode and the wrapped element.
     * @return a copy of this WrapperNode
     */
    protected WrapperNode createCopy() {
        return new TextShape2(app, (ChartComponent)element.clone());
    }

    /**
     * Returns "stext" if the text is empty, otherwise null.
     * @return the type name or null
     */
    protected String getTextType() {
        // The text must not be null. An empty text yields "stext" and any other text yields null.
        return ((ChartComponent)element).text.length() > 0
             ? null
             : "stext";
    }

    /**
     * Shows a text editor and stores the confirmed text.
     */
    protected void editText() {
        String text = Dialogs.showEditor(
            app, Messages.get("swing.Text"),
            ((ChartComponent)element).text,
            KeyListeners.create(app));
        // A null result means the editor was abandoned, and the stored text is left unchanged.
        if(text != null) {
            super.setAttribute("text", text);
        }
    }

    /**
     * Sets a single property
     * with the given name and the new value.
     * @param name the name of the property
     * @param value the new value
     */
    public void setAttribute(String name, Object value) {
        // While unlocked, each known name is written under the element's own property name: fontColor
        // goes to "fillColor", backColor to "color" and ":format" to "format". Colors must be
        // Color instances and are stored as hex strings. Names not listed here are ignored while
        // unlocked, and every name goes to the superclass while locked.
        if(!isLocked()) {
            if(name.equals("fontName")) {
                super.setAttribute(name, value);
                repaint();
            }
            else if(name.equals("fontBold")) {
                super.setAttribute("bold", value);
                repaint();
            }
            else if(name.equals("fontItalic")) {
                super.setAttribute("italic", value);
                repaint();
            }
            else if(name.equals("fontColor")) {
                super.setAttribute("fillColor", ColorUtil.toHex((Color)value));
                repaint();
            }
            else if(name.equals("backColor")) {
                super.setAttribute("color", ColorUtil.toHex((Color)value));
                repaint();
            }
            else if(name.equals(":format")) {
                super.setAttribute("format", value);
                repaint();
            }
        }
        else {
            super.setAttribute(name, value);
        }
    }

}
