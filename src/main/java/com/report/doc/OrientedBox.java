package com.report.doc;

import java.awt.Graphics2D;

/**
 * A HorizontalRule wrapper that keeps track of the direction
 * in which the shape runs from its start point to its end point.
 */
public class OrientedBox extends WrapperNode {

    private static final int ORIENT_0 = 0;
    private static final int ORIENT_1 = 1;
    private static final int ORIENT_2 = 2;
    private static final int ORIENT_3 = 3;

    /**
     * The current orientation of the box.
     */
    public int orientation = ORIENT_0;

    /**
     * Creates a OrientedBox instance
     * based on a new HorizontalRule.
     * @param app the designer
     * @param model the document model in which the shape will operate
     */
    public OrientedBox(Application app, DocumentContext model) {
        this(app, new HorizontalRule(model));
    }

    /**
     * Creates a copy of this OrientedBox.
     * @return a copy of this OrientedBox
     */
    protected WrapperNode createCopy() {
        return new OrientedBox(app, (HorizontalRule)element.clone());
    }

    /**
     * Creates a OrientedBox instance and derives its orientation
     * from the start and end points of the shape.
     * @param app the designer
     * @param shape the HorizontalRule to be wrapped
     */
    public OrientedBox(Application app, HorizontalRule shape) {
        super(app, shape);
        // The checks run in this order, so ties go to the earlier branch: a shape whose start
        // equals its end, or with a zero width or height, takes ORIENT_0. Together the four
        // conditions cover every case, so one of them always matches.
        if(shape.startX <= shape.endX && shape.startY <= shape.endY) {
            orientation = ORIENT_0;
        }
        else if(shape.startX >= shape.endX && shape.startY >= shape.endY) {
            orientation = ORIENT_1;
        }
        else if(shape.startX <= shape.endX && shape.startY >= shape.endY) {
            orientation = ORIENT_2;
        }
        else if(shape.startX >= shape.endX && shape.startY <= shape.endY) {
            orientation = ORIENT_3;
        }
    }

    /**
     * Apply the current orientation to this box.
     * For every possible orientation,
     * the start and end coordinates of the shape are set from the element's size.
     */
    protected void applyOrientation() {
        // Rebuilds the start and end points, relative to the box as the line element keeps them,
        // so that they keep the direction recorded in orientation. For example, with ORIENT_2 and
        // a box 30 wide and 40 high, start becomes (0,40) and end becomes (30,0).
        HorizontalRule shape = (HorizontalRule)element;
        if(orientation == ORIENT_0) {
            shape.startX = 0;
            shape.startY = 0;
            shape.endX = element.width;
            shape.endY = element.height;
        }
        else if(orientation == ORIENT_1) {
            shape.startX = element.width;
            shape.startY = element.height;
            shape.endX = 0;
            shape.endY = 0;
        }
        else if(orientation == ORIENT_2) {
            shape.startX = 0;
            shape.startY = element.height;
            shape.endX = element.width;
            shape.endY = 0;
        }
        else {
            shape.startX = element.width;
            shape.startY = 0;
            shape.endX = 0;
            shape.endY = element.height;
        }
    }

    /**
     * Sets the bounds of the box,
     * then applies the current orientation to it unless the widget is being laid out.
     * @param x the new left border
     * @param y the new top border
     * @param width the new width
     * @param height the new height
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // While the widget is laid out, only the bounds change and the start and end points keep their
        // current values.
        if(!layingOut) {
            applyOrientation();
        }
    }

    /**
     * Flips the orientation of the box based on the signs of dx and dy.
     * <ul>
     * <li>dx negative and dy negative:
     * <ul><li>ORIENT_0 now ORIENT_1</li><li>ORIENT_1 now ORIENT_0</li></ul>
     * </li><li>dx negative only:
     * <ul><li>ORIENT_0 now ORIENT_3</li><li>ORIENT_1 now ORIENT_2</li><li>ORIENT_2 now ORIENT_1</li><li>ORIENT_3 now ORIENT_0</li></ul>
     * </li><li>dy negative only:
     * <ul><li>ORIENT_0 now ORIENT_2</li><li>ORIENT_1 now ORIENT_3</li><li>ORIENT_2 now ORIENT_0</li><li>ORIENT_3 now ORIENT_1</li></ul>
     * </li>
     * </ul>
     * @param dx the horizontal value whose sign is checked
     * @param dy the vertical value whose sign is checked
     */
    public void flipOrientation(int dx, int dy) {

        // A dx or dy of zero counts as not negative. When neither is negative, the orientation
        // stays unchanged.
        if(dx < 0 && dy < 0) {
            if(orientation == ORIENT_0) {
                orientation = ORIENT_1;
            }
            else if(orientation == ORIENT_1) {
                orientation = ORIENT_0;
            }
        }
        else if(dx < 0) {
            if(orientation == ORIENT_0) {
                orientation = ORIENT_3;
            }
            else if(orientation == ORIENT_1) {
                orientation = ORIENT_2;
            }
            else if(orientation == ORIENT_2) {
                orientation = ORIENT_1;
            }
            else {
                orientation = ORIENT_0;
            }
        }
        else if(dy < 0) {
            if(orientation == ORIENT_0) {
                orientation = ORIENT_2;
            }
            else if(orientation == ORIENT_1) {
                orientation = ORIENT_3;
            }
            else if(orientation == ORIENT_2) {
                orientation = ORIENT_0;
            }
            else {
                orientation = ORIENT_1;
            }
        }

    }

    /**
     * Sizes the box at the current zoom, refreshes the parent sheet host if needed
     * and repaints the parent.
     */
    public void refresh() {
        super.refresh();

        // The host is refreshed only when it is a SheetHost and needsRefresh() reports it. A
        // repaint happens for any non-null parent.
        if(getParent() instanceof SheetHost && needsRefresh()) {
            ((SheetHost)getParent()).refresh();
        }

        if(getParent() != null) {
            getParent().repaint();
        }
    }

    /**
     * If the shape is visible,
     * paints it through the superclass.
     * @param g the Graphics2D object to paint with
     */
    protected void paintShape(Graphics2D g) {
        // A shape whose element is not visible is not painted at all.
        if(element.visible) {
            super.paintShape(g);
        }
    }

}
