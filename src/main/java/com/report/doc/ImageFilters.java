package com.report.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * The image filters (com.hg.xdoc.XImgFilter) added beside the built-in ones.
 */
public class ImageFilters {
	public static List filters = new ArrayList();
}
