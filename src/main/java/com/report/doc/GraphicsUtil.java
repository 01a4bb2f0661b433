/*
 * Turns image references from the document model into BufferedImages and offers the pixel,
 * scaling, encoding and paint helpers used on them. resolveTintedImage is the main path: it runs
 * the reference through ImageLoader's template step and strips the # and $ markers. It then picks
 * a named image library, inline shape markup, a Base64 payload or a plain load through
 * loadImageWithCache, and recolours $-marked results in place with duotone. Several pixel routines
 * share one integer brightness formula, (77·R + 151·G + 28·B) >> 8, which gives 0 to 255 because
 * the weights sum to 256. Shared static state is built lazily: imgLibs from the doc.xImgLib system
 * property, imageCache only while useImageCache is true, and textAntialiasHint in a static
 * initializer.
 */
package com.report.doc;

import com.hg.swing.PaintUtil;
import com.hg.util.ByteCollector;
import com.hg.util.ClsUtil;
import com.hg.util.ColorUtil;
import com.hg.util.ExpiringCache;
import com.hg.util.ExpiringValue;
import com.hg.util.HgLogger;
import com.hg.util.Messages;
import com.hg.util.StreamUtil;
import com.hg.util.SysMgr;
import com.hg.util.TextUtils;
import com.hg.xdoc.XImgLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Image helpers: loading and resolving image references, recolouring,
 *  scaling, encoding, pattern paints, flipping, rotating and shape tracing.
 */
public class GraphicsUtil {

    /** Default maximum image size in pixels. */
    public static int defaultSize = 1080;

    /**
     * Null until initImgLibs fills it with XImgLib instances in the order the property lists them;
     * clearImgLibs sets it back to null so the next use rebuilds it.
     */
    private static ArrayList imgLibs;

    /**
     * When true, loadImageWithCache keeps decoded images in imageCache, and resolveTintedImage
     * copies a cached image before tinting it.
     */
    public static boolean useImageCache = false;
    
    /**
     * Created on the first cached load with 60 * 1000; each entry is stored with 5 * 60 * 1000.
     */
    private static ExpiringCache imageCache;

    /**
     * ImageLoader opens the stream. SVG data URIs and names ending in ".svg" are read as text and
     * converted by SvgConverter; everything else goes to ImageIO.read, which returns null when no
     * reader recognises the data. The finally block closes the stream even when conversion throws.
     */
    private static BufferedImage readImage(final String name) throws Exception {
        final InputStream in = ImageLoader.openStream(name);
        try {
            if (name.startsWith("data:image/svg") || name.endsWith(".svg")) {
                return SvgConverter.toImage(StreamUtil.readString(in));
            }
            return ImageIO.read(in);
        } finally {
            in.close();
        }
    }

    /**
     * copyData(null) allocates a new raster, so pixels written into the copy do not reach the
     * source image; the colour model and its premultiplied flag are carried over unchanged.
     */
    private static BufferedImage copyImage(final BufferedImage img) {
        final ColorModel cm = img.getColorModel();
        return new BufferedImage(cm, img.copyData(null), cm.isAlphaPremultiplied(), null);
    }

    /**
     * Returns null instead of throwing: every Throwable from reading or caching is swallowed. A
     * read that throws stores nothing, so the same name is tried again on the next call.
     */
    private static BufferedImage loadImageWithCache(final String name) {
        BufferedImage img = null;
        try {
            if (useImageCache) {
                if (imageCache == null) {
                    imageCache = new ExpiringCache(60 * 1000);
                }
                // A null result from the cache counts as a miss and triggers a fresh read below.
                img = (BufferedImage) imageCache.get(name);
                if (img == null) {
                    try {
                        img = readImage(name);
                        imageCache.put(name, new ExpiringValue(img, 5 * 60 * 1000));
                    } catch (Exception ex) {
                    }
                }
            } else {
                img = readImage(name);
            }
        } catch (final Throwable t) {
        }
        return img;
    }

    /** Resolve an image reference within the document model.
     *
     * @param ctx document context or null
     * @param param image reference in document model
     * @return resolved image or null
     */
    public static BufferedImage resolveImage(final DocumentContext ctx, final String param) {
        // Delegates with null colours, which become black and white; they only matter for
        // references marked with $.
        return resolveTintedImage(ctx, param, null, null);
    }

    /** Resolve a document's thumbnail reference, scaled to fit 320 pixels.
     * @return the thumbnail or null when the reference gives no image
     */
    public static BufferedImage loadThumbnail(final DocumentContext ctx, final String param) {
        // scaleToFit only shrinks. A 1280×640 image becomes 320×160, while a 200×100 image is
        // returned unchanged.
        BufferedImage img = resolveImage(ctx, param);
        return img == null ? null : scaleToFit(img, 320);
    }

