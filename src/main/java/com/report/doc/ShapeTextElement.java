/*
 * Renders a single-character document block whose glyph is a vector path or an image, not a font
 * character. setShape and setBounds parse path text and an optional "x,y,w,h" box into shape and
 * bounds, and the image is resolved on first use and cached. computeBounds sizes the block from
 * the shape, else the image, else a square, and createGlyphShape and paintText place the glyph
 * against the baseline using the same order. Attributes round-trip through loadFrom and toMap, and
 * every copy is rebuilt from that map, which re-parses the path.
 */
package com.report.doc;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * XDoc Block implementation for a text represented by a Shape.
 * 
 */
public class ShapeTextElement extends Block {
	/**
	 * Raw path text as last given to setShape; it is what toMap writes back, while shape holds its
	 * parsed form.
	 */
	private String shapeData;
	/** Alternative: An image path for the image referenced */
	public String imagePath;

	/**
	 * Reference box of the path in its own units; when set it replaces the path's own bounds for
	 * scaling and placement. computeBounds can overwrite it from boundsProvider, which changes
	 * what createGlyphShape draws afterwards.
	 */
	private java.awt.geom.Rectangle2D bounds;
	/**
	 * Bounds text kept exactly as given, even when it failed to parse, so toMap writes back what
	 * was loaded.
	 */
	private String boundsData;

	/**
	 * Parsed form of shapeData, or null when shapeData is empty; a non-null value takes priority
	 * over the image everywhere.
	 */
	private java.awt.Shape shape;

	private BufferedImage bufferedImage;

	/**
	 * When non-null, computeBounds takes bounds from it on each call.
	 */
	private BoundsProvider boundsProvider;

	public ShapeTextElement(DocumentContext ds) {
		super(ds);
	}

	public ShapeTextElement(DocumentContext ds, HashMap attrs) {
		super(ds, attrs);
	}

	/**
	 * A blank text gives the block a character to hold even though the glyph comes from the shape
	 * or image.
	 */
	protected void setDefaults() {
		super.setDefaults();
		shapeData = "";
		type = "char";
		imagePath = "";
		boundsData = "";
		text = " ";
	}

	/**
	 * Always returns false
	 */
	public boolean canJoin(Block other) {
		return false;
	}

	protected Item copyFor(DocumentContext ds) {
		return new ShapeTextElement(ds, toMap());
	}

	/**
	 * Paints the shape or the image for the text.
	 */
	protected void paintText(java.awt.Graphics2D g, String str, final int px, int py, boolean always) {
		// The glyph's left edge sits half the spacing in from px, so the spacing is split on both
		// sides.
		int si = g.getFont().getSize();
		int sp = getSpacing(si) / 2; // horizontal offset of half the spacing

		if (shape != null) {
			java.awt.Shape rc = createGlyphShape(str, g.getFont(), px, py, always);
			g.fill(rc);
			// Bold is simulated by also stroking the filled outline with a width of a twentieth of
			// the font size, using integer division.
			if (g.getFont().isBold()) {
				g.setStroke(new java.awt.BasicStroke(g.getFont().getSize() / 20, java.awt.BasicStroke.CAP_ROUND,
						java.awt.BasicStroke.JOIN_ROUND));
				g.draw(rc);
			}
		}

		if (imagePath.length() > 0) {
			// Values starting with "<" or "{" are tried as inline markup first; if that parses, it
			// is scaled uniformly to height si and painted, and the early return skips the bitmap
			// path. If parsing gives null, the same value is tried as a bitmap.
			if (imagePath.startsWith("<") || imagePath.startsWith("{")) {
				DocElement parsedImg = ImageLoader.parseShapeText(context, imagePath);
				if (parsedImg != null) {
					Graphics2D g2 = (Graphics2D) g.create(px + sp, (int) (py - si*0.82), (int) (parsedImg.width*((double) si / parsedImg.height)), si);
					g2.scale((double) si / parsedImg.height, (double) si / parsedImg.height);
					parsedImg.paint(g2);
					g2.dispose();
					return;
				}
			}
			BufferedImage img = getCachedImage();
			if (img != null) {
				// The bitmap keeps its aspect ratio at height si; its top sits 0.82·si above the
				// baseline py, so about 0.18·si falls below it.
				g.drawImage(img, px + sp, (int) (py - si*0.82), (int) (img.getWidth()*((double) si / img.getHeight())), si, null);
			}
		}
	}

