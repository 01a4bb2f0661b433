/*
 * Lays out the children of one fixed container in a row or column, like a box layout.
 * ensureRequirements reads each child's minimum, preferred and maximum sizes into cached
 * SizeRequirements. It sums them along the tiled axis and aligns them across the other. The size,
 * alignment and layout calls all read that cache, and the add, remove and invalidate calls clear
 * it so the next query rebuilds it. Every container passed in, or a component's parent, is first
 * checked against the container given at construction.
 */
package com.report.doc;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.PrintStream;
import java.io.Serializable;

import javax.swing.SizeRequirements;

/** Box-style layout that tiles its components along one axis. */
class AxisLayout implements LayoutManager2, Serializable {
  /**
   * X_AXIS and Y_AXIS are absolute; LINE_AXIS and PAGE_AXIS are turned into one of them by
   * resolveAxis using the container's component orientation at the time of each call.
   */
  public static final int X_AXIS = 0;
  public static final int Y_AXIS = 1;
  public static final int LINE_AXIS = 2;
  public static final int PAGE_AXIS = 3;
  private int axis;
  private Container container;
  /**
   * Per-child requests and their totals are a lazy cache: null means stale, ensureRequirements
   * fills them and invalidateLayout clears them; being transient, they are simply rebuilt after
   * deserialization.
   */
  private transient SizeRequirements[] xRequests;
  private transient SizeRequirements[] yRequests;
  private transient SizeRequirements xTotal;
  private transient SizeRequirements yTotal;
  private transient PrintStream debugStream;

  public AxisLayout(Container target, int axis) {
    // Any axis value other than the four constants is rejected here, so resolveAxis and the layout
    // code only ever see these four.
    if (axis != X_AXIS && axis != Y_AXIS && axis != LINE_AXIS && axis != PAGE_AXIS) {
      throw new AWTError("Invalid axis");
    }
    this.axis = axis;
    container = target;
  }

  AxisLayout(Container target, int axis, PrintStream p) {
    this(target, axis);
    debugStream = p;
  }

  // --- LayoutManager -----------------------------------------

  public final Container getContainer() {
    return this.container;
  }

  public final int getAxis() {
    return this.axis;
  }

  public synchronized void invalidateLayout(Container target) {
    checkContainer(target);
    xRequests = null;
    yRequests = null;
    xTotal = null;
    yTotal = null;
  }

  /**
   * The component's parent is used for the container check, so a component whose parent is not
   * this layout's container makes the call throw AWTError.
   */
  public void addLayoutComponent(String name, Component comp) {
    invalidateLayout(comp.getParent());
  }

  public void removeLayoutComponent(Component comp) {
    invalidateLayout(comp.getParent());
  }

  // --- LayoutManager2 ----------------------------------------

  public void addLayoutComponent(Component comp, Object constraints) {
    invalidateLayout(comp.getParent());
  }

  public Dimension preferredLayoutSize(Container target) {
    Dimension size;
    synchronized (this) {
      checkContainer(target);
      ensureRequirements();
      size = new Dimension(xTotal.preferred, yTotal.preferred);
    }
    Insets insets = target.getInsets();
    // Insets are added in long arithmetic and clamped, so a child asking for Integer.MAX_VALUE
    // plus insets of 5 yields Integer.MAX_VALUE instead of wrapping to a negative size.
    size.width = (int)Math.min((long)size.width + (long)insets.left + insets.right, Integer.MAX_VALUE);
    size.height = (int)Math.min((long)size.height + (long)insets.top + insets.bottom, Integer.MAX_VALUE);
    return size;
  }

  public Dimension minimumLayoutSize(Container target) {
    Dimension size;
    synchronized (this) {
      checkContainer(target);
      ensureRequirements();
      size = new Dimension(xTotal.minimum, yTotal.minimum);
    }
    Insets insets = target.getInsets();
    size.width = (int)Math.min((long)size.width + (long)insets.left + insets.right, Integer.MAX_VALUE);
    size.height = (int)Math.min((long)size.height + (long)insets.top + insets.bottom, Integer.MAX_VALUE);
    return size;
  }

  public Dimension maximumLayoutSize(Container target) {
    Dimension size;
    synchronized (this) {
      checkContainer(target);
      ensureRequirements();
      size = new Dimension(xTotal.maximum, yTotal.maximum);
    }
    Insets insets = target.getInsets();
    size.width = (int)Math.min((long)size.width + (long)insets.left + insets.right, Integer.MAX_VALUE);
    size.height = (int)Math.min((long)size.height + (long)insets.top + insets.bottom, Integer.MAX_VALUE);
    return size;
  }

  public synchronized float getLayoutAlignmentX(Container target) {
    checkContainer(target);
    ensureRequirements();
    return xTotal.alignment;
  }

  public synchronized float getLayoutAlignmentY(Container target) {
    checkContainer(target);
    ensureRequirements();
    return yTotal.alignment;
  }

