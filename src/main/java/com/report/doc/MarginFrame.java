/*
 * Shows the page's four margins as dashed guide lines and lets the user drag any of them with the
 * mouse. hitHandle maps a point to a margin band: 1 top, 2 bottom, 3 left, 4 right, 0 none.
 * mouseMoved picks a resize cursor from that band and mousePressed stores it in dragHandle.
 * mouseDragged then rewrites that margin of the PageSize from element.context.getLayout() and
 * hands it to the editor, and mouseReleased clears dragHandle. While dragHandle is set,
 * paintComponent also prints the margin's value beside dragPoint. Events that miss every band fall
 * through to Widget's handlers.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.swing.ToolBarUtil;
import com.hg.util.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.text.NumberFormat;

/**
 * A editable frame of page margins
 *
 */
public class MarginFrame extends Widget
{
    /**
     * Band being dragged, using hitHandle's codes, with 0 meaning no drag; set on press, cleared
     * on release, and read by painting and dragging.
     */
    private int dragHandle = 0;
    /**
     * Last drag position in widget coordinates, where the value label is drawn.
     */
    private Point dragPoint = new Point(0, 0);
    
    public MarginFrame(Application app, DocElement element)
    {
        super(app, element);
    }
    
    public MarginFrame(Application app, DocumentContext dc)
    {
        this(app, new DocElement(dc));
    }
    
    protected Widget createCopy()
    {
        // The copy gets element.clone() instead of sharing this frame's element.
        return new MarginFrame(app, (DocElement)element.clone());
    }
    
