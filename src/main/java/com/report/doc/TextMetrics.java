package com.report.doc;

import java.awt.font.FontRenderContext;

/**
 * The font render context that text outlines and measurements share.
 */
public class TextMetrics {
	public static final FontRenderContext FRC = new FontRenderContext(null, true, false);
}