  // --- other Methods ----------------------------------------
  public void layoutContainer(Container target) {
    // Works on fresh per-call arrays, and only the cached requirements are read under the lock;
    // the child bounds are set after it is released.
    checkContainer(target);
    int nChildren = target.getComponentCount();
    int[] xOffsets = new int[nChildren];
    int[] xSpans = new int[nChildren];
    int[] yOffsets = new int[nChildren];
    int[] ySpans = new int[nChildren];
    Dimension alloc = target.getSize();
    Insets in = target.getInsets();
    // The space handed to the children is the container size minus its insets; the insets are
    // added back to each offset below.
    alloc.width -= in.left + in.right;
    alloc.height -= in.top + in.bottom;

    ComponentOrientation o = target.getComponentOrientation();
    int resolvedAxis = resolveAxis(axis, o);
    // For absolute axes resolvedAxis equals axis, so placement is always left to right; for
    // LINE_AXIS or PAGE_AXIS the orientation decides. Example: LINE_AXIS on a horizontal
    // right-to-left container resolves to X_AXIS with ltr false, so tiling starts at the right
    // edge.
    boolean ltr = ((resolvedAxis == axis) ? true : o.isLeftToRight());

    synchronized (this) {
      ensureRequirements();
      // Children are tiled one after another along the resolved axis and each is aligned by its
      // own alignment across the other axis.
      if (resolvedAxis == X_AXIS) {
        SizeRequirements.calculateTiledPositions(alloc.width, xTotal, xRequests, xOffsets, xSpans, ltr);
        SizeRequirements.calculateAlignedPositions(alloc.height, yTotal, yRequests, yOffsets, ySpans);
      } else {
        SizeRequirements.calculateAlignedPositions(alloc.width, xTotal, xRequests, xOffsets, xSpans, ltr);
        SizeRequirements.calculateTiledPositions(alloc.height, yTotal, yRequests, yOffsets, ySpans);
      }
    }

    for (int i = 0; i < nChildren; i++) {
      Component c = target.getComponent(i);
      // Offsets are relative to the inset area, so the left and top insets are added back, clamped
      // against int overflow.
      c.setBounds((int)Math.min((long)in.left + (long)xOffsets[i], Integer.MAX_VALUE),
              (int)Math.min((long)in.top + (long)yOffsets[i],
              Integer.MAX_VALUE),
              xSpans[i], ySpans[i]);
    }

    // With a debug stream set, each child is printed with its cached requests after layout.
    if (debugStream != null) {
      for (int i = 0; i < nChildren; i++) {
        Component child = target.getComponent(i);
        debugStream.println(child.toString());
        debugStream.println("X: " + xRequests[i]);
        debugStream.println("Y: " + yRequests[i]);
      }
    }
  }

  // --- local utilities ----------------------------------------------------
  void checkContainer(Container target) {
    // Identity check: one instance serves exactly one container.
    if (this.container != target) {
      throw new AWTError("BoxLayout can't be shared");
    }
  }

  void ensureRequirements() {
    // A non-null cache is reused as is, so any change in the children's sizes shows only after
    // invalidateLayout.
    if (xRequests != null && yRequests != null) {
      return;
    }
    int nChildren = container.getComponentCount();
    xRequests = new SizeRequirements[nChildren];
    yRequests = new SizeRequirements[nChildren];

    for (int i = 0; i < nChildren; i++) {
      Component c = container.getComponent(i);
      // Hidden children request zero size but keep their alignment, so they take no space yet
      // still keep their slot, and the arrays stay indexed like the container's components.
      if (!c.isVisible()) {
        xRequests[i] = new SizeRequirements(0, 0, 0, c.getAlignmentX());
        yRequests[i] = new SizeRequirements(0, 0, 0, c.getAlignmentY());
      } else {
        Dimension min = c.getMinimumSize();
        Dimension pref = c.getPreferredSize();
        Dimension max = c.getMaximumSize();
        xRequests[i] = new SizeRequirements(min.width, pref.width, max.width,
                c.getAlignmentX());
        yRequests[i] = new SizeRequirements(min.height, pref.height, max.height,
                c.getAlignmentY());
      }
    }

    // Totals follow the same axis choice as layoutContainer: the tiled total sums the requests
    // along the axis, and the aligned total fits them across it.
    if (resolveAxis(axis, container.getComponentOrientation()) == X_AXIS) {
      xTotal = SizeRequirements.getTiledSizeRequirements(xRequests);
      yTotal = SizeRequirements.getAlignedSizeRequirements(yRequests);
    } else {
      xTotal = SizeRequirements.getAlignedSizeRequirements(xRequests);
      yTotal = SizeRequirements.getTiledSizeRequirements(yRequests);
    }
  }

  /**
   * LINE_AXIS runs along text lines and PAGE_AXIS across them. Example: horizontal orientation
   * gives LINE_AXIS as X_AXIS and PAGE_AXIS as Y_AXIS, and a vertical one swaps them.
   */
  private int resolveAxis(int axis, ComponentOrientation o) {
    int absoluteAxis;
    if (axis == LINE_AXIS) {
      absoluteAxis = (o.isHorizontal()) ? X_AXIS : Y_AXIS;
    } else if (axis == PAGE_AXIS) {
      absoluteAxis = (o.isHorizontal()) ? Y_AXIS : X_AXIS;
    } else {
      absoluteAxis = axis;
    }
    return absoluteAxis;
  }
}