	/**
	 * Builds the glyph outline in page coordinates: shape first, else an image-sized rectangle,
	 * else an si-by-si square. With shape and no bounds, the path's own box is scaled and moved so
	 * its top is 0.82·si above py; with bounds, the bounds box is scaled and placed against the
	 * adjusted baseline instead.
	 */
	protected java.awt.Shape createGlyphShape(String str, java.awt.Font f, int px, int py, boolean always) {
		int si = f.getSize();
		int sp = getSpacing(f.getSize()) / 2; // horizontal offset of half the spacing
		java.awt.Shape rc = null;
		if (shape != null) {
			if (bounds == null) {
				java.awt.Shape ms = shape;
				java.awt.geom.Rectangle2D sb = ms.getBounds2D();

				java.awt.geom.AffineTransform trans = new java.awt.geom.AffineTransform();
				// Both factors come to 0.9·si/height, a uniform scale; a 50-unit-high path at si
				// 20 is scaled by 0.36 and becomes 18 units high.
				trans.scale(si / sb.getHeight() - 0.1 * si / sb.getHeight(), 0.9 * si / sb.getHeight());
				ms = trans.createTransformedShape(ms);
				sb = ms.getBounds2D();
				if (f.isItalic()) {
					// The path is first moved to the origin so the shear slants around its
					// top-left corner.
					java.awt.geom.AffineTransform trans0 = new java.awt.geom.AffineTransform();
					trans0.translate(-sb.getX(), -sb.getY());
					ms = trans0.createTransformedShape(ms);

					java.awt.geom.AffineTransform shear = new java.awt.geom.AffineTransform();
					shear.shear(-0.25, 0.0);
					// translate is applied before shear: x becomes x + size/4 − 0.25·y, so the top
					// keeps a quarter-size shift right and lower points lean left.
					shear.translate(f.getSize() / 4, 0.0);
					ms = shear.createTransformedShape(ms);

					java.awt.geom.AffineTransform trans2 = new java.awt.geom.AffineTransform();
					// The path was already moved to the origin, so only the page offset is added
					// here, with 0.1·si extra left inset for the slant.
					trans2.translate(px + 0.1*si + sp, py - 0.82*si);
					rc = trans2.createTransformedShape(ms);
				} else {
					java.awt.geom.AffineTransform trans2 = new java.awt.geom.AffineTransform();
					// Subtracting the scaled box origin pins the path's top-left corner at px +
					// 0.05·si + sp, 0.82·si above py.
					trans2.translate(-sb.getX() + px + 0.05*si + sp, -sb.getY() + py - 0.82*si);
					rc = trans2.createTransformedShape(ms);
				}
			} else {
				// Integer division; at si 20 the baseline moves down by 3, at si 5 or less it does
				// not move.
				py += (si - 5)/5; // fit to baseline
				
				java.awt.geom.AffineTransform trans = new java.awt.geom.AffineTransform();
				trans.translate(-bounds.getX(), -bounds.getY());
				java.awt.Shape ms = trans.createTransformedShape(shape);
				// apply font size
				double ft = si / (bounds.getHeight()*0.82);
				trans = new java.awt.geom.AffineTransform();
				trans.scale(ft, ft);
				ms = trans.createTransformedShape(ms);

				if (f.isItalic()) {
					java.awt.geom.AffineTransform shear = new java.awt.geom.AffineTransform();
					shear.shear(-0.25, 0.0);
					shear.translate(f.getSize() / 4, 0.0);
					ms = shear.createTransformedShape(ms);
				}

				trans = new java.awt.geom.AffineTransform();
				// The bounds' top-left corner is placed at px, si above the adjusted baseline.
				trans.translate(px, py - si);
				rc = trans.createTransformedShape(ms);
			}
		} else if (imagePath.length() > 0) {
			BufferedImage img = getCachedImage();
			if (img != null) {
				rc = new java.awt.Rectangle(px + sp, (int) (py - si*0.82), (int) (img.getWidth()*((double) si / img.getHeight())), si);
			}
		}
		if (rc == null)
			rc = new java.awt.Rectangle(px + sp, (int) (py - si*0.82), si, si);
		
		return rc;
	}

	private BufferedImage getCachedImage() {
		// Loaded once and cached. A null result is retried on the next call, and loadFrom clears
		// the cache when "img" is given.
		if (bufferedImage == null && imagePath.length() > 0) {
			bufferedImage = GraphicsUtil.resolveImage(context, imagePath);
		}
		return bufferedImage;
	}

	public Rectangle2D getBoundsRect() {
		return computeBounds(fontSize);
	}

