package com.report.doc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * Reads one XHTML page of an e-book. The markup goes through HtmlImporter; image sources are
 * made absolute against the page's folder, so the loader can still read them.
 */
public class XhtmlPageReader {

	public static DocumentContext read(String path) throws Exception {
		Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
		DocumentContext context;
		try {
			context = HtmlImporter.parse(reader);
		} finally {
			reader.close();
		}
		resolveImages(context.primaryLayers, new File(path).getParentFile());
		return context;
	}

	private static void resolveImages(List items, File dir) {
		for (int i = 0; i < items.size(); i++) {
			Object o = items.get(i);
			if (o instanceof ImageElement) {
				ImageElement img = (ImageElement) o;
				if (img.src != null && img.src.length() > 0 && img.src.indexOf(':') < 0)
					img.src = new File(dir, img.src).getAbsolutePath();
			}
			if (o instanceof Item)
				resolveImages(((Item) o).children, dir);
		}
	}
}
