/*
 * A static block builds a fixed table from extensions to media types, once, by splitting the
 * comma-separated pairs at their '='. Lookups fall back to application/octet-stream.
 */
package com.hg.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Media types of file extensions.
 */
public class MimeTypes {
	private static final Map types = new HashMap();
	static {
		String[] pairs = ("png=image/png,jpg=image/jpeg,jpeg=image/jpeg,gif=image/gif,bmp=image/bmp,"
				+ "svg=image/svg+xml,webp=image/webp,tif=image/tiff,tiff=image/tiff,ico=image/x-icon,"
				+ "pdf=application/pdf,xml=text/xml,html=text/html,htm=text/html,txt=text/plain,"
				+ "csv=text/csv,css=text/css,js=application/javascript,json=application/json,"
				+ "zip=application/zip,xdoc=application/xml,"
				+ "doc=application/msword,xls=application/vnd.ms-excel,ppt=application/vnd.ms-powerpoint,"
				+ "docx=application/vnd.openxmlformats-officedocument.wordprocessingml.document,"
				+ "xlsx=application/vnd.openxmlformats-officedocument.spreadsheetml.sheet,"
				+ "pptx=application/vnd.openxmlformats-officedocument.presentationml.presentation,"
				+ "rtf=application/rtf,ofd=application/ofd,ttf=font/ttf,otf=font/otf,"
				+ "woff=font/woff,mp3=audio/mpeg,mp4=video/mp4").split(",");
		for (int i = 0; i < pairs.length; i++) {
			int p = pairs[i].indexOf('=');
			types.put(pairs[i].substring(0, p), pairs[i].substring(p + 1));
		}
	}

	/** The media type of an extension or file name; a media type is returned as it is. */
	public static String typeOf(String name) {
		if (name == null)
			return "application/octet-stream";
		// Text with a slash after its first character is returned as it is when it has no dot or
		// is one of the table's values, so "application/vnd.ms-excel" comes back unchanged. A path
		// such as "a/b.pdf" goes on to the extension lookup.
		if (name.indexOf('/') > 0 && (name.indexOf('.') < 0 || types.containsValue(name)))
			return name;
		// The extension is the text after the last dot, lowercased; a name without a dot is used
		// whole, so "PDF" and "x.PDF" both give application/pdf.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = (String) types.get(ext);
		return type != null ? type : "application/octet-stream";
	}
}