    /** Resolve an image reference within the document model.
     * Same as resolveImage, but a reference starting with $ is recoloured
     * with the given colours.
     * @param ctx document context or null
     * @param imgParam image reference
     * @param fg dark colour or null
     * @param bg light colour or null
     * @return resolved image or null
     */
    public static BufferedImage resolveTintedImage(DocumentContext ctx, final String imgParam, Color fg, Color bg) {
        // Null or empty references return before any template processing happens.
        if (imgParam == null || imgParam.length() == 0) {
            return null;
        }        
        // Every prefix test below applies to the reference after ImageLoader.runSqlTemplate has
        // processed it with the given context, which may be null.
        final String param = ImageLoader.runSqlTemplate(ctx, imgParam);
        if (fg == null) fg = Color.BLACK;
        if (bg == null) bg = Color.WHITE;
        String name = param;
        // strip leading "#" and an optional "(...)" part
        if (name.startsWith("#")) {
            name = name.substring(1);
            // The parenthesised part is dropped only when a ")" exists; for example "#(x)@logo"
            // becomes "@logo", while "#(x" keeps its "(".
            if (name.length() > 0 && name.charAt(0) == '(' && name.indexOf(')') > 0) {
                name = name.substring(name.indexOf(')') + 1);
            }
        }
        boolean tinted = false;
        // The # marker is stripped before $ is checked, so "#$@logo" gives the tinted name
        // "@logo", while "$#@logo" leaves "#@logo" after the $ is removed.
        if (name.startsWith("$")) {
            name = name.substring(1);
            tinted = true;
        }
        BufferedImage img = null;
        // The marker character is dropped before the lookup. loadNamedImage replaces a missing
        // image with a blank 16×16 one, so this branch returns here rather than falling through to
        // the file load.
        if (name.startsWith("@") || name.startsWith("&") || name.startsWith("?")) {
            // named image from an image library
            img = loadNamedImage(name.substring(1));
            if (img != null) {
                if (tinted) duotone(img, fg, bg);
                return img;
            }
        } else if (name.startsWith("<") || name.startsWith("{")) {
            // Inline shape markup is parsed with a fresh DocumentContext when the caller passed
            // none.
            if (ctx == null) {
                ctx = new DocumentContext();
            }
            DocElement el = ImageLoader.parseShapeText(ctx, name);
            if (el != null) {
                // When parsing or rendering yields no image, img stays null and the markup text
                // itself reaches the load attempt below.
                img = DocElement.renderImage(el);
            }
        } else if (name.startsWith("data:") || name.startsWith("BASE64:")) {
            // Base64 encoded image
            img = decodeDataUri(name);
        }
        // never load references that still contain template expressions
        if (img == null && name.length() > 0 && name.indexOf("{%") < 0 && name.indexOf("${") < 0) {
            // This load also runs when an earlier branch produced nothing. For example,
            // "img/${id}.png" is never opened and the method returns null.
            try {
                img = loadImageWithCache(name);
                // duotone writes into the image it is given, so a cached image is copied first;
                // that way tinting changes the copy and not the cache entry.
                if (img != null && tinted && useImageCache) img = copyImage(img);
            } 
            catch (Exception ex) {
                // ignore
            }                
        }
        // Images from files, data URIs and shape markup are tinted here; library images were
        // already handled above.
        if (img != null && tinted) duotone(img, fg, bg);
        return img;
    }

    /* Reduces an image to two colours by a brightness threshold.
     * @param img image to convert
     * @param fg colour for dark pixels
     * @param bg colour for light pixels
     */
    public static BufferedImage binarize(final BufferedImage img, final Color fg, final Color bg) {

        // Builds a new image and leaves the input untouched. A pixel with brightness below 128
        // gets fg, otherwise bg. For example, grey (128,128,128) gives 128 and becomes bg.
        final int w = img.getWidth();
        final int h = img.getHeight();

        Color fg2 = fg;
        Color bg2 = bg;
        // Color.equals compares alpha too. When both colours are identical, bg is swapped for its
        // contrast colour so the result still shows two tones.
        if (fg.equals(bg)) {
            bg2 = ColorUtil.contrastOf(bg);
        }
        // An ARGB result is needed only when one of the two colours is not fully opaque; otherwise
        // INT_RGB is enough.
        final boolean hasAlpha = fg2.getAlpha() != 255 || bg2.getAlpha() != 255;
        final BufferedImage bin = new BufferedImage(w, h, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                final int color = img.getRGB(x, y);
                final int red = (color >> 16) & 0xFF;
                final int green = (color >> 8) & 0xFF;
                final int blue = color & 0xFF;
                // Pure red (255,0,0) gives 255*77 >> 8 = 76, so it counts as dark; pure white
                // gives 255.
                final int bw = (red * 77 + green * 151 + blue * 28) >> 8;
                if (bw < 128) {
                    bin.setRGB(x, y, fg2.getRGB());
                } else {
                    bin.setRGB(x, y, bg2.getRGB());
                }
            }
        }

