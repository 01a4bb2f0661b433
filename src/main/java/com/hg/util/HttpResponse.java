package com.hg.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.zip.GZIPInputStream;

/**
 * The body of an HTTP response with its file name, format and charset.
 */
public class HttpResponse {
	private final HttpURLConnection conn;

	public HttpResponse(HttpURLConnection conn) {
		this.conn = conn;
	}

	public InputStream getInputStream() throws IOException {
		InputStream in = conn.getInputStream();
		if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
			in = new GZIPInputStream(in);
		return in;
	}

	/** The file name of Content-Disposition, else the last part of the URL's path. */
	public String getFileName() {
		String cd = conn.getHeaderField("Content-Disposition");
		if (cd != null) {
			int p = cd.toLowerCase().indexOf("filename=");
			if (p >= 0) {
				String name = cd.substring(p + 9).trim();
				int semi = name.indexOf(';');
				if (semi >= 0)
					name = name.substring(0, semi);
				return name.replace("\"", "").trim();
			}
		}
		String path = conn.getURL().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			return name;
		}
	}

	/** The extension of the file name, else the subtype of the content type: "pdf", "html". */
	public String getFormat() {
		String name = getFileName();
		if (name.lastIndexOf('.') >= 0)
			return FileUtils.getExtension(name);
		String type = conn.getContentType();
		if (type == null)
			return "";
		int semi = type.indexOf(';');
		if (semi >= 0)
			type = type.substring(0, semi);
		String sub = type.substring(type.indexOf('/') + 1).trim().toLowerCase();
		if (sub.startsWith("x-"))
			sub = sub.substring(2);
		if (sub.endsWith("+xml"))
			sub = "xml";
		return sub.equals("plain") ? "txt" : sub;
	}

	/** The charset of the content type, "" if none. */
	public String getCharset() {
		String type = conn.getContentType();
		return type == null ? "" : DataUri.charsetOf(type);
	}
}
