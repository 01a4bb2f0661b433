/*
 * Wraps another Applyable and remembers the images it returns, keyed by element, so repeated
 * requests skip the delegate.
 */
package com.report.doc;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class CachedImageProvider implements Applyable {
	private Applyable delegate;
	private int cacheSize;
	private HashMap cache = new HashMap();
	
	public CachedImageProvider(Applyable delegate, int cacheSize) {
		this.delegate = delegate;
		this.cacheSize = cacheSize;
	}
	
	public CachedImageProvider(Applyable delegate) {
		this(delegate, 20);
	}
	
	public BufferedImage getImage(Object element) {
		if (cache.containsKey(element)) {
			return (BufferedImage) cache.get(element);
		}
		
		BufferedImage image = delegate.getImage(element);
		// The whole map is dropped at once, and only after it holds more than cacheSize entries;
		// null images are never stored.
		if (cache.size() > cacheSize) {
			cache.clear();
		}
		if (image != null) {
			cache.put(element, image);
		}
		return image;
	}
}
