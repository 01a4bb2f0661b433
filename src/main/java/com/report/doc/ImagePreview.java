/*
 * Loads an image from a source string through GraphicsUtil.resolveImage and keeps either the image
 * or the load failure until the source changes. paint draws the cached image at a requested size
 * or rethrows the stored failure. drawScaled does the scaling for both paint and paintComponent:
 * "adjust…" options keep the aspect ratio and align the image, "fact" keeps the natural size, and
 * any other option stretches to fill. setImage bypasses loading and clears the source, so paint
 * and getImageSize ignore such an image while paintComponent still shows it.
 */
package com.report.doc;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Utility for image file preview, and a component showing the image fitted into its bounds.
 */
public class ImagePreview extends JComponent {
    private String source = "";
    private BufferedImage image;
    private Throwable error;

    public ImagePreview() {
    }

    public void setSource(String source) {

        // A different source discards the cached image and error so the new source is loaded
        // afresh.
        if (!this.source.equals(source)) {
            this.source = source;
            this.image = null;
            error = null;
        }
        // Loads only for a non-empty source with nothing cached; failures are stored rather than
        // thrown and surface later from paint.
        if (this.source.length() > 0 && image == null) {
            try {
                image = GraphicsUtil.resolveImage(null, this.source);
            } catch (Throwable e) {
                error = e;
            }
        }
    }

    public void paint(Graphics2D g, String option, int width, int height) throws Throwable {
        if (source.length() > 0) {
            if (error != null) {
                // A stored load failure is rethrown to the caller of paint.
                throw error;
            } else if (image != null) {
                drawScaled(g, image, option, width, height);
            }
        }
    }

    public static void drawScaled(Graphics2D g, BufferedImage image,  String option, int width, int height) {
        Rectangle2D ibox = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
        // Works on a clipped copy so the transforms do not leak into g; the copy is disposed at
        // the end.
        Graphics2D clipped = (Graphics2D) g.create(0, 0, width, height);
        if (option.startsWith("adjust")) {
            double f;
            // Fits by the tighter side. For example, a 200x100 image (ratio 2.0) into 100x100
            // (ratio 1.0) gives f = 100/200 = 0.5, so it is drawn at 100x50 with yShift =
            // (100-50)/2 = 25, centred vertically.
            if (ibox.getWidth() / ibox.getHeight() > (double) width / height) {
                f = width / ibox.getWidth();
            } else {
                f = height / ibox.getHeight();
            }
            double xShift = (width - ibox.getWidth() * f) / 2;
            double yShift = (height - ibox.getHeight() * f) / 2;
            // Only one suffix applies: left or top zero the shift, while right or bottom double it
            // to push the image to the far edge. In the example above, "adjustbottom" gives yShift
            // 50.
            if (option.endsWith("left")) {
                xShift = 0;
            } else if (option.endsWith("top")) {
                yShift = 0;
            } else if (option.endsWith("right")) {
                xShift *= 2;
            } else if (option.endsWith("bottom")) {
                yShift *= 2;
            }

            AffineTransform t = AffineTransform.getScaleInstance(f, f);
            // The translation is applied in the already scaled space, so dividing by f makes the
            // on-screen offset equal xShift and yShift.
            t.translate(xShift / f, yShift / f);

            clipped.transform(t);
        } else if (!option.equals("fact")) {
            clipped.transform(AffineTransform.getScaleInstance(width / ibox.getWidth(), height / ibox.getHeight()));
        }
        clipped.drawImage(image, 0, 0, null);
        clipped.dispose();
    }

    /** Shows an image; null shows none. */
    public void setImage(BufferedImage image) {
        this.image = image;
        this.source = "";
        error = null;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A zero-sized component is skipped, since scaling to it would divide by zero.
        if (image != null && getWidth() > 0 && getHeight() > 0)
            drawScaled((Graphics2D) g, image, "adjust", getWidth(), getHeight());
    }

    public Dimension getImageSize() {
        // Reports 0x0 unless an image was loaded from a non-empty source without error; images set
        // through setImage therefore also report 0x0.
        if (source.length() > 0 && error == null && image != null) {
            return new Dimension(image.getWidth(), image.getHeight());
        } else {
            return new Dimension(0, 0);
        }
    }
}
