/*
 * Keeps an embedded file's bytes and extension inside an ARGB image that shows the file as an icon
 * with an optional title, so the package can be placed like a picture. The constructor sizes the
 * image, using the title when no width is given, then paints it once; getProgId maps the extension
 * to a program id.
 */
package com.report.doc;

import com.hg.doc.XFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

public class EmbeddedPackage extends BufferedImage {

    /**
     * Width is 36 plus the title's outline width at 16 pt, capped at 320; for example, a 100 px
     * title gives 136. A null title gives 72.
     */
    private static int measureWidth(String title) {
        if (title != null) {
            return Math.min(36 +
                (int)TextPainter.getOutline(title, XFont.createFont(XFont.superFontName, Font.PLAIN, 16)).getBounds().getWidth(),
                320);
        }
        return 72;
    }

    private byte[] data;

    private String extension;

    public EmbeddedPackage(String extension, String title, byte[] data) {
        this(extension, title, data, 0, 0);
    }

    public EmbeddedPackage(String extension, String title, byte[] data, int width, int height) {
        // A zero width or height selects the measured width or a 32 px height.
        super(width == 0 ? measureWidth(title) : width, height == 0 ? 32 : height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = (Graphics2D)getGraphics();
        try {
            GraphicsUtil.setHighQualityRenderingHints(gr);
        
            int w = getWidth() - 8;
            int h = getHeight() - 8;
            // Leaves a 4 px margin on every side, so the drawing area is the image size minus 8.
            Graphics2D g = (Graphics2D)gr.create(4, 4, w, h);
        
            int minDim = 84;
            // If the icon cannot be loaded, the exception skips all drawing; the image stays
            // blank, but extension and data are still stored.
            BufferedImage icon = ImageIO.read(getClass().getResource("res/" + extension + ".png"));
            // With the default height of 32, h is 24, which is below 84. This gives a 24 px icon
            // at the left with the title at x 28. Taller images get a 64 px icon centred above the
            // title, as a block 84 px tall centred vertically.
            if (h < minDim) {
                g.drawImage(icon, 0, h / 2 - 12, 24, 24, null);
                if (title != null) {
                    g.setColor(Color.black);
                    g.setFont(XFont.createFont(XFont.superFontName, Font.PLAIN, 16));
                    g.drawString(title, 28, h / 2 + 4);
                }
            } else {
                int top = (h - minDim) / 2;
                g.drawImage(icon, (w - 64) / 2, top, 64, 64, null);
                
                if (title != null) {
                    g.setColor(Color.black);
                    g.setFont(XFont.createFont(XFont.superFontName, Font.PLAIN, 16));
                    g.drawString(title, Math.max((w - (int)TextPainter.getOutline(title, g.getFont()).getBounds().getWidth()) / 2, 0), top + minDim);
                }
            }
        
            g.dispose();
            gr.dispose();
        } catch (Exception ex) {
        }
        gr.dispose();

        this.extension = extension;
        this.data = data;
    }

    public byte[] getBytes() {
        return data;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Any extension other than xlsx or pptx maps to the Word program id.
     */
    public String getProgId() {
        if (extension.equals("xlsx")) {
            return "Excel.Sheet.12";
        } else if (extension.equals("pptx")) {
            return "PowerPoint.Show.12";
        } else {
            return "Word.Document.12";
        }
    }

}
