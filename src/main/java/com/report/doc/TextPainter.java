/*
 * Static helpers that paint text, text outlines, shape fills and line strokes onto a Graphics2D.
 * drawTextWithSpacing either calls drawString or fills an outline from getOutline, depending on
 * spacing, the flags below, the font's file path and whether the canvas is a PdfGraphics2D.
 * getOutline uses TextLayout on OpenJDK runtimes and glyph vectors elsewhere. It spreads
 * characters apart for positive spacing and squeezes the whole outline for negative spacing.
 * fillShape chooses between tiling a parsed shape, an image texture, a colour blend, a hatch
 * pattern and a flat colour; texture paints pass through ensureMinSize.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.util.ClsUtil;
import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class TextPainter
{
    /**
     * Set in the static block from java.runtime.name, and selects the TextLayout branches of
     * getOutline.
     */
    public static boolean isOpenJdk = false;
	/**
	 * When true, drawTextWithSpacing always fills outlines instead of calling drawString; it is
	 * switched on for OpenJDK.
	 */
	public static boolean forceLayout = false;
    /**
     * Only consulted for PDF canvases: when true, plain non-bold text there goes through
     * drawString.
     */
    public static boolean plainDrawing = true;
	
	public static boolean legacyMode = false;
	/** Set while sheet cells are painted for their dimensions only. */
	public static boolean plain = false;
	/** Turns LCD subpixel text off in GraphicsUtil's rendering hints. */
	public static boolean disableLcdText = false;
	
	static
	{
	    // Reading the property can throw a SecurityException; any failure leaves both flags false.
	    try
	    {
	    	isOpenJdk = System.getProperty("java.runtime.name", "").startsWith("OpenJDK");
	    	if(isOpenJdk)
	    	{
	    		forceLayout = true;
	    	}
	    }
	    catch(Throwable ignore){}
	}
	
	public static void drawText(Graphics2D canvas, String text, int x, int y)
	{
		drawTextWithSpacing(canvas, text, x, y, 0);
	}
	
	public static void drawTextWithSpacing(Graphics2D canvas, String text, int x, int y, int spacing)
	{
		// Outlines are filled whenever spacing is nonzero, layout is forced, or XFont finds no
		// file for the font.
		if(spacing != 0 || forceLayout || XFont.getFontFilePath(canvas.getFont()) == null)
		{
			fillSpacedText(canvas, text, x, y, spacing);
		}
		else
		{
            //PdfGraphics2D only draws plain, non-bold text directly
            if(isPdfGraphics(canvas)) 
            {
                if(TextPainter.plainDrawing && !canvas.getFont().isBold())
                {
                    canvas.drawString(text, x, y);
                }                      
                else
                {
                    fillSpacedText(canvas, text, x, y, 0);
                }
            }
            else
            {
                canvas.drawString(text, x, y);
            }
		}
	}
	
	public static boolean isPdfGraphics(Graphics2D canvas)
	{
		// Matching by class name means this check needs no reference to the PDF library's class.
		return canvas.getClass().getName().equals("com.lowagie.text.pdf.PdfGraphics2D");
	}
	
	public static void fillText(Graphics2D canvas, String text, int x, int y)
	{
		fillSpacedText(canvas, text, x, y, 0);
	}

	
	private static void fillSpacedText(Graphics2D canvas, String text, int x, int y, int spacing)
	{
        Shape outline = TextPainter.getOutline(text, canvas.getFont(), x, y, spacing); 
        canvas.fill(outline);
	}

	public static Shape getOutline(String text, Font font)
	{
		return getOutline(text, font, 0, 0, 0);
	}
	
	public static Shape getOutline(String text, Font font, int x, int y)
	{
		return getOutline(text, font, x, y, 0);
	}
	
	public static Shape getOutline(String text, Font font, int x, int y, int spacing)
	{
		if(spacing > 0)
	    {
			if(TextPainter.isOpenJdk)
			{
				int len = text.length();
				GeneralPath shape = new GeneralPath();
				AffineTransform aft = new AffineTransform();
				// The first character starts half a spacing to the right, and each next one moves
				// by the spacing plus the ink width of the previous character. With x 10, spacing
				// 4 and a first glyph 8 wide, glyphs start at 12 and 24.
				aft.translate(x + spacing / 2, y);
				for(int t = 0; t < len; t++)
				{
					Shape layout = new TextLayout(text.substring(t, t + 1), font, TextMetrics.FRC).getOutline(aft);
					shape.append(layout, false);
					aft.translate(spacing + layout.getBounds2D().getWidth(), 0);
				}
		        return shape;
			}
			else
			{
				GlyphVector glyphs = font.createGlyphVector(TextMetrics.FRC, text);
				int len = glyphs.getNumGlyphs();
				GeneralPath shape = new GeneralPath();
				for(int t = 0; t < len; t++)
				{
					// Glyph t keeps its natural position and is shifted by t*spacing + spacing/2.
					// With spacing 4, glyphs 0, 1 and 2 move right by 2, 6 and 10.
					Shape layout = glyphs.getGlyphOutline(t, x + (t * spacing) + (spacing / 2), y);
					shape.append(layout, false);
				}
		        return shape;
			}
	    }
		
		Shape outline = null;
		
		if(TextPainter.isOpenJdk)
		{
			// TextLayout rejects an empty string, so empty text gets an empty path.
			if(text.length() == 0)
			{
				outline = new GeneralPath();
			}
			else if(x == 0 && y == 0)
			{
				// A null transform leaves the outline untranslated.
				outline = new TextLayout(text, font, TextMetrics.FRC).getOutline(null);
			}
			else
			{
				AffineTransform aft = new AffineTransform();
				aft.translate(x, y);
				outline = new TextLayout(text, font, TextMetrics.FRC).getOutline(aft);
			}
		}
		else
		{
			outline = font.createGlyphVector(TextMetrics.FRC, text).getOutline(x, y);
		}

        //negative spacing: compress horizontally while keeping the left edge in place
        if(spacing < 0)
        {
            Rectangle2D bounds = outline.getBounds2D();
            // c is the width ratio after spacing is removed from each character. With width 100, 5
            // characters, spacing -2 and left edge 10: c = 0.9 and adjust = 10 - 9 = 1, so the
            // scaled left edge lands back on 10. A ratio of c <= 0 gives an empty outline.
            double c = (bounds.getWidth() + text.length() * spacing) / bounds.getWidth();
            if(c > 0)
            {
                double adjust = bounds.getX() - bounds.getX() * c;
                AffineTransform aft = new AffineTransform();
                aft.scale(c, 1);
                Shape shape = aft.createTransformedShape(outline);
                if(adjust != 0)
                {
                    AffineTransform adj = new AffineTransform();
                    adj.translate(adjust, 0);
                    outline = adj.createTransformedShape(shape); 
                }
                else
                {
                    outline = shape;
                }
            }
            else
            {
                outline = new GeneralPath();
            }
        }
        return outline;
	}
	
	/**
	 * Draws a paragraph's label (a list number or bullet) at the left of the line box r, on the
	 * line's baseline; a null font is the document's default font at its scale.
	 */
	public static void draw(Graphics2D g, DocumentContext ctx, Rectangle r, Font font, String label)
	{
		if(label == null || label.length() == 0)
		{
			return;
		}
		if(font == null)
		{
			// With no font given, the default font is scaled by the document scale.
			Font f = ImageLoader.createDefaultFont();
			font = f.deriveFont(f.getSize2D() * (float)ctx.scale);
		}
		// A copy is drawn on so that the font change does not carry over to the caller's graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setFont(font);
		java.awt.font.LineMetrics lm = font.getLineMetrics(label, TextMetrics.FRC);
		// The baseline sits one descent above the bottom of r.
		drawText(g2, label, r.x, r.y + r.height - (int)lm.getDescent());
		g2.dispose();
	}

	/**
	 * Fills r with the hatch pattern of the given kind and direction, as a colour swatch.
	 */
	public static void paintCell(Graphics2D g, int shapeIndex, int rotation, Rectangle r, Color color, Color altColor)
	{
		fillPattern(g, shapeIndex, rotation, r, color, altColor);
	}

	public static void drawError(Graphics2D g, Throwable e)
	{
	    // drawMessage sets the default font and writes the message on the first line; the
	    // exception's class name goes on a second line at twice the font size plus 2.
	    TextPainter.drawMessage(g, "" + e.getMessage());
	    g.setColor(Color.RED);
        TextPainter.drawOutlinedText(g, e.getClass().getName(), 2, g.getFont().getSize() * 2 + 2, Color.WHITE);
	}
	
	public static void drawMessage(Graphics2D g, String text)
	{
		g.setFont(ImageLoader.createDefaultFont());
	    g.setColor(Color.RED);
	    drawOutlinedText(g, text, 2, g.getFont().getSize() + 2, Color.WHITE);
	}
	
	public static void drawOutlined(Graphics2D canvas, String text, int x, int y)
	{
		drawOutlinedText(canvas, text, x, y, null);
	}
	
    public static void drawOutlinedText(Graphics2D canvas, String text, int x, int y, int charSpacing)
    {
        drawOutlinedText(canvas, text, x, y, null, charSpacing);
    }
    
	public static void drawOutlinedText(Graphics2D canvas, String text, int x, int y, Color outlineColor)
    {
 	   drawOutlinedText(canvas, text, x, y, outlineColor, 0);
    }
	
    public static void drawOutlinedText(Graphics2D canvas, String text, int x, int y, Color outlineColor, int charSpacing)
    {  
        Color oldColor = canvas.getColor(); 
        Font font = canvas.getFont();
            
        // The outline colour defaults to the contrast of the current colour. The stroke is a
        // quarter of the font size with round caps and joins, and is drawn first so the text
        // filled afterwards in the original colour sits on top. The stroke is then reset to a
        // default BasicStroke rather than the previous one.
        canvas.setColor(outlineColor != null ? outlineColor : ColorUtil.contrastOf(oldColor));
        canvas.setStroke(new BasicStroke(font.getSize2D() / 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        canvas.draw(TextPainter.getOutline(text, font, x, y, charSpacing));
        canvas.setStroke(new BasicStroke());

        canvas.setColor(oldColor);
        TextPainter.drawTextWithSpacing(canvas, text, x, y, charSpacing);
    }
    
    public static void drawHighlight(Graphics2D canvas, GeneralPath highlight)
    {
        // An 8-pixel contrast-coloured stroke is drawn under the fill as a halo; stroke and colour
        // are restored before the shape is filled in the original colour.
        Stroke oldStroke = canvas.getStroke();
        Color oldColor = canvas.getColor();
        canvas.setColor(ColorUtil.contrastOf(oldColor));
        canvas.setStroke(new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        canvas.draw(highlight);
        canvas.setStroke(oldStroke);
        canvas.setColor(oldColor);
        
        canvas.fill(highlight);
    }
    
    public static void applyImagePaint(Graphics2D canvas, DocumentContext document, Color paint, String backImageStrName)
    {
        // A tinted image texture takes precedence over the plain colour. If both are null, the
        // paint is left unchanged.
        BufferedImage backImage = GraphicsUtil.resolveTintedImage(document, backImageStrName, paint, Color.WHITE);
        if(backImage != null)
        {
            TexturePaint tp = new TexturePaint(backImage, new Rectangle(0, 0, backImage.getWidth(), backImage.getHeight()));
            canvas.setPaint(TextPainter.ensureMinSize(canvas, tp));
        } 
        else if(paint != null)
        {
            canvas.setPaint(paint);
        }       	
    }
    
    public static void fillShape(Graphics2D canvas, DocumentContext document, Shape shape, Color color, String image)
    {
        fillShape(canvas, document, shape, color, image, "", null);
    }
    
    public static void fillShape(Graphics2D canvas, DocumentContext document, Shape shape, Color color, String image, String picture, Color altColor)
    {
        // Image text starting with "<" or "[" is parsed as a shape and tiled, except on canvases
        // whose simple class name starts with Sun or GCodeGraphics, which take the image branch.
        if((image.startsWith("<") || image.startsWith("[")) && !ClsUtil.getSimpleName(canvas).startsWith("Sun") && !ClsUtil.getSimpleName(canvas).startsWith("GCodeGraphics")) //graphic
        {
            DocElement obj = ImageLoader.parseShapeText(document, image);
            if(obj != null)
            {
                Rectangle bound = shape.getBounds();
                Graphics g = canvas.create(bound.x, bound.y, bound.width, bound.height);
                AffineTransform aft = new AffineTransform();
                aft.translate(-bound.x, -bound.y);
                // g's origin is at the corner of the bounds, so the clip shape is moved into g's
                // coordinates.
                g.setClip(aft.createTransformedShape(shape));
                
                // Tile counts are rounded and at least 1, then scaled so the tiles fill the bounds
                // exactly. With a bounds width of 230 and a shape width of 100, repeatX = 2 and sx
                // = 1.15, so tiles start at 0 and 115.
                int repeatX = (int)Math.round((double)bound.width / obj.width);
                int repeatY = (int)Math.round((double)bound.height / obj.height);
                if(repeatX <= 0)
                {
                    repeatX = 1; 
                }
                if(repeatY <= 0)
                {
                    repeatY = 1; 
                }
                double sx = (bound.width / ((double)repeatX * obj.width));
                double sy = (bound.height / ((double)repeatY * obj.height));
                for(int t = 0; t < repeatX; t++)
                {
                    for(int r = 0; r < repeatY; r++)
                    {
                        Graphics2D e = (Graphics2D)g.create((int)(t * obj.width * sx), (int)(r * obj.height * sy), (int)(obj.width * sx), (int)(obj.height * sy));
                        e.scale(sx, sy);
                        obj.paint(e);
                        e.dispose();
                    }
                }
                
                g.dispose();
            }
        }
        else
        {
            BufferedImage backImage = GraphicsUtil.resolveTintedImage(document, image, color, altColor);
            if(backImage != null)
            {
                ImagePaintSpec spezial = ImagePaintSpec.fromName(image);
                fillImage(canvas, backImage, shape, spezial, GraphicsUtil.isPlainPaintName(image));			           
            } 
            else if(color != null)
            {
                // An empty picture or "0" gives a flat fill. A value ending in % blends the colour
                // with altColor, with "25%" giving 0.25. Any other number selects a pattern: style
                // 6 gives shapeIndex 1 and rotation 1. altColor defaults to white.
                if(picture.length() > 0 && !picture.equals("0"))
                {
                    if(altColor == null)
                    {
                        altColor = Color.WHITE;
                    }
                    if(picture.endsWith("%"))
                    {
                        Color graded = ColorUtil.blend(color, altColor, NumberUtil.parseDouble(picture.substring(0, picture.length() - 1), 100) / 100);
                        canvas.setColor(graded);
                        canvas.fill(shape);
                    }
                    else
                    {
                        int style = NumberUtil.parseInt(picture);
                        fillPattern(canvas, (style - 1) / 4, (style - 1) % 4, shape, color, altColor);
                    }
                }
                else
                {
                    canvas.setColor(color);
                    canvas.fill(shape);
                }
            }
        } 
    }
    
    public static void fillImage(Graphics2D graphics, BufferedImage image, Shape shape, ImagePaintSpec spec, boolean blank)
    {
        Rectangle bounds = shape.getBounds();
        TexturePaint tp;
        if(spec == null)
        {
            if(!blank)
            {
                // The texture is anchored at the shape's corner at the image's natural size.
                tp = new TexturePaint(image, new Rectangle2D.Double(bounds.x, bounds.y, image.getWidth(), image.getHeight())); //klein
            }
            else //streckbar mit Ziehharmonika
            {
                // The image is stretched so that a whole number of copies spans the bounds. With a
                // width of 250 and an image 100 wide: repeatX = round(2.5) = 3, sx = 1.2, and the
                // anchor is 83.3 wide, so three copies fill the 250.
                int repeatX = (int)Math.round((double)bounds.width / image.getWidth());
                if(repeatX <= 0)
                {
                    repeatX = 1; 
                }
                double sx = (double)(repeatX * image.getWidth()) / bounds.width;

                int repeatY = (int)Math.round((double)bounds.height / image.getHeight());
                if(repeatY <= 0)
                {
                    repeatY = 1; 
                }
                double sy = (double)(repeatY * image.getHeight()) / bounds.height;
    
                tp = new TexturePaint(image, new Rectangle2D.Double(bounds.x, bounds.y, image.getWidth() / sx, image.getHeight() / sy));
            }
        } 
        else
        {
            // A named paint spec builds its own texture from the image and bounds.
            tp = spec.createPaint(image, bounds);
        }
        
        graphics.setPaint(TextPainter.ensureMinSize(graphics, tp));
        graphics.fill(shape);
    }
    
    
    public static void fillPattern(Graphics2D canvas, int shapeIndex, int rotation, Shape shape, Color color, Color altColor)
    {
        Rectangle bound = shape.getBounds();
        Graphics2D g = (Graphics2D)canvas.create(bound.x, bound.y, bound.width, bound.height);
         
        double tx = bound.x;
        double ty = bound.y;
        Paint shapePaint = PatternPaints.create(bound, shapeIndex, rotation, color, altColor);
        if(shapePaint != null)
        {
            // On PDF canvases, shape indexes below 4 with rotation 2 or 3 are rasterised into an
            // antialiased ARGB image and used as a texture anchored at the bounds.
            if(shapeIndex < 4 && (rotation == 2 || rotation == 3) && isPdfGraphics(canvas))
            {
                BufferedImage i = new BufferedImage(bound.width, bound.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = (Graphics2D)i.getGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(shapePaint);
                g2.fillRect(0, 0, bound.width, bound.height);
                g2.dispose();
                shapePaint = new TexturePaint(i, bound);
            }
            
            // g's origin is at the corner of the bounds, and translating back lets the shape and
            // the pattern paint use their original coordinates.
            g.translate(-tx, -ty);
            g.setPaint(shapePaint);
            g.fill(shape);
        }
        g.dispose();
    }
    
    public static void ensureBasicStroke(Graphics2D canvas)
    {
        if(!(canvas.getStroke() instanceof BasicStroke))
        {
            canvas.setStroke(new BasicStroke());
        }
    }
    
    public static TexturePaint ensureMinSize(Graphics2D graphics, TexturePaint backPaint)
    {
        return ensureMinSize(graphics, backPaint, false);
    }
    
    public static TexturePaint ensureMinSize(Graphics2D graphics, TexturePaint backPaint, boolean force)
    {
        if(force || ClsUtil.getSimpleName(graphics).equals("SWFGraphics2D"))
        {
            // Only SWFGraphics2D canvases or forced calls are changed. An image under 48 pixels on
            // a side is stretched, not tiled, onto a canvas of its size times the repeat count: a
            // 20x60 image gives repeats of 3 and 1, so a 60x60 image. The anchor rectangle is
            // kept, so the painted tile size is the same.
            int min = 48; //48x48
            
            if(backPaint.getImage().getWidth() < min || backPaint.getImage().getHeight() < min)
            {
                int repeatHoriz = (int)Math.ceil((double)min / backPaint.getImage().getWidth());
                int repeatVert = (int)Math.ceil((double)min / backPaint.getImage().getHeight());
                BufferedImage resizedImage = new BufferedImage(backPaint.getImage().getWidth() * repeatHoriz, backPaint.getImage().getHeight() * repeatVert, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = (Graphics2D)resizedImage.getGraphics();
                g.drawImage(backPaint.getImage(), 0, 0, resizedImage.getWidth(), resizedImage.getHeight(), null);
                g.dispose();
                backPaint = new TexturePaint(resizedImage, backPaint.getAnchorRect());
            }
        }
        return backPaint;
    }
    

    public static Stroke createStroke(int style, float factor)
    {
        Stroke stroke;
        // Styles 1 and any unknown value give a solid square-capped line of width factor with
        // miter limit 20, and style 3 doubles the width. Styles 4 and 5 are dashes of 2 and 5
        // factors, style 6 is dash-dot and style 7 is dash-dot-dot. Styles 2, 8, 9 and 10 repeat
        // the given path shapes along the line, scaled by 4, 3, 4 and 4 times factor.
        if(style == 1)
        {
            stroke = new BasicStroke(factor, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20);
        }
        else if(style == 2)
        {
            stroke = ShapeStrokes.create(ShapeConverter.parse("M 0 0 L 10 0 L 10 5 L 0 5 L 0 0 Z M 0 25 L 10 25 L 10 30 L 0 30 L 0 25 Z"), factor * 4);
        }
        else if(style == 3)
        {
            stroke = new BasicStroke(factor * 2);
        }
        else if(style == 4)
        {
            stroke = new BasicStroke(factor, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20, new float[] { factor * 2 }, factor);
        }
        else if(style == 5)
        {
            stroke = new BasicStroke(factor, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20, new float[] { factor * 5 }, factor);
        }
        else if(style == 6)
        {
            stroke = new BasicStroke(factor, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20, new float[] { factor * 10, factor * 2, factor * 2, factor * 2 }, factor);
        }
        else if(style == 7)
        {
            stroke = new BasicStroke(factor, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20, new float[] { factor * 10, factor * 2, factor * 2, factor * 2, factor * 2, factor * 2 }, factor);
        }
        else if(style == 8)
        {
            stroke = ShapeStrokes.create(ShapeConverter.parse("M 0 0 L 15 20 L 30 0 L 30 10 L 15 30 L 0 10 Z"), factor * 3);
        }
        else if(style == 9)
        {
            stroke = ShapeStrokes.create(ShapeConverter.parse("M 0 0 L 10 0 L 10 15 L 0 15 L 0 0 Z M 0 25 L 10 25 L 10 30 L 0 30 L 0 25 Z"), factor * 4);
        }
        else if(style == 10)
        {
            stroke = ShapeStrokes.create(ShapeConverter.parse("M 0 0 L 10 0 L 10 5 L 0 5 L 0 0 Z M 0 15 L 10 15 L 10 30 L 0 30 L 0 15 Z"), factor * 4);
        }
        else
        {
            stroke = new BasicStroke(factor, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20);
        }
        return stroke;
    }
}