    protected void paintComponent(Graphics g) 
    {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D)g; 
        // Dashed guide stroke, one unit wide, with 6 drawn and 2 skipped.
        g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, 
                BasicStroke.JOIN_MITER, 20.0f, new float[] {6.0f, 2.0f}, 1.0f));
        g2d.setColor(ToolBarUtil.getGuideColor());
        PageSize size = element.context.getLayout();
        if (isVisible())
        {
            // Each margin line is inset by one pixel size from the widget edge.
            g2d.draw(new Line2D.Double(
                    app.getPixelSize(), 
                    app.getPixelSize() + app.toPixels((double)size.getTop()), 
                    getWidth() - app.getPixelSize(), 
                    app.getPixelSize() + app.toPixels((double)size.getTop())));
            // The bottom line is measured up from the bottom edge: with height 500, pixel size 1
            // and a bottom margin of 40 pixels it sits at y = 459.
            g2d.draw(new Line2D.Double(
                    app.getPixelSize(), 
                    getHeight() - app.getPixelSize() - app.toPixels((double)size.getBottom()), 
                    getWidth() - app.getPixelSize(), 
                    getHeight() - app.getPixelSize() - app.toPixels((double)size.getBottom())));
            g2d.draw(new Line2D.Double(
                    app.getPixelSize() + app.toPixels((double)size.getLeft()), 
                    app.getPixelSize(), 
                    app.getPixelSize() + app.toPixels((double)size.getLeft()), 
                    getHeight() - app.getPixelSize()));
            // The right line mirrors the left one, measured in from the right edge.
            g2d.draw(new Line2D.Double(
                    getWidth() - app.getPixelSize() - app.toPixels((double)size.getRight()), 
                    app.getPixelSize(), 
                    getWidth() - app.getPixelSize() - app.toPixels((double)size.getRight()), 
                    getHeight() - app.getPixelSize()));
            if (dragHandle > 0)
            {
                int len = 0;
                Point offset = new Point(0, 0);
                // Each branch picks the margin value and a label offset from the pointer; the
                // right margin's label is shifted 42 to the left.
                if (dragHandle == 1)
                {
                    len = size.getTop();
                    offset.x = 10;
                    offset.y = 24;
                }
                else if (dragHandle == 2)
                {
                    len = size.getBottom();
                    offset.x = 10;
                    offset.y = -10;
                }
                else if (dragHandle == 3)
                {
                    len = size.getLeft();
                    offset.x = 12;
                    offset.y = -10;
                }
                else if (dragHandle == 4)
                {
                    len = size.getRight();
                    offset.x = -42;
                    offset.y = -10;
                }
                g2d.setColor(Color.black);
                g2d.setFont(new Font("Dialog", Font.PLAIN, Math.max(12, app.toPixels(12.0))));
                String str = String.valueOf(len);
                int unit = app.getUnitType();
                // The raw margin value is shown unless the unit type is 2 or 3. Those divide it by
                // 37.79527559 per centimetre or 96 per inch, so 144 becomes 1.5 before the inch
                // label, formatted for the default locale.
                if (unit > 0)
                {
                    if (unit == 2)
                    {	// CM
                        str = NumberFormat.getInstance().format(len / 37.79527559) 
                            	+ Messages.get("doc.gridCm");
                    }
                    else if (unit == 3)
                    {	// INCH
                        str = NumberFormat.getInstance().format(len / 96.0) 
                        	+ Messages.get("doc.gridInch");
                    }
                }
                TextPainter.drawText(g2d, str, dragPoint.x + offset.x, dragPoint.y + offset.y);
            }
        } 
    }
    
    private int hitHandle(Point pt)
    {
        PageSize size = element.context.getLayout();
        // Bands are tested top, bottom, left, right, and the first hit wins, so a corner resolves
        // to top or bottom. Each band is two pixel sizes wide.
        if (pt.y > app.toPixels((double)size.getTop()) 
                && pt.y < app.toPixels((double)size.getTop()) + app.getPixelSize() * 2)
        {
            // Reached for y strictly between the top margin in pixels and that plus two pixel
            // sizes: with top 50 pixels and pixel size 1, only y = 51, where paint draws the top
            // line.
            return 1;   // Top
        }
        if (pt.y > getHeight() - app.getPixelSize() * 2 - app.toPixels((double)size.getBottom()) 
                && pt.y < getHeight() - app.toPixels((double)size.getBottom()))
        {
            // The bottom band mirrors the top one from the bottom edge: height 500, bottom 40
            // pixels and pixel size 1 leave only y = 459.
            return 2;   // Bottom
        }
        if (pt.x > app.toPixels((double)size.getLeft()) 
                && pt.x < app.getPixelSize() * 2 + app.toPixels((double)size.getLeft()))
        {
            return 3;   // Left
        }
        if (pt.x > getWidth() - app.getPixelSize() * 2 - app.toPixels((double)size.getRight()) 
                && pt.x < getWidth() - app.toPixels((double)size.getRight()))
        {
            return 4;   // Right
        }
        return 0;
    }

    protected void mouseMoved(MouseEvent e)
    {
        // This local variable shadows the field, so hovering only changes the cursor and never
        // starts a drag.
        int dragHandle = hitHandle(e.getPoint());
        if (dragHandle > 0)
        {
            Cursor cur = null;
            if (dragHandle == 1)
                cur = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            else if (dragHandle == 2)
                cur = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            else if (dragHandle == 3)
                cur = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            else if (dragHandle == 4)
                cur = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            if (cur != null)
                setCursor(cur);
        }
        else
            super.mouseMoved(e);
    }
    
    protected void mousePressed(int x, int y, MouseEvent e)
    {
        dragHandle = hitHandle(e.getPoint());
        // A press on a band starts a margin drag and is kept from Widget's own handling.
        if (dragHandle == 0)
            super.mousePressed(x, y, e);
    }
    
    protected void mouseReleased(int x, int y, MouseEvent e)
    {
        if (dragHandle > 0)
        {
            dragHandle = 0;
            // The repaint removes the value label drawn during the drag.
            repaint();
        }
        else
            super.mouseReleased(x, y, e);
    }
    
    protected void mouseDragged(int x, int y, MouseEvent e)
    {
        if (dragHandle > 0)
        {
            dragPoint = e.getPoint();
            PageSize size = element.context.getLayout();
            // Each margin is the pointer's distance from its edge, less one pixel size to undo
            // paint's inset, converted by toUnits and clamped at 0, so dragging past the edge
            // gives 0.
            if (dragHandle == 1)
                size.top = Math.max(app.toUnits(dragPoint.y - app.getPixelSize()), 0);
            else if (dragHandle == 2)
                size.bottom = Math.max(app.toUnits(getHeight() - app.getPixelSize() - dragPoint.y), 0);
            else if (dragHandle == 3)
                size.left = Math.max(app.toUnits(dragPoint.x - app.getPixelSize()), 0);
            else if (dragHandle == 4)
                size.right = Math.max(app.toUnits(getWidth() - app.getPixelSize() - dragPoint.x), 0);
            // Settings go to the editor only while page width and height both exceed
            // XFont.defaultFontSize.
            if (size.getWidth() > XFont.defaultFontSize 
                    && size.getHeight() > XFont.defaultFontSize)
                app.getEditor().setPageSettings(size, false);
        }
        else
            super.mouseDragged(x, y, e);
    }
}
