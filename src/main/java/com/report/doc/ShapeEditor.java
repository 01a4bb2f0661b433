/*
 * Keeps a list of outlines, each a GeneralPath for one subpath, edits them by mouse gestures and
 * commands, and reads and writes them as one string through ShapeConverter. Mouse events pass
 * through toModel, which undoes the zoom and can snap to the grid, then reach pressed, dragged and
 * released, which select, move or create outlines by the current tool. Most edits first call
 * remember, which pushes the whole content string onto the undo stack and clears the redo stack.
 * Undo and redo trade whole content strings between the two stacks. paintComponent draws every
 * outline scaled by the zoom, with the selection in blue.
 */
package com.report.doc;

import com.hg.swing.Dialogs;
import com.hg.swing.TextArea;
import com.hg.util.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComponent;

/**
 * Draws and edits the outlines of a shape as SVG path data, one outline a subpath. Tools (the
 * numbers EditShapeDialog sends): 0 select and move, 1 line, 2 ellipse, 3 rectangle, 4 polygon,
 * 5 text, 6 path (a point a click, a double click ends), 7 image (traced into outlines).
 */
public class ShapeEditor extends JComponent {
	/**
	 * Grid step in model units: toModel snaps to it, paste offsets by it, and the grid is drawn
	 * every GRID * zoom pixels.
	 */
	private static final int GRID = 10;
	/**
	 * Static, so every editor in the same JVM shares it; it holds ShapeConverter text and is null
	 * until the first copy.
	 */
	private static String clipboard;

	/** Where the editor tells what the current tool does. */
	public TextArea statusArea;
	private final Application app;
	/**
	 * List order is drawing order; pressed tests from the end, so the topmost outline wins a hit.
	 */
	private final ArrayList shapes = new ArrayList();
	/**
	 * Whole content strings, newest first through addFirst and removeFirst.
	 */
	private final LinkedList undoSteps = new LinkedList(), redoSteps = new LinkedList();
	/**
	 * Index into shapes of the selected outline, or -1 when none is selected.
	 */
	private int selected = -1;
	/** Set when every outline is selected, by selectAll until the next click. */
	private boolean all;
	private int tool = 0;
	/**
	 * Screen pixels per model unit; each zoom step multiplies or divides it by 1.25.
	 */
	private double zoom = 1;
	private boolean snap;
	/**
	 * start is the point of the press and end the last point seen while dragging, both in model
	 * units; dragged moves by the difference from end, so each event adds only its own step.
	 */
	private Point2D start, end;
	/**
	 * Set between the first click and the double click of tool 6; the same object is also in
	 * shapes, so each added line shows at once.
	 */
	private GeneralPath drawing;

	/**
	 * One adapter serves as both mouse listener and motion listener.
	 */
	public ShapeEditor(Application app) {
		this.app = app;
		setOpaque(true);
		setBackground(Color.white);
		setPreferredSize(new Dimension(600, 400));
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pressed(toModel(e));
			}

			public void mouseDragged(MouseEvent e) {
				dragged(toModel(e));
			}

