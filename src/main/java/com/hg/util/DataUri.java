package com.hg.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A location that can be read: a file path, a file:, http(s):, data: URI, or a class resource
 * written "class://ClassName/path" (the path is looked up on the class path).
 */
public class DataUri {
	/** The largest body that is read from the network. */
	public static long MAX_SIZE = 100L * 1024 * 1024;

	private final String uri;
	private String contentType = "";

	public DataUri(String uri) {
		this.uri = uri;
	}

	public InputStream openStream() throws IOException {
		if (isDataUri(uri)) {
			int comma = uri.indexOf(',');
			contentType = comma > 5 ? uri.substring(5, comma) : "";
			return new ByteArrayInputStream(StreamUtil.decodeDataUrl(uri));
		}
		if (uri.startsWith("class://")) {
			String path = uri.substring("class://".length());
			path = path.substring(path.indexOf('/') + 1);
			InputStream in = DataUri.class.getClassLoader().getResourceAsStream(path);
			if (in == null)
				throw new FileNotFoundException(uri);
			return in;
		}
		if (uri.startsWith("file:"))
			return new FileInputStream(new File(URI.create(uri)));
		if (isUrl(uri)) {
			URLConnection conn = new URL(uri).openConnection();
			if (conn instanceof HttpURLConnection) {
				applyDefaults((HttpURLConnection) conn);
				if (HttpCache.isEnabled()) {
					try {
						HttpCache cache = new HttpCache((HttpURLConnection) conn);
						InputStream in = cache.openStream();
						contentType = MimeTypes.typeOf(cache.getFormat())
								+ (cache.getCharset().length() > 0 ? "; charset=" + cache.getCharset() : "");
						return in;
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
			}
			contentType = NumberUtil.toText(conn.getContentType());
			return conn.getInputStream();
		}
		return new FileInputStream(uri);
	}

	public InputStream getInputStream() throws FileNotFoundException {
		try {
			return openStream();
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw (FileNotFoundException) new FileNotFoundException(uri).initCause(e);
		}
	}

	/** Writes to the file that the location names, making its folder. */
	public OutputStream getOutputStream() throws FileNotFoundException {
		File file = uri.startsWith("file:") ? new File(URI.create(uri)) : new File(uri);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	/** The media type once the stream is open, else the extension of the location. */
	public String mimeType() {
		if (contentType.length() > 0) {
			int p = contentType.indexOf(';');
			return (p >= 0 ? contentType.substring(0, p) : contentType).trim();
		}
		return FileUtils.getExtension(uri);
	}

	/** The charset that the server named for the content, "" if none. */
	public String getCharset() {
		return charsetOf(contentType);
	}

	/** The charset parameter of a content type, up to the next parameter; "" if none. */
	public static String charsetOf(String contentType) {
		int p = contentType.toLowerCase().indexOf("charset=");
		String cs = p >= 0 ? contentType.substring(p + 8) : "";
		int e = cs.indexOf(';');
		return (e >= 0 ? cs.substring(0, e) : cs).replace("\"", "").trim();
	}

	public static void applyDefaults(HttpURLConnection conn) {
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; XDoc)");
	}

	/** The response body as text. */
	public static Object fetch(String url, String method, String charset, HashMap params) throws Exception {
		ResponseBodyReader reader = new ResponseBodyReader();
		fetchTo(url, method, charset, params, reader);
		return reader.getBody();
	}

	/**
	 * Sends the params, form-encoded in the charset (UTF-8 if empty), in the query of a GET or
	 * as the body of another method, and hands the connection to the handler.
	 */
	public static void fetchTo(String url, String method, String charset, HashMap params,
			ConnectionHandler handler) throws Exception {
		String cs = charset == null || charset.length() == 0 ? "UTF-8" : charset;
		StringBuffer query = new StringBuffer();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(String.valueOf(e.getKey()), cs)).append('=')
					.append(URLEncoder.encode(NumberUtil.toText(e.getValue()), cs));
		}
		String m = method == null || method.length() == 0 ? "GET" : method.toUpperCase();
		boolean get = m.equals("GET");
		String target = url;
		if (get && query.length() > 0)
			target = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		applyDefaults(conn);
		conn.setRequestMethod(m);
		try {
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + cs);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(query.toString().getBytes(cs));
				} finally {
					out.close();
				}
			}
			handler.handle(conn);
		} finally {
			conn.disconnect();
		}
	}

	/** A scheme followed by "://", such as http://, ftp:// or file://. */
	public static boolean isUrl(String s) {
		return s != null && s.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}

	/** An http or https address. */
	public static boolean isLink(String s) {
		String l = s == null ? "" : s.toLowerCase();
		return l.startsWith("http://") || l.startsWith("https://");
	}

	public static boolean isDataUri(String s) {
		return s != null && s.startsWith("data:");
	}

	/** Forward slashes and a closing "/". */
	public static String normalizePath(String path) {
		String p = path.replace('\\', '/');
		return p.endsWith("/") ? p : p + "/";
	}
}
