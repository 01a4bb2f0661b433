package com.report.doc;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Wraps another Shape and adds a Color to it: each geometry, hit-test and path method returns the
 * wrapped shape's answer unchanged, and the colour is extra data for code that draws the shape,
 * read and written through getColor and setColor.
 */
public class ColoredShape implements Shape
{

    /**
     * Every Shape method below forwards to this object, so it must be non-null before any of them
     * is called.
     */
    private Shape shape;
    private Color color;

    /**
     * Leaves the colour null, so a caller drawing the shape has to handle a missing colour.
     */
    public ColoredShape(Shape shape)
    {
        this(shape, null);
    }

    public ColoredShape(Shape shape, Color color)
    {
        super();
        this.shape = shape;
        // Goes through setColor so that any change to how a colour is stored applies to
        // construction as well.
        this.setColor(color);
    }

    @Override
    public Rectangle getBounds()
    {
        return shape.getBounds();
    }

    @Override
    public Rectangle2D getBounds2D()
    {
        return shape.getBounds2D();
    }

    @Override
    public boolean contains(double x, double y)
    {
        return shape.contains(x, y);
    }

    @Override
    public boolean contains(Point2D p)
    {
        return shape.contains(p);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h)
    {
        return shape.intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r)
    {
        return shape.intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h)
    {
        return shape.contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r)
    {
        return shape.contains(r);
    }

    /**
     * The path is the wrapped shape's, so drawing this object gives the same outline as drawing
     * the original.
     */
    @Override
    public PathIterator getPathIterator(AffineTransform at)
    {
        return shape.getPathIterator(at);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness)
    {
        return shape.getPathIterator(at, flatness);
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

}
