package com.report.doc;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * An image (tag "img"): from a path or URL in src, or embedded as a data URI in imageData.
 */
public class ImageElement extends DocElement {
	/** fit modes */
	public static final String FILL_ZOOM = "zoom", FILL_CENTER = "center", FILL_TILE = "tile", FILL_REPEAT = "repeat",
			FILL_MIRROR = "mirror", FILL_ORIGINAL = "original";
	/** the property panel's draw types; ADJUST fits keeping the aspect, a side name may follow */
	public static final String ZOOM = FILL_ZOOM, REPEAT = FILL_REPEAT, CENTER = FILL_CENTER, FACT = "fact",
			ADJUST = "adjust", GRID_9 = "grid9", CORNER_4 = "corner4";
	public String src;
	public String imageData;
	/** "zoom", "fill", "center", ... */
	public String fitMode;
	/** image filter, "" for none; picture shown when src cannot be read */
	public String effect, fallback;
	/** the loaded image, kept once read */
	public BufferedImage image;

	public ImageElement(DocumentContext context) {
		super(context);
	}

	public ImageElement(DocumentContext context, HashMap map) {
		super(context, map);
	}

	protected void setDefaults() {
		super.setDefaults();
		type = "img";
		src = "";
		imageData = "";
		fitMode = FILL_ZOOM;
		effect = "";
		fallback = "";
	}

	public void loadFrom(HashMap map) {
		super.loadFrom(map);
		if (map.containsKey("src") || map.containsKey("data")) {
			image = null;
		}
		src = MapUtil.getString(map, "src", src);
		imageData = MapUtil.getString(map, "data", imageData);
		fitMode = MapUtil.getString(map, "drawType", fitMode);
		effect = MapUtil.getString(map, "effect", effect);
		fallback = MapUtil.getString(map, "fallback", fallback);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("src", src);
		map.put("data", imageData);
		map.put("drawType", fitMode);
		map.put("effect", effect);
		map.put("fallback", fallback);
		map.putAll(extraParams);
		return map;
	}

	/**
	 * The embedded image if there is one, else the one src names, else the fallback; null when none reads.
	 */
	public BufferedImage getImage() {
		if (image == null) {
			String path = imageData.length() > 0 ? imageData : src;
			if (path.length() > 0) {
				image = GraphicsUtil.resolveImage(context, path);
			}
			if (image == null && fallback.length() > 0) {
				image = GraphicsUtil.resolveImage(context, fallback);
			}
		}
		return image;
	}

	/**
	 * An auto-sized image takes the size of its picture.
	 */
	public void measure() {
		if (sizeMode != null && sizeMode.startsWith("auto") && getImage() != null) {
			width = image.getWidth();
			height = image.getHeight();
		}
	}

	protected void setSrc(String value) {
		src = value;
		image = null;
	}

	/** The image, with its effect, over the box as its draw type places it, then the rest of the content. */
	public void paintContent(Graphics2D g) {
		BufferedImage img = getImage();
		if (img != null) {
			ImagePreview.drawScaled(g, GraphicsUtil.applyEffect(img, effect, src), fitMode, width, height);
		}
		super.paintContent(g);
	}
}
