package com.report.doc;

import java.awt.image.BufferedImage;

/**
 * Renders images by name at a requested size.
 */
public class PageImageProvider {
    /**
     * @param fileName name of the image
     * @return the rendered image
     */
    public BufferedImage renderImage(String fileName,
            int width, int height) {
        // Passes the requested width and height to ImageLoader unchanged.
        return ImageLoader.renderThumbnail(fileName, width, height);
    }
}