	/**
	 * Returns a box at the origin whose width includes the full spacing; each branch mirrors a
	 * case of createGlyphShape.
	 */
	private Rectangle2D computeBounds(int si) {
		int sp = getSpacing(si);

		if (shape != null) {
			if (boundsProvider != null)
				this.bounds = boundsProvider.getBounds();
			
			if (bounds == null) {
				// no relative bounds: scale the shape's own bounds to the font size
				java.awt.geom.Rectangle2D bounds = shape.getBounds2D();
				// For a path 30 wide and 60 high at si 20 with spacing 4, the box is 14 by 20.
				return new java.awt.Rectangle(0, 0, (int) (si * bounds.getWidth() / bounds.getHeight() + sp), si);
			} else {
				// relative bounds given: scale them to the font size
				double ft = si / (bounds.getHeight()*0.8);
				// For bounds 50 by 100 at si 20, ft is 0.25, giving height 25 and width int(13.75
				// + sp); the extra 10% width leaves room for italic slant.
				return new java.awt.Rectangle(0, 0, (int) (bounds.getWidth() * ft*1.1 + sp),
						(int) (bounds.getHeight() * ft));
			}
		}
		
		if (imagePath.length() > 0) {
			BufferedImage img = getCachedImage();
			if (img != null) {
				// Same aspect-preserving width as the painted bitmap, plus spacing.
				return new java.awt.Rectangle(0, 0, (int) (img.getWidth()*((double) si / img.getHeight()) + sp), si);
			}
		}

		// Fallback when neither shape nor a loadable image exists: a square the size of the font
		// plus spacing.
		return new java.awt.Rectangle(0, 0, si + sp, si);
	}

	/**
	 * Returns the text, or a blank if the text is empty.
	 */
	public String getText() {
		return text.length() > 0 ? text : " ";
	}

	/**
	 * shapeData must not be null; an empty string clears the shape so rendering falls back to the
	 * image or the square.
	 */
	public void setShape(String shapeData) {
		this.shapeData = shapeData;
		if (shapeData.length() > 0) {
			this.shape = ShapeConverter.parse(this.shapeData);
		} else {
			this.shape = null;
		}
	}

	/**
	 * Expects four comma-separated numbers; too few parts or a non-number leaves bounds null
	 * rather than throwing, so e.g. "0,0,10" is accepted but ignored.
	 */
	public void setBounds(String boundsData) {
		// be sure that set of boundsData does not fail
		this.boundsData = boundsData;
		if (boundsData.length() > 0) {
			try {
				String[] ar = boundsData.split(",");
				this.bounds = new java.awt.geom.Rectangle2D.Double(
					Double.parseDouble(ar[0]),
					Double.parseDouble(ar[1]),
					Double.parseDouble(ar[2]),
					Double.parseDouble(ar[3])
				);
			} catch (Exception e) {
				bounds = null;
			}
		} else {
			bounds = null;
		}
	}

	/**
	 * Reads the shape, the bounds and the image path from the attributes.
	 */
	public void loadFrom(HashMap attrs) {
		// shape and bounds are only reset when their key is present, so a partial map keeps the
		// current path and box; the image path keeps its current value as default.
		super.loadFrom(attrs);

		if (attrs.containsKey("shape"))
			setShape(MapUtil.getString(attrs, "shape", shapeData));
		
		if (attrs.containsKey("bounds"))
			setBounds(MapUtil.getString(attrs, "bounds", boundsData));

		imagePath = MapUtil.getString(attrs, "img", imagePath);
		if (attrs.containsKey("img"))
			bufferedImage = null; // reload the image on next use
	}

	/**
	 * Writes the raw texts, not the parsed forms, so copies re-parse them.
	 */
	public HashMap toMap() {
		HashMap attrs = super.toMap();
		attrs.put("shape", shapeData);
		attrs.put("bounds", boundsData);
		attrs.put("img", imagePath);

		return attrs;
	}

	/**
	 * The font and string arguments only supply the size; the text itself plays no part.
	 */
	public Rectangle2D getTextBounds(java.awt.Font f, String s, boolean leftFD) {
		// computeBounds returns a new rectangle each time, so changing its frame here does not
		// touch shared state; at height 20 the top becomes −16.
		Rectangle2D box = computeBounds(f.getSize());
		// move to baseline referenced coordinates assuming 0.8 top / 0.2 descent
		box.setFrame(box.getX(), -box.getHeight()*0.8, box.getWidth(), box.getHeight());
		return box;
	}

	public Object clone() {
		return new ShapeTextElement(context, toMap());
	}

	public String toString() {
		return getText();
	}

}