			public void mouseReleased(MouseEvent e) {
				released(toModel(e), e.getClickCount());
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void setContent(String content) {
		shapes.clear();
		// parse yields one shape; split breaks it at each moveTo, so each subpath becomes an
		// outline that can be selected on its own.
		shapes.addAll(split(ShapeConverter.parse(content)));
		selected = -1;
		// New content starts a fresh history, since old steps would bring back the previous
		// content.
		undoSteps.clear();
		redoSteps.clear();
		repaint();
	}

	public String getContent() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < shapes.size(); i++) {
			if (i > 0)
				sb.append(' ');
			// Outlines are joined by single spaces; restore parses this string again and splits it
			// into one outline a subpath.
			sb.append(ShapeConverter.format((Shape) shapes.get(i)));
		}
		return sb.toString();
	}

	public void setTool(int tool) {
		this.tool = tool;
		// Changing the tool ends a path under construction; the part already drawn stays in
		// shapes.
		drawing = null;
		status(Messages.get(tool == 6 ? "doc.ShapeToolPath" : tool == 0 ? "doc.ShapeToolSelect" : "doc.ShapeToolDraw"));
	}

	public void setSnapToGrid(boolean snap) {
		this.snap = snap;
		repaint();
	}

	public void zoomIn() {
		setZoom(zoom * 1.25);
	}

	public void zoomOut() {
		setZoom(zoom / 1.25);
	}

	private void setZoom(double zoom) {
		this.zoom = zoom;
		// The preferred size follows the zoom from a 600 by 400 base; two zoomIn calls give zoom
		// 1.5625 and a size of 937 by 625.
		setPreferredSize(new Dimension((int) (600 * zoom), (int) (400 * zoom)));
		revalidate();
		repaint();
	}

	public void undo() {
		if (!undoSteps.isEmpty()) {
			// The current state goes onto the redo stack before the older one is restored, so redo
			// can return to it.
			redoSteps.addFirst(getContent());
			restore((String) undoSteps.removeFirst());
		}
	}

	public void redo() {
		if (!redoSteps.isEmpty()) {
			undoSteps.addFirst(getContent());
			restore((String) redoSteps.removeFirst());
		}
	}

	public void selectAll() {
		// The all flag, not selected, marks a full selection, so copy, deleteSelected and dragging
		// act on every outline.
		all = true;
		selected = -1;
		repaint();
	}

	public void copy() {
		// With everything selected the whole content is copied; paste then adds it as a single
		// outline holding all the subpaths.
		if (all)
			clipboard = getContent();
		else if (selected >= 0)
			clipboard = ShapeConverter.format((Shape) shapes.get(selected));
	}

	/** Adds the copied outline, moved a grid step down and right. */
	public void paste() {
		if (clipboard == null)
			return;
		remember();
		// The clipboard is not changed, so repeated pastes of one copy land on the same spot.
		shapes.add(new GeneralPath(AffineTransform.getTranslateInstance(GRID, GRID).createTransformedShape(ShapeConverter.parse(clipboard))));
		selected = shapes.size() - 1;
		repaint();
	}

	public void deleteSelected() {
		if (selected < 0 && !all)
			return;
		remember();
		if (all)
			shapes.clear();
		else
			shapes.remove(selected);
		all = false;
		selected = -1;
		repaint();
	}

	/** Makes all outlines one. */
	public void mergeShapes() {
		if (shapes.size() < 2)
			return;
		remember();
		// With connect false each outline keeps its own moveTo, so the merged path holds all
		// subpaths; a later restore splits them again.
		GeneralPath all = new GeneralPath();
		for (int i = 0; i < shapes.size(); i++)
			all.append((Shape) shapes.get(i), false);
		shapes.clear();
		shapes.add(all);
		selected = 0;
		repaint();
	}

	/** Runs the selected outline the other way round. */
	public void reverseDirection() {
		if (selected < 0)
			return;
		remember();
		GeneralPath path = new GeneralPath();
		// Each subpath is reversed on its own and appended to one new path, keeping the order of
		// the subpaths.
		ArrayList parts = split((Shape) shapes.get(selected));
		for (int q = 0; q < parts.size(); q++) {
			ArrayList points = new ArrayList(), types = new ArrayList();
			boolean closed = false;
			double[] c = new double[6];
			// Collects each end and control point in order, with each segment's type and point
			// count: moveTo and lineTo add 1, quadTo 2, curveTo 3.
			for (PathIterator it = ((Shape) parts.get(q)).getPathIterator(null); !it.isDone(); it.next()) {
				int type = it.currentSegment(c);
				if (type == PathIterator.SEG_CLOSE) {
					closed = true;
					continue;
				}
				int n = type == PathIterator.SEG_CUBICTO ? 3 : type == PathIterator.SEG_QUADTO ? 2 : 1;
				for (int k = 0; k < n; k++)
					points.add(new Point2D.Double(c[k * 2], c[k * 2 + 1]));
				types.add(new int[] {type, n});
			}
			// p starts at the last point, and stepping back by each segment's count lands on that
			// segment's start point, which becomes its new end. With moveTo A, lineTo B, curveTo
			// C1 C2 D, the points are A B C1 C2 D: the path starts at D (p 4), the curve moves p
			// to 1 and runs through C2 and C1 to B, and the line moves p to 0 and ends at A. Entry
			// 0, the moveTo, is never drawn.
			int p = points.size() - 1;
			path.moveTo(x(points, p), y(points, p));
			for (int s = types.size() - 1; s > 0; s--) {
				int[] t = (int[]) types.get(s);
				p -= t[1];
				if (t[0] == PathIterator.SEG_CUBICTO)
					path.curveTo(x(points, p + 2), y(points, p + 2), x(points, p + 1), y(points, p + 1), x(points, p), y(points, p));
				else if (t[0] == PathIterator.SEG_QUADTO)
					path.quadTo(x(points, p + 1), y(points, p + 1), x(points, p), y(points, p));
				else
					path.lineTo(x(points, p), y(points, p));
			}
			// closePath now joins the old start, the new last point, back to the new first point.
			if (closed)
				path.closePath();
		}
		shapes.set(selected, path);
		repaint();
	}

	/** Makes the selected outline's straight edges bow out (curve) or its curves straight. */
	public void setPointType(boolean curve) {
		if (selected < 0)
			return;
		remember();
		GeneralPath path = new GeneralPath();
		double[] c = new double[6];
		// x and y hold the end of the previous segment. A lineTo from (0,0) to (8,0) becomes a
		// quadTo with control (4,-2).
		double x = 0, y = 0;
		for (PathIterator it = ((Shape) shapes.get(selected)).getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			// n is the index in c of the segment's end point: 4 for curveTo, 2 for quadTo, 0 for
			// moveTo and lineTo.
			int n = type == PathIterator.SEG_CUBICTO ? 4 : type == PathIterator.SEG_QUADTO ? 2 : 0;
			if (type == PathIterator.SEG_MOVETO) {
				path.moveTo(c[0], c[1]);
			} else if (type == PathIterator.SEG_CLOSE) {
				path.closePath();
			} else if (curve && type == PathIterator.SEG_LINETO) {
				// the control point stands off the middle of the edge by a quarter of its length
				path.quadTo((x + c[0]) / 2 + (c[1] - y) / 4, (y + c[1]) / 2 - (c[0] - x) / 4, c[0], c[1]);
			} else if (!curve) {
				// Straightening keeps only end points and drops the control points. When curve is
				// set, quads and cubics below are kept as they are.
				path.lineTo(c[n], c[n + 1]);
			} else if (type == PathIterator.SEG_QUADTO) {
				path.quadTo(c[0], c[1], c[2], c[3]);
			} else {
				path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
			}
			if (type != PathIterator.SEG_CLOSE) {
				// moveTo also sets x and y, since n is 0 for it, so the first edge of each subpath
				// bows from its start point.
				x = c[n];
				y = c[n + 1];
			}
		}
		shapes.set(selected, path);
		repaint();
	}

	private static double x(ArrayList points, int i) {
		return ((Point2D) points.get(i)).getX();
	}

	private static double y(ArrayList points, int i) {
		return ((Point2D) points.get(i)).getY();
	}

	/** The subpaths of a shape, each as an outline of its own. */
	private static ArrayList split(Shape shape) {
		ArrayList list = new ArrayList();
		GeneralPath current = null;
		double[] c = new double[6];
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				current = new GeneralPath();
				list.add(current);
				current.moveTo(c[0], c[1]);
			} else if (current == null) {
				continue;
			} else if (type == PathIterator.SEG_LINETO) {
				current.lineTo(c[0], c[1]);
			} else if (type == PathIterator.SEG_QUADTO) {
				current.quadTo(c[0], c[1], c[2], c[3]);
			} else if (type == PathIterator.SEG_CUBICTO) {
				current.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
			} else {
				// The only type left is SEG_CLOSE.
				current.closePath();
			}
		}
		return list;
	}

	private void remember() {
		// Call before changing shapes; redo steps are dropped because they no longer follow from
		// the new state.
		undoSteps.addFirst(getContent());
		redoSteps.clear();
	}

	private void restore(String content) {
		shapes.clear();
		shapes.addAll(split(ShapeConverter.parse(content)));
		selected = -1;
		repaint();
	}

	private void status(String text) {
		// statusArea is assigned from outside and may still be null.
		if (statusArea != null)
			statusArea.setText(text);
	}

	private Point2D toModel(MouseEvent e) {
		// At zoom 2 with snap on, a click at pixel (37, 14) gives (18.5, 7), which snaps to (20,
		// 10).
		double x = e.getX() / zoom, y = e.getY() / zoom;
		if (snap) {
			x = Math.round(x / GRID) * GRID;
			y = Math.round(y / GRID) * GRID;
		}
		return new Point2D.Double(x, y);
	}

	private void pressed(Point2D p) {
		start = p;
		end = p;
		if (tool == 0 && all) {
			// A press with everything selected starts a move of all outlines, so the state is
			// saved first.
			remember();
		} else if (tool == 0) {
			selected = -1;
			for (int i = shapes.size() - 1; i >= 0 && selected < 0; i--) {
				Shape s = (Shape) shapes.get(i);
				// Lines have no interior, so the 6-unit band around the stroke is what lets them
				// be hit.
				if (s.contains(p) || new BasicStroke(6).createStrokedShape(s).contains(p))
					selected = i;
			}
			// Only a hit saves an undo step, taken before a drag moves the outline.
			if (selected >= 0)
				remember();
			repaint();
		}
	}

	private void dragged(Point2D p) {
		// Moves by the step since the last event; for tools other than 0 the loop does nothing,
		// but end still follows the mouse.
		AffineTransform move = AffineTransform.getTranslateInstance(p.getX() - end.getX(), p.getY() - end.getY());
		for (int i = 0; tool == 0 && i < shapes.size(); i++)
			if (all || i == selected)
				shapes.set(i, new GeneralPath(move.createTransformedShape((Shape) shapes.get(i))));
		end = p;
		repaint();
	}

	private void released(Point2D p, int clicks) {
		end = p;
		// A drag with tool 0 keeps a full selection; a click without motion, or any other tool,
		// clears it.
		if (tool != 0 || start.equals(p))
			all = false;
		Shape made = null;
		// The drag rectangle with positive width and height, whichever way the mouse went.
		Rectangle2D box = new Rectangle2D.Double(Math.min(start.getX(), p.getX()), Math.min(start.getY(), p.getY()),
				Math.abs(p.getX() - start.getX()), Math.abs(p.getY() - start.getY()));
		// A plain click makes nothing with tools 1 to 4, but a purely horizontal drag counts and
		// gives a flat box.
		boolean sized = box.getWidth() > 0 || box.getHeight() > 0;
		if (tool == 1 && sized) {
			made = new Line2D.Double(start, p);
		} else if (tool == 2 && sized) {
			made = new Ellipse2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
		} else if (tool == 3 && sized) {
			made = box;
		} else if (tool == 4 && sized) {
			made = polygon(box, 5);
		} else if (tool == 5) {
			String text = Dialogs.prompt(this, Messages.get("swing.Text"), "");
			if (text != null && text.length() > 0) {
				FontRenderContext frc = new FontRenderContext(null, true, true);
				// A TextLayout outline starts at the baseline origin, so after the move the glyphs
				// stand on p and rise above it.
				Shape outline = new TextLayout(text, new Font("SansSerif", Font.PLAIN, 48), frc).getOutline(null);
				made = AffineTransform.getTranslateInstance(p.getX(), p.getY()).createTransformedShape(outline);
			}
		} else if (tool == 6) {
			// The first click adds the path and saves one undo step for all of it. Later single
			// clicks add lines. The first release of a double click has already added its point
			// when the second release ends the path.
			if (drawing == null) {
				drawing = new GeneralPath();
				drawing.moveTo(p.getX(), p.getY());
				remember();
				shapes.add(drawing);
			} else if (clicks > 1) {
				drawing = null;
			} else {
				drawing.lineTo(p.getX(), p.getY());
			}
		} else if (tool == 7) {
			String path = app.chooseImage();
			// Cancelling the choice or failing to load gives no shape; the traced outlines are
			// shifted so the image's origin sits at p.
			BufferedImage img = path == null ? null : GraphicsUtil.resolveImage(app.getDocument(), path);
			if (img != null)
				made = AffineTransform.getTranslateInstance(p.getX(), p.getY()).createTransformedShape(GraphicsUtil.traceShape(img, 128));
		}
		if (made != null) {
			remember();
			// Made shapes are stored as GeneralPath copies and selected; text or a traced image
			// stays one outline with many subpaths until a restore splits it.
			shapes.add(new GeneralPath(made));
			selected = shapes.size() - 1;
		}
		repaint();
	}

	/** A regular polygon of n corners in a box, the first corner at the top. */
	private static Shape polygon(Rectangle2D box, int n) {
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < n; i++) {
			// Angles start at -90 degrees, which is up since y grows downward, and step by 360/n
			// degrees. With n 5 and a 100 by 100 box at (0,0), the first corner is (50, 0).
			double a = -Math.PI / 2 + i * 2 * Math.PI / n;
			double x = box.getCenterX() + Math.cos(a) * box.getWidth() / 2, y = box.getCenterY() + Math.sin(a) * box.getHeight() / 2;
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		path.closePath();
		return path;
	}

	protected void paintComponent(Graphics g) {
		// Works on a copy of the Graphics, so the scale and strokes do not carry over to other
		// painting.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		if (snap) {
			g2.setColor(new Color(230, 230, 230));
			// Grid lines stay at least 2 pixels apart; at zoom 0.1 a GRID of 10 would give 1
			// pixel.
			double step = Math.max(2, GRID * zoom);
			for (double x = 0; x < getWidth(); x += step)
				g2.drawLine((int) Math.round(x), 0, (int) Math.round(x), getHeight());
			for (double y = 0; y < getHeight(); y += step)
				g2.drawLine(0, (int) Math.round(y), getWidth(), (int) Math.round(y));
		}
		g2.scale(zoom, zoom);
		// A width of 1/zoom in model units keeps outlines one pixel wide at any zoom.
		g2.setStroke(new BasicStroke((float) (1 / zoom)));
		for (int i = 0; i < shapes.size(); i++) {
			g2.setColor(all || i == selected ? Color.blue : Color.black);
			g2.draw((Shape) shapes.get(i));
		}
		if (selected >= 0) {
			// Dashed box around the selected outline's integer bounds.
			Rectangle r = ((Shape) shapes.get(selected)).getBounds();
			g2.setColor(Color.blue);
			g2.setStroke(new BasicStroke((float) (1 / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {3, 3}, 0));
			g2.draw(r);
		}
		g2.dispose();
	}
}