        return bin;
    }

    /** List image names in image library.
     * 
     */
    public static String[] listImgNames() {
        try {
            // Calls the static getImgs of com.hg.img.ImgLib by reflection, so any failure,
            // including a missing class, yields an empty array.
            return (String[]) Class.forName("com.hg.img.ImgLib").getDeclaredMethod("getImgs").invoke(null);
        } catch (final Throwable t) {
            return new String[0];
        }
    }    

    public static ArrayList getImgLibs() {
        // Returns the shared list itself, so changes made by the caller affect every later lookup.
        initImgLibs();
        return imgLibs;
    }

    /** Apply image effect.
     *  
     * @param img input image as buffered image 
     * @param value effect description
     * @param tip text for error messages
     * @return transformed output image
     */
    public static BufferedImage applyEffect(final BufferedImage img, final String value, final String tip) {
        return ImageEffects.apply(img, value, tip);
    }

    public static BufferedImage replaceColor(final BufferedImage image, final Color colorToReplace, final Color replacementColor) {
        // Tolerance 0 selects the exact-match branch, which compares full ARGB values including
        // alpha.
        return replaceColorWithTolerance(image, colorToReplace, replacementColor, 0);
    }

    public static BufferedImage replaceColorWithTolerance(final BufferedImage image, final Color colorToReplace, final Color replacementColor,
            final int tolerance) {
        // convert to ARGB image
        BufferedImage usedImage = image;
        // A non-ARGB input is drawn into a new ARGB image that receives the changes. An ARGB input
        // is changed in place and returned as the same object.
        if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
            usedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            usedImage.getGraphics().drawImage(image, 0, 0, null);
        }
        for (int x = 0; x < usedImage.getWidth(); x++) {
            for (int y = 0; y < usedImage.getHeight(); y++) {
                if (tolerance == 0) {
                    // getRGB values include alpha, so a half-transparent pixel does not match an
                    // opaque colorToReplace.
                    if (usedImage.getRGB(x, y) == colorToReplace.getRGB()) {
                        usedImage.setRGB(x, y, replacementColor.getRGB());
                    }
                } else {
                    // new Color(int) ignores the alpha byte, so only RGB is compared, with strict
                    // bounds. For example, colour 200 with tolerance 48 matches channels 153 to
                    // 247.
                    final Color current = new Color(usedImage.getRGB(x, y));
                    if (current.getRed() > colorToReplace.getRed() - tolerance && current.getRed() < colorToReplace.getRed() + tolerance
                            && current.getGreen() > colorToReplace.getGreen() - tolerance && current.getGreen() < colorToReplace.getGreen() + tolerance
                            && current.getBlue() > colorToReplace.getBlue() - tolerance && current.getBlue() < colorToReplace.getBlue() + tolerance) {
                        usedImage.setRGB(x, y, replacementColor.getRGB());
                    }
                }
            }
        }
        return usedImage;
    }

    public static BufferedImage replaceColorFuzzy(final BufferedImage image, final Color colorToReplace) {
        // make pixels close to the colour transparent
        return replaceColorWithTolerance(image, colorToReplace, new Color(255, 255, 255, 0), 0x30);
    }

    /**
     * Keeps the outline of the dark region. A dark pixel stays on when it lies on the image border
     * or has at least one light neighbour among its eight; interior dark pixels turn off. For
     * example, a 3×3 dark block in the middle of a light image keeps its 8 edge pixels and loses
     * its centre.
     */
    private static byte[][] erodeMask(final BufferedImage img, final int threshold) {
        final int h = img.getHeight();
        final int w = img.getWidth();
        final byte[][] src = thresholdMask(img, threshold);
        final byte[][] res = new byte[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (src[x][y] == 1) {
                    // The border tests come first and short-circuit, so the x±1 and y±1 lookups
                    // only run for interior pixels and stay inside the array.
                    if (x == 0 || x == w - 1 || y == 0 || y == h - 1 || src[x - 1][y - 1] == 0 || src[x][y - 1] == 0 || src[x + 1][y - 1] == 0 || src[x - 1][y] == 0
                            || src[x + 1][y] == 0 || src[x - 1][y + 1] == 0 || src[x][y + 1] == 0 || src[x + 1][y + 1] == 0) {
                        res[x][y] = 1;
                        continue;
                    }
                    res[x][y] = 0;
                } else {
                    res[x][y] = 0;
                }
            }
        }
        return res;
    }

    /**
     * The mask is indexed [x][y]. 1 marks brightness at or below threshold, so threshold 255 marks
     * every pixel and any negative threshold marks none.
     */
    private static byte[][] thresholdMask(final BufferedImage img, final int threshold) {
        final int w = img.getWidth();
        final int h = img.getHeight();
        final byte[][] src = new byte[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                final int color = img.getRGB(x, y);
                final int red = (color >> 16) & 0xFF;
                final int green = (color >> 8) & 0xFF;
                final int blue = color & 0xFF;
                final int bw = (red * 77 + green * 151 + blue * 28) >> 8;
                if (bw > threshold) {
                    src[x][y] = 0;
                } else {
                    src[x][y] = 1;
                }
            }
        }
        return src;
    }

    /**
     * Mask value 1 takes c0 and 0 takes c1. The result is INT_RGB, so any alpha in either colour
     * is dropped.
     */
    private static BufferedImage maskToImage(final byte[][] mask, final int w, final int h, final Color c0, final Color c1) {
        final BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (mask[x][y] == 1) {
                    res.setRGB(x, y, c0.getRGB());
                } else {
                    res.setRGB(x, y, c1.getRGB());
                }
            }
        }
        return res;
    }

    /** Creates a new image holding only the outline of the dark areas of the input image.
     *  Dark pixels whose eight neighbours are all dark are cleared.
     *  @param img image to erode
     *  @param threshold 0 - 255 grey level; pixels at or below it count as dark
     *  @param c0    colour for "on" pixels
     *  @param c1    colour for "off" pixels
     *  @return eroded image
     */
    public static BufferedImage erodedImage(final BufferedImage img, final int threshold, final Color c0, final Color c1) {
        final int h = img.getHeight();
        final int w = img.getWidth();
        return maskToImage(erodeMask(img, threshold), w, h, c0, c1);
    }

    /**
     * The same pipeline as erodedImage without erosion, so every dark pixel gets c0 and not just
     * the outline.
     */
    public static BufferedImage thresholdImage(final BufferedImage img, final int threshold, final Color c0, final Color c1) {
        final int h = img.getHeight();
        final int w = img.getWidth();
        return maskToImage(thresholdMask(img, threshold), w, h, c0, c1);
    }

    /**
     * Fit a figure to given box while preserving aspect ratio.
     * @param fig figure to fit into box
     * @param w width of box
     * @param h height of box
     * @return resized image
     */
    public static BufferedImage fitIntoBox(final BufferedImage fig, final int w, final int h) {
        // Opaque input gets an RGB canvas filled white, so the margins drawFitted leaves are
        // white; input with alpha gets an ARGB canvas whose margins stay transparent. For example,
        // 200×100 into 100×100 draws 100×50 at y = 25.
        final boolean opaque = !hasAlpha(fig);
        final BufferedImage res = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2m = (Graphics2D) res.getGraphics();
        if (res.getType() == BufferedImage.TYPE_INT_RGB) {
            g2m.setPaint(Color.white);
            g2m.fillRect(0, 0, w, h);
        }
        g2m.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        drawFitted(g2m, fig, w, h);
        g2m.dispose();
        return res;
    }

    /** Turn color image into greyscale.
     *  @param img original image
     */
    public static void toGrayscale(final BufferedImage img) {
        // With black and white, each pixel's three channels become its brightness, for example
        // (255,0,0) becomes (76,76,76); alpha is kept and the image is changed in place.
        duotone(img, null, null);
    }

    /** Apply dark-light duotone algorithm.
     *
     * @param img image to recolor
     * @param fg dark "foreground" color
     * @param bg light "background" color
     */
    public static void duotone(final BufferedImage img, Color fg, Color bg) {
        // Writes into img. Each pixel's brightness divided by 255 picks a point between fg
        // (brightness 0) and bg (brightness 255). For example, with fg (0,0,128) and bg white,
        // brightness 128 gives fraction ≈ 0.502 and the result (128,128,192).
        final int width = img.getWidth();
        final int height = img.getHeight();

        if (fg == null) {
            fg = Color.black;
        }
        if (bg == null) {
            bg = Color.white;
        }
        final int baseR = fg.getRed();
        final int baseG = fg.getGreen();
        final int baseB = fg.getBlue();
        final int targetR = bg.getRed();
        final int targetG = bg.getGreen();
        final int targetB = bg.getBlue();

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                final int pixel = img.getRGB(i, j);

                // The alpha byte is carried through unchanged, so transparent areas stay
                // transparent after recolouring.
                final int a = (pixel >> 24) & 0xFF;

                final int r = (pixel >> 16) & 0xFF;

                final int g = (pixel >> 8) & 0xFF;
                final int b = pixel & 0xFF;

                // always weight red 77 green 151 blue 28
                double fraction = (r * 77 + g * 151 + b * 28) >> 8;
                // The maximum brightness is 255, so fraction stays between 0 and 1.
                fraction /= 255.0;

                final int r1 = lerpChannel(baseR, targetR, fraction);
                final int g1 = lerpChannel(baseG, targetG, fraction);
                final int b1 = lerpChannel(baseB, targetB, fraction);

                // Each channel lies between two 0–255 values, so the shifts cannot spill into a
                // neighbouring byte.
                img.setRGB(i, j, (a << 24) | (r1 << 16) | (g1 << 8) | b1);
            }
        }
    }

    /**
     * @param color0
     * @param color1
     * @param d between 0 and 1
     * @return
     */
    private static int lerpChannel(final int color0, final int color1, final double d) {
        // d = 0 gives color0 and d = 1 gives color1; Math.round rounds halves up, for example
        // 127.5 becomes 128.
        return (int) Math.round(color0 * (1 - d) + color1 * d);
    }

    public static void initImgLibs() {
        // The list is built once. An empty property leaves an empty, non-null list, so the
        // property is not read again until clearImgLibs is called.
        if (imgLibs == null) {
            imgLibs = new ArrayList();
            final String imgLib = SysMgr.getProperty("doc.xImgLib", "");
            if (imgLib.length() > 0) {
                final String[] parts = imgLib.split(",");
                for (int j = 0; j < parts.length; j++) {
                    try {
                        // Each comma-separated entry is instantiated through its no-argument
                        // constructor and must be an XImgLib. Entries that fail are logged and
                        // skipped, so the list can be shorter than the property.
                        imgLibs.add(((XImgLib) Class.forName(parts[j]).newInstance()));
                    } catch (final Throwable t) {
                        HgLogger.error(Messages.get("doc.InitExtImgError", parts[j]), t);
                    }
                }
            }
        }
    }

    /** Load named image. Supports static and external image libraries.
     * 
     * @param name
     * @return
     */
    public static BufferedImage loadNamedImage(String name) {
        BufferedImage dst = null;
        // For names starting with "x", the remainder must be "<library name>_<image>". For
        // example, "xicons_star" asks the library named "icons" for "star". The first matching
        // library ends the search even when it returns null, and an exception from one library
        // moves on to the next.
        if (name.startsWith("x")) {
            // init imgLibs here as well to have chance to load images even without special document options.
            initImgLibs();
            name = name.substring(1);
            for (int j = 0; j < imgLibs.size(); j++) {
                try {
                    final XImgLib xLib = (XImgLib) imgLibs.get(j);
                    if (name.startsWith(xLib.getName() + "_")) {
                        dst = ((XImgLib) imgLibs.get(j)).getImg(name.substring(xLib.getName().length() + 1));
                        break;
                    }
                } catch (final Throwable t) {
                    // ignore
                }
            }
        } else {
            try {
                // the image library is called reflectively
                dst = (BufferedImage) ClsUtil.callStatic("com.hg.img.ImgLib", "getImg", new Class[]{String.class}, new Object[]{name});
            } catch (final Exception ex) {
                dst = null;
            }
        }
        // A missing image becomes a new 16×16 ARGB image, which starts fully transparent, so
        // callers never receive null.
        if (dst == null) {
            dst = new BufferedImage(0x10, 0x10, BufferedImage.TYPE_INT_ARGB);
        }
        return dst;

    }

    /**
     * Scale each dimension of image to fit into size.
     * @param img original image
     * @param size target size in pixels
     * @return scaled image
     */
    public static BufferedImage scaleToFit(final BufferedImage img, final int size) {
        // Only shrinks, and the longer side sets the factor. For example, 1000×400 with size 320
        // gives s = 0.32 and 320×128; a square image uses its height. The (int) casts truncate.
        if (img.getWidth() > size || img.getHeight() > size) {
            double s;
            if (img.getWidth() > img.getHeight()) {
                s = size / (double) img.getWidth();
            } else {
                s = size / (double) img.getHeight();
            }
            // scaledType keeps the source type except for TYPE_CUSTOM, which cannot be passed to
            // the constructor.
            final BufferedImage bimg = new BufferedImage((int) (img.getWidth() * s), (int) (img.getHeight() * s), scaledType(img));
            final Graphics2D g2 = (Graphics2D) bimg.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.drawImage(img, 0, 0, bimg.getWidth(), bimg.getHeight(), null);
            g2.dispose();
            return bimg;
        }
        return img;
    }

    /**
     * Write image in JPEG format.
     * @param img image to encode
     * @param out output stream
     */
    public static void writeJpeg(final BufferedImage img, final OutputStream out) throws IOException {
        // Uses the first registered JPEG writer with explicit quality 0.9. The finally block
        // releases the image stream and the writer even when writing fails.
        final ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.9f);
        final ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            ios.close();
            writer.dispose();
        }
    }

    /**
     * Encode an image as PNG or JPEG bytes.
     * @param img image to encode
     * @return byte array
     */
    public static byte[] encodeImageBytes(final BufferedImage img) {
        try {
            final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            // PNG keeps transparency and palettes. hasAlpha returns false for TYPE_BYTE_INDEXED,
            // which is why that type is checked separately here. Other images use JPEG at
            // ImageIO's default quality, and an IOException gives an empty array.
            if (hasAlpha(img) || img.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
                ImageIO.write(img, "png", tmp);
            } else {
                ImageIO.write(img, "jpg", tmp);
            }
            return tmp.toByteArray();
        } catch (final IOException ex) {
            return new byte[0];
        }
    }

    /**
     * Rotate image.
     * @param src
     * @param angle
     * @return
     */
    public static BufferedImage rotateImage(final BufferedImage src, final int angle) {
        // The angle is in degrees. The result is sized to the bounds of the rotated rectangle:
        // 100×50 at 90° gives 50×100, and at 45° gives about 107×107.
        final AffineTransform tr = new AffineTransform();
        tr.rotate(Math.PI * angle / 180);
        final Shape sh = tr.createTransformedShape(new Rectangle(0, 0, src.getWidth(), src.getHeight()));
        final Rectangle shBox = sh.getBounds();
        // create result and graphics instance to save image data
        final BufferedImage dst = new BufferedImage(shBox.width, shBox.height, (angle % 90 == 0) ? src.getType() : BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = (Graphics2D) dst.getGraphics();
        setRenderingHints(g2);
        // rotate at center of bbox
        g2.rotate(Math.PI * angle / 180, dst.getWidth() / 2, dst.getHeight() / 2);
        g2.drawImage(src, null, (dst.getWidth() - src.getWidth()) / 2, (dst.getHeight() - src.getHeight()) / 2);
        g2.dispose();
        return dst;
    }
    
    /** LCD text antialiasing hint, or null if the runtime does not provide it.
     */
    public static Object textAntialiasHint = null;
    static {
        // Any failure leaves the field null, which setRenderingHints treats as a reason to fall
        // back to standard text antialiasing. The field's "= null" initializer appears before this
        // block, so the value assigned here is not overwritten.
        try {
        // looked up reflectively as the field may be missing at runtime
        textAntialiasHint = RenderingHints.class.getField("VALUE_TEXT_ANTIALIAS_LCD_HRGB").get(RenderingHints.class);
        } catch (Throwable t) {
            // ignore
        }        
    }


    public static void setRenderingHints(final Graphics2D g2) {
        // Standard hints: LCD text antialiasing when available.
        setRenderingHints(g2, false);
    }
    
    public static void setHighQualityRenderingHints(final Graphics2D g2) {
        // High-quality hints: greyscale text antialiasing, with the same other hints as
        // setRenderingHints.
        setRenderingHints(g2, true);
    }

    private static void setRenderingHints(final Graphics2D g2, boolean highQuality) {
        // The LCD hint is used only when high quality is off, the runtime provides the hint and
        // TextPainter.disableLcdText is false.
        if (highQuality || textAntialiasHint == null || TextPainter.disableLcdText) {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        } else {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasHint);
        }
        // Fractional metrics off, speed-oriented rendering and shape antialiasing on are set in
        // every case.
        g2.setRenderingHint(	RenderingHints.KEY_FRACTIONALMETRICS,	RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
    
    public static BufferedImage decodeDataUri(String uri) {
        // parse URI, then base64 decode, then decode image.
        String base64Data = "";
        // The payload starts after the first "base64,", which must not be at position 0, or after
        // a leading "BASE64:"; any other form decodes an empty string.
        if (uri.indexOf("base64,") > 0) {
            base64Data = uri.substring(uri.indexOf("base64,") + 7);
        } else if (uri.startsWith("BASE64:")) {
            base64Data = uri.substring(7);
        }
        try {
            // Exceptions give a transparent 20×20 placeholder, but data that no ImageIO reader
            // recognises makes ImageIO.read return null, and that null is passed on.
            return ImageIO.read(new ByteArrayInputStream(TextUtils.decodeBase64(base64Data)));
        } catch (final Exception ex) {
            return new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB); // return small dummy image
        }
    }

    public static String resolvePath(final String prefixedPath) {
        // existing files and file:// references are converted to data URLs, anything else is returned unchanged
        try {
            if ((prefixedPath.startsWith("./") || !new File(prefixedPath).exists()) && !prefixedPath.startsWith("file://")) {
                return prefixedPath;
            }
            return StreamUtil.toDataUrl(prefixedPath);
        } catch (final Throwable t) {
            return prefixedPath;
        }
    }    
    
    public static void clearImgLibs() {
        // The next initImgLibs call reads the property again and creates new library instances.
        imgLibs = null;        
    }


    public static BufferedImage scaleToWidth(BufferedImage img, int width) {
        // Only shrinks, and the height uses the same factor. For example, 800×600 at width 400
        // gives 400×300.
        if (img.getWidth() > width) {
            final double scale = (double) width / img.getWidth();
            BufferedImage scaledImg = new BufferedImage((int) (img.getWidth() * scale), (int) (img.getHeight() * scale), scaledType(img));
            Graphics2D g2d = (Graphics2D) scaledImg.getGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.drawImage(img, 0, 0, scaledImg.getWidth(), scaledImg.getHeight(), null);
            g2d.dispose();
            img = scaledImg;
        }
        return img;
    }
    

    /** Decide whether writing this image to PNG would support transparency information.
     * If not use writeJPEG instead.
     * @param img image to check
     * @return true iff image has alpha channel
     */
    /** The type of a scaled copy: the image's own, or an int RGB type for a custom one, which has no constructor. */
    private static int scaledType(final BufferedImage img) {
        return img.getType() == BufferedImage.TYPE_CUSTOM ? (hasAlpha(img) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB) : img.getType();
    }

    public static boolean hasAlpha(final BufferedImage img) {
        // True only for the four ARGB/ABGR int and byte types and custom images whose colour model
        // has alpha; indexed images report false even when their palette has transparency.
        if (img.getType() == BufferedImage.TYPE_4BYTE_ABGR
            || img.getType() == BufferedImage.TYPE_4BYTE_ABGR_PRE
            || img.getType() == BufferedImage.TYPE_INT_ARGB
            || img.getType() == BufferedImage.TYPE_INT_ARGB_PRE
            || (img.getType() == BufferedImage.TYPE_CUSTOM && img.getColorModel().hasAlpha())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * @param img image to encode
     * @return png data uri
     */
    public static String toPngDataUri(Image img) {
        // The fixed limit is 1080 pixels on the longer side.
        return toPngDataUriScaled(img, 1080);
    }    
    
    /**
     * The parameter, not the static field of the same name, sets the size limit. A failed PNG
     * write is ignored, so the data URI then carries whatever bytes were written, possibly none.
     */
    public static String toPngDataUriScaled(Image img, int defaultSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage bimg = toBufferedImage(img);
        bimg = GraphicsUtil.scaleToFit(bimg, defaultSize);
        try {
            ImageIO.write(bimg, "png", out);
        } catch (Exception ex) {
            // ignore - out does not contain valid PNG
        }
        return "data:image/png;base64," + TextUtils.encodeBase64(out.toByteArray());
    }

    /**
     * Errors are logged and the method returns an empty string instead of a data URI.
     */
    public static String encodeJpegDataUri(Image img, int width) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedImage bimg = toBufferedImage(img);
            bimg = GraphicsUtil.scaleToWidth(bimg, width);
            String type = "jpg";
            // JPEG has no alpha, so transparent or indexed images are first flattened onto white;
            // transparent areas become white.
            if (GraphicsUtil.hasAlpha(bimg) || bimg.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
                BufferedImage bi = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D ig2 = (Graphics2D) bi.getGraphics();
                ig2.setColor(Color.white);
                ig2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                ig2.drawImage(bimg, 0, 0, null);
                ig2.dispose();
                bimg = bi;
            }
            GraphicsUtil.writeJpeg(bimg, out);
            // type is always "jpg", so the result starts with "data:image/jpg;base64,".
            return "data:image/" + type + ";base64," + TextUtils.encodeBase64(out.toByteArray());
        } catch (Exception ex) {
            HgLogger.error(ex);
        }
        return "";
    }

    /*
     * Center image within box of size (w,h). Scale to fit best without
     * changing proportions.
     * @param g2 graphics context to use
     * @param img image to paint
     * @param w width of box
     * @param h height of box
     */
    public static void drawFitted(final Graphics g2, final BufferedImage img, final int w, final int h) {
        double ratio;
        // An image wider in proportion than the box is fitted to the width, otherwise to the
        // height. For example, 300×100 in 150×150 gives ratio 0.5 and is drawn 150×50 at (0, 50).
        if ((double) img.getWidth() / img.getHeight() > (double) w / h) {
            ratio = (double) w / img.getWidth();
        } else {
            ratio = (double) h / img.getHeight();
        }
        g2.drawImage(img, (w - (int) (img.getWidth() * ratio)) / 2, (h - (int) (img.getHeight() * ratio)) / 2, (int) (img.getWidth() * ratio),
            (int) (img.getHeight() * ratio), null);
    }

    public static Color findDarkestColor(final BufferedImage img) {
        // The start value 256 is above any brightness, so the first pixel always replaces white;
        // an image with no pixels returns white.
        Color result = Color.white;
        int brightness = 256;
        final int w = img.getWidth();
        final int h = img.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int bgrColor = img.getRGB(x, y);
                final int r = (bgrColor >> 16) & 0xFF;
                final int g = (bgrColor >> 8) & 0xFF;
                final int b = bgrColor & 0xFF;
                // The strict comparison keeps the first darkest pixel in row order when several
                // tie; new Color(int) drops its alpha.
                if ((r * 77 + g * 151 + b * 28) >> 8 < brightness) {
                    brightness = (r * 77 + g * 151 + b * 28) >> 8;
                    result = new Color(img.getRGB(x, y));
                }
            }
        }
        return result;
    }

    public static Shape traceShape(final BufferedImage img, final int threshold) {
        // A null image yields an empty path, not null.
        if (img == null) {
            return new GeneralPath();
        }
        File cacheFile = null;
        try {
            // The cache key is the threshold followed by the encoded image, Base32-encoded into a
            // file name under the temp path's "shape/" folder. Different thresholds on the same
            // image therefore get separate entries.
            ByteCollector bc = new ByteCollector();
            bc.write(threshold);
            // PNG is chosen when the colour model has alpha, JPEG otherwise; the encoding only
            // serves as the key and is not stored.
            ImageIO.write(img, img.getColorModel().hasAlpha() ? "png" : "jpeg", bc);
            cacheFile = new File(SysMgr.getTmpPath() + "shape/" + TextUtils.base32Encode(bc.toByteArray()));
            if (cacheFile.exists()) {
                // A cache hit returns the parsed stored shape and skips tracing.
                return ShapeConverter.parse(StreamUtil.readString(new FileInputStream(cacheFile)));
            }
        } catch (Exception ex) {
            HgLogger.error(ex);
        }
        // Tracing runs on a cache miss and also when building the key or reading the cache failed.
        Shape ret = ShapeTracer.trace(img, threshold);
        // Caching is skipped when the key could not be built. Writing to a .tmp file and renaming
        // it keeps other readers from seeing a half-written cache file, and an existing .tmp file
        // means the write is skipped.
        if (cacheFile != null) {
            // write to a temporary file first, then move it into place
            final File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");
            if (!tmpFile.exists()) {
                final File parent = tmpFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                try {
                    final FileWriter writer = new FileWriter(tmpFile);
                    writer.write(ShapeConverter.format(ret));
                    writer.flush();
                    writer.close();
                    tmpFile.renameTo(cacheFile);
                } catch (IOException ex) {
                    try {
                        // A failed write deletes the temporary file so it does not block later
                        // attempts.
                        tmpFile.delete();
                    } catch (Exception ex2) {
                        HgLogger.error(ex2);
                    }
                }
            }
        }
        return ret;
    }


    /** Ensure that image is a bufferedImage.
     *  @param img image to check
     *  @return img itself or a copy of it as buffered image
     */
    public static BufferedImage toBufferedImage(Image img) {
        // A BufferedImage is returned as the same object, not a copy.
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        // image has already been loaded.
        final BufferedImage bufimg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        final Graphics g = bufimg.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, bufimg.getWidth(), bufimg.getHeight());
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bufimg;
    }

    public static BufferedImage renderShape(final Shape s) {
        // Uses a 50-pixel square.
        return renderShape(s, 50);
    }

    /**
     * Render a shape as a thumbnail image.
     * @param s shape to draw
     * @param size image size in pixels
     * @return
     */
    public static BufferedImage renderShape(final Shape s, final int size) {
        final BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = (Graphics2D) img.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        // The usable extent is size - 1 pixels, so the 0.1 outline stays inside the image.
        final int pad = size - 1;

        final Rectangle2D box = s.getBounds2D();


        double scale;
        // pad / pad is 1, so this tests whether the shape is wider than it is tall. For example, a
        // 200×100 shape at size 50 gives pad 49, scale 0.245, about 49×24 pixels, xoffset 0 and
        // yoffset 12.
        if (box.getWidth() / box.getHeight() > (double) pad / pad) {
            scale = pad / box.getWidth();
        } else {
            scale = pad / box.getHeight();
        }
        final int xoffset = (pad - (int) (box.getWidth() * scale)) / 2;
        final int yoffset = (pad - (int) (box.getHeight() * scale)) / 2;

        final Rectangle2D src = s.getBounds2D();
        final AffineTransform sc = new AffineTransform();
        sc.scale(scale, scale);
        final Shape sc1 = sc.createTransformedShape(s);
        // position shape now
        final Rectangle2D dst = sc1.getBounds2D();
        final AffineTransform mv = new AffineTransform();
        // Scaling alone can leave the shape away from the origin, so its scaled bounds are moved
        // to (0,0) plus the centring offsets.
        mv.translate(-dst.getX() + xoffset, -dst.getY() + yoffset);
        final Shape mv2 = mv.createTransformedShape(sc1);

        setRenderingHints(g);
        // Filled with the PaintUtil fill paint, then outlined in black with a 0.1 stroke.
        g.setPaint(PaintUtil.getFillPaint());
        g.fill(mv2);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(0.1f));
        g.draw(mv2);

        g.dispose();
        return img;
    }

    public static BufferedImage flipHorizontal(final BufferedImage img) {
        // Returns a new image of the same type. Column x takes source column width - 1 - x; the
        // vertical flip does the same with rows.
        BufferedImage flipped = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                flipped.setRGB(x, y, img.getRGB(img.getWidth() - x - 1, y));
            }
        }
        return flipped;
    }

    public static BufferedImage flipVertical(final BufferedImage img) {
        BufferedImage flipped = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                flipped.setRGB(x, y, img.getRGB(x, img.getHeight() - y - 1));
            }
        }
        return flipped;
    }

    public static BufferedImage flipBoth(final BufferedImage img) {
        // Flipping both ways gives the image rotated by 180°.
        return flipHorizontal(flipVertical(img));
    }


    public static boolean isPlainPaintName(final String paintName) {
        // False only for names starting with "@p", "@t", "&p" or "&t", with or without a leading
        // "$"; for example, "$@pdots" gives false. The test is case-sensitive, and its result
        // becomes createTexturePaint's withStroke flag.
        return !paintName.startsWith("$@p") && !paintName.startsWith("@p")
        && !paintName.startsWith("@t") && !paintName.startsWith("$@t")
        && !paintName.startsWith("&p") && !paintName.startsWith("$&p")
        && !paintName.startsWith("&t") && !paintName.startsWith("$&t");
    }
    /**
     * Create an image filled with the given image reference as texture.
     * @param f image reference
     * @param stretch fill mode
     * @param width image width
     * @param height image height
     */
    public static BufferedImage createPatternImage(final String f, final String stretch, final int width, final int height) {
        // The reference is resolved without a document context. The paint is laid over white on an
        // RGB canvas, so transparent parts of the tile show white, and penWidth is 0.
        final BufferedImage img = resolveImage(null, f);
        final TexturePaint paint = createTexturePaint(img, stretch, width, height, 0, isPlainPaintName(f), f);
        final BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = (Graphics2D) target.getGraphics();
        g2.setPaint(Color.white);
        g2.fillRect(0, 0, width, height);
        g2.setPaint(paint);
        g2.fillRect(0, 0, width, height);
        g2.dispose();
        return target;
    }
    public static TexturePaint createTexturePaint(BufferedImage img, String stretch, final int width, final int height, int penWidth, boolean withStroke, final String patternName) {
        // A named pattern takes precedence, and the stretch mode is then ignored. All sizes below
        // use the inner area, width and height minus twice penWidth.
        final PatternPaint pattern = PatternPaint.forName(patternName);
        if (pattern != null) {
            return pattern.createPaint(img, width - (penWidth * 2), height - (penWidth * 2));
        }
        // The mirror mode builds a 2×2 tile of the image and its three flipped versions, then
        // falls through to the repeat mode below.
        if (stretch.equals(ImageElement.FILL_MIRROR)) { 
            // 2 x 2 mirrored tile
            final BufferedImage timage = new BufferedImage(img.getWidth() * 2, img.getHeight() * 2, img.getType());
            Graphics2D g = (Graphics2D) timage.getGraphics();
            g.drawImage(img, null, 0, 0);
            g.drawImage(flipHorizontal(img), null, img.getWidth(), 0);
            g.drawImage(flipVertical(img), null, 0, img.getHeight());
            g.drawImage(flipBoth(img), null, img.getWidth(), img.getHeight());
            g.dispose();
            img = timage;
            stretch = ImageElement.FILL_REPEAT;
        }
        if (stretch.equals(ImageElement.FILL_TILE)) {
            // simply tile, keeping size
            if (!withStroke) {
                // Without withStroke, tiles keep the image's own size and start at the paint
                // origin.
                return new TexturePaint(img, new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight()));
            }
            // align pattern image at multiple of pattern size
            final int kw = width - (penWidth * 2);
            final int kh = height - (penWidth * 2);
            // paint in kacheln
            // kachelw * imgw = kw * patw
            // patw = kachelw * imgw / kw;
            int kachelw = (int) Math.round((double) kw / img.getWidth());
            // At least one tile is used, so an image larger than the inner area is shrunk to fit
            // once.
            if (kachelw <= 0) {
                kachelw = 1;
            }
            final double patw = ((double) kachelw * img.getWidth()) / kw;
            int kacheli = (int) Math.round((double) kh / img.getHeight());
            if (kacheli <= 0) {
                kacheli = 1;
            }
            final double pati = ((double) kacheli * img.getHeight()) / kh;
            return new TexturePaint(img, new Rectangle2D.Double(0, 0, img.getWidth() / patw, img.getHeight() / pati));
        }
        if (stretch.equals(ImageElement.FILL_CENTER)) {
            // An image that fits is centred on a transparent canvas the size of the full width and
            // height; a larger one falls back to the aligned zoom paint.
            if (img.getWidth() <= width - (penWidth * 2) && img.getHeight() <= height - (penWidth * 2)) {
                final BufferedImage tmp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                tmp.getGraphics().drawImage(img, (width - img.getWidth() - (penWidth * 2)) / 2, (height - img.getHeight() - (penWidth * 2)) / 2, null);
                return new TexturePaint(tmp, new Rectangle(0, 0, width, height));
            }
            return createAlignedPaint(img, stretch, width, height, penWidth);
        }
        if (stretch.equals(ImageElement.FILL_ORIGINAL)) {
            // The image is drawn at its native size from the top-left corner and clipped to the
            // area.
            final BufferedImage tmp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            tmp.getGraphics().drawImage(img, 0, 0, null);
            return new TexturePaint(tmp, new Rectangle(0, 0, width, height));
        }
        if (stretch.startsWith(ImageElement.FILL_ZOOM)) {
            return createAlignedPaint(img, stretch, width, height, penWidth);
        }
        if (stretch.equals(ImageElement.FILL_REPEAT)) {
            // The repeat mode uses a PatternPaint with an empty name.
            return new PatternPaint("").createPaint(img, width - (penWidth * 2), height - (penWidth * 2));
        }
        // Any other mode stretches the image once across the inner area, ignoring its aspect
        // ratio.
        return new TexturePaint(img, new Rectangle(0, 0, width - (penWidth * 2), height - (penWidth * 2)));        
    }
    private static TexturePaint createAlignedPaint(BufferedImage img, final String stretch, final int width, final int height, int penWidth) {
        double scale;
        // The image is scaled to fit the inner area while keeping its aspect ratio, then centred.
        if ((double) img.getWidth() / img.getHeight() > (double) width / height) {
            scale = (double) (width - (penWidth * 2)) / img.getWidth();
        } else {
            scale = (double) (height - (penWidth * 2)) / img.getHeight();
        }
        BufferedImage tmp2 = new BufferedImage(width - (penWidth * 2), height - (penWidth * 2), BufferedImage.TYPE_INT_ARGB);
        int x = ((width - (penWidth * 2)) - (int) (img.getWidth() * scale)) / 2;
        int y = ((height - (penWidth * 2)) - (int) (img.getHeight() * scale)) / 2;
        // Only the first matching suffix applies. "left" and "top" move the image to that edge,
        // while "right" and "bottom" double the centring gap to push it to the far edge. For
        // example, with an inner 200×100 area and a 100×100 image, x = 50 becomes 100 for "right".
        if (stretch.endsWith("left")) {
            x = 0;
        } else if (stretch.endsWith("top")) {
            y = 0;
        } else if (stretch.endsWith("right")) {
            x *= 2;
        } else if (stretch.endsWith("bottom")) {
            y *= 2;
        }
        tmp2.getGraphics().drawImage(img, x, y, (int) (img.getWidth() * scale), (int) (img.getHeight() * scale), null);
        return new TexturePaint(tmp2, new Rectangle(0, 0, tmp2.getWidth(), tmp2.getHeight()));
    }

    public static String toAsciiArt(final BufferedImage imgp, String chars, final int targetWidth) {
        if (chars == null || chars.length() == 0) {
            // The default ramp runs from dark to light, so darker pixels get denser characters.
            chars = "Oo:. ";
        }
        BufferedImage img = imgp;
        // Any width other than the current one, larger or smaller, triggers a rescale onto white,
        // which also flattens transparency.
        if (targetWidth > 0 && targetWidth != img.getWidth()) {
            // scale to the requested width
            final double scale = (double) targetWidth / img.getWidth();
            BufferedImage newImg = new BufferedImage((int) (img.getWidth() * scale), (int) (img.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g2d = (Graphics2D) newImg.getGraphics();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, newImg.getWidth(), newImg.getHeight());
            g2d.drawImage(img, 0, 0, newImg.getWidth(), newImg.getHeight(), null);
            g2d.dispose();
            img = newImg;
        }
        final StringBuffer result = new StringBuffer();
        // Each text line stands for two pixel rows and samples the lower one, row i + 1. An odd
        // final row is dropped, and a one-row image gives an empty string.
        for (int i = 0; i + 1 < img.getHeight(); i += 2) {
            if (i > 0) {
                result.append("\n");
            }
            for (int j = 0; j < img.getWidth(); j++) {
                final int c = img.getRGB(j, i + 1);
                final int red = (c >> 16) & 0xFF;
                final int green = (c >> 8) & 0xFF;
                final int blue = c & 0xFF;
                final int val = (red * 77 + green * 151 + blue * 28) >> 8;
                // val is at most 255, so the index stays below the ramp length. With the default
                // ramp, val 0 gives 'O' and val 255 gives index 4, a space.
                final int index = (int) ((val / 256.0d) * chars.length());
                result.append(chars.charAt(index));
            }
        }

        return result.toString();
    }

    public static boolean canWriteFormat(String format) {
        // True when ImageIO has at least one writer registered for the format name.
        return ImageIO.getImageWritersByFormatName(format).hasNext();
    }
    public static int pickImageType(String encodeAs, int bpp) {
        int type;
        // Bits per pixel map to a type: 2 gives binary, 4 indexed, 8 grey and 16 RGB 565. 32 gives
        // ARGB only for png or gif (case-insensitive), and every other value, for example 24,
        // gives INT_RGB. encodeAs is only consulted when bpp is 32.
        if (bpp == 2) {
            type = BufferedImage.TYPE_BYTE_BINARY;
        } else if (bpp == 4) {
            type = BufferedImage.TYPE_BYTE_INDEXED;
        } else if (bpp == 8) {
            type = BufferedImage.TYPE_BYTE_GRAY;
        } else if (bpp == 16) {
            type = BufferedImage.TYPE_USHORT_565_RGB;
        } else if (bpp == 32 && (encodeAs.equalsIgnoreCase("png") || encodeAs.equalsIgnoreCase("gif"))) {
            type = BufferedImage.TYPE_INT_ARGB;
        } else {
            type = BufferedImage.TYPE_INT_RGB;
        }
        return type;
    }  

    
}
