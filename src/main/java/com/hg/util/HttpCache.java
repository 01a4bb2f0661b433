/*
 * Caches HTTP response bodies on disk, one file per URL, for a connection that has not been sent
 * yet. The constructor looks up the cache file. If its stored expiration is still ahead, the body
 * is served from disk; otherwise conditional request headers are added, so it must run before the
 * connection connects. openStream then returns either the cached body, or the network body after
 * copying it into a new cache file. Each cache file starts with a writeUTF JSON header
 * (expiration, ETag, Last-Modified, file name, format, charset, URL), followed by the raw body.
 */
package com.hg.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HttpCache {

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		HttpCache.enabled = enabled;
	}

	/**
	 * Process-wide switch shared by every instance; false until setEnabled changes it.
	 */
	private static boolean enabled = false;
	private HttpURLConnection conn;
	/**
	 * Set only by the constructor, when the stored expiration is later than the current time.
	 */
	private boolean fromCache;
	/**
	 * Opened whenever a cache file exists. After the constructor reads the header, it is
	 * positioned at the start of the stored body.
	 */
	private FileInputStream cachedStream = null;
	private File cacheFile;
	protected String getCacheDir() {
		return SysMgr.getTmpPath() + "http";
	}
	private String fileName = null;
	private String format = null;
	private String charset = null;

	public HttpCache(HttpURLConnection conn) throws Exception {
		this.conn = conn;

		URL url = conn.getURL();
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digestBytes = md.digest(url.toString().getBytes());
		// The file name is the base32 text of the MD5 digest of the full URL string, so identical
		// URL strings share one cache file.
		cacheFile = new File(getCacheDir() + "/" + TextUtils.base32Encode(digestBytes));
		if(cacheFile.exists()) {
			cachedStream = new FileInputStream(cacheFile);

			// modified etag expirat  fileName  format charset
			DataInputStream ds = new DataInputStream(cachedStream);
			// readUTF consumes the two-byte length prefix and the JSON text, leaving the stream at
			// the body.
			String json = ds.readUTF();
			Map headers = JsonUtil.parseMap(json);
			fileName = MapUtil.getString(headers, "fileName");
			format = MapUtil.getString(headers, "format");
			charset = MapUtil.getString(headers, "charset");
			// The expiration is epoch milliseconds; a missing value defaults to 0, which is never
			// in the future, so the entry is treated as stale.
			if(new Date().getTime() < MapUtil.getLong(headers, "expirat", 0L)) {
				fromCache = true;
			} else {
				String etag = MapUtil.getString(headers, "etag");
				// Revalidation headers are sent only when an ETag was stored. They must be added
				// before the connection is opened, because HttpURLConnection rejects request
				// properties once connected.
				if(etag.length() > 0) {
					conn.addRequestProperty("If-None-Match", etag);
					conn.addRequestProperty("If-Modified-Since", MapUtil.getString(headers, "modified"));
				}
			}

		}
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public InputStream openStream() throws IOException {
		if(fromCache) {
			// Touching the modification time records when the entry was last served.
			cacheFile.setLastModified(System.currentTimeMillis());
			return cachedStream;
		}

		HttpResponse res = new HttpResponse(conn);
		InputStream rawStream = res.getInputStream();
		InputStream resultStream = null;
		// A 304 reply confirms the stored copy, so the empty network body is closed and the cached
		// stream, already past its header, is returned.
		if(conn.getResponseCode() == 304) {
			rawStream.close();
			cacheFile.setLastModified(System.currentTimeMillis());
			return cachedStream;
		} else {
			// The stale cache stream is closed before its file is deleted and replaced below.
			if(cachedStream != null)
				cachedStream.close();

			// Metadata now comes from the fresh response, replacing any values read from the cache
			// header.
			fileName = res.getFileName();
			format = res.getFormat();
			charset = res.getCharset();

			String etag = getHeader("Etag");
			String modified = getHeader("Last-Modified");
			String maxAge = getHeader("Cache-Control");
			long expirat = 0;
			// The expiration is max-age seconds from now when Cache-Control starts with
			// "max-age". Otherwise it stays 0, and storing needs an ETag.
			if(maxAge.startsWith("max-age")) {
				// For example, "max-age=3600, public" gives the text after '=' as "3600, public".
				// Splitting on ',' leaves "3600", so the expiration becomes now + 3,600,000 ms.
				expirat = new Date().getTime() + 1000L * NumberUtil.parseInt(maxAge.substring(maxAge.indexOf('=') + 1).split(",")[0]);
			}
			// A response is stored only if it has an ETag or a max-age still in the future. For
			// example, "max-age=0" without an ETag gives expirat equal to now, which is not later
			// than now, so nothing is written.
			if((etag.length() > 0 || (new Date().getTime() < expirat))) {
				// If the old cache file exists and cannot be deleted, nothing is cached and the
				// raw network stream is returned.
				if(!cacheFile.exists() || cacheFile.delete()) {
					File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");
					// The body is written to a ".tmp" sibling and renamed afterwards. If that
					// temporary file already exists, caching is skipped and the raw stream is
					// returned.
					if(!tmpFile.exists()) {
						File folder = tmpFile.getParentFile();
						if(!folder.exists())
							folder.mkdirs();
						FileOutputStream fs = new FileOutputStream(tmpFile);
						DataOutputStream ds = new DataOutputStream(fs);

						// modified etag expirat  fileName  format charset
						Map headers = new HashMap();
						// The expiration is stored as text; the constructor reads it back with
						// MapUtil.getLong.
						headers.put("expirat", String.valueOf(expirat));
						headers.put("etag", etag);
						headers.put("modified", modified);
						headers.put("fileName", fileName);
						headers.put("format", format);
						headers.put("charset", charset);
						headers.put("url", conn.getURL().toString());
						String json = JsonUtil.toJson(headers);
						ds.writeUTF(json);

						// Flushing first makes size() cover every header byte (the two-byte length
						// plus the UTF text), which is the offset skipped when the file is
						// reopened.
						ds.flush();
						long sizeWritten = ds.size();
						try {
							// This consumes the whole network body into the temporary file, so the
							// caller must read from the reopened cache file instead.
							copyStream(rawStream, ds);
							tmpFile.renameTo(cacheFile);
							resultStream = new FileInputStream(cacheFile);
							// Skipping the header bytes leaves the returned stream at the start of
							// the body.
							resultStream.skip(sizeWritten);
						} catch(IOException e) {
							// On a copy failure, the partial temporary file is closed and deleted
							// and the network stream is closed before the error is rethrown.
							try {
								fs.close();
								tmpFile.delete();
								rawStream.close();
							} catch(Exception ee) {
								HgLogger.error(ee);
							}
							throw e;
						}
					}
				}
			}
		}

		// Falls back to the network stream whenever nothing was written to disk.
		return resultStream != null ? resultStream : rawStream;
	}

	/**
	 * This is an overridable hook; the body copy is capped by wrapping the input in
	 * LimitedInputStream with DataUri.MAX_SIZE.
	 */
	protected void copyStream(InputStream in, OutputStream out) throws IOException {
		StreamUtil.copy(new LimitedInputStream(in, DataUri.MAX_SIZE), out, true);
	}

	/**
	 * A missing header yields "", so callers can use length() and startsWith() without null
	 * checks.
	 */
	private String getHeader(String name) {
		String value = conn.getHeaderField(name);
		return value != null ? value : "";
	}

	/**
	 * The value comes from the cache header until openStream receives a non-304 response; null
	 * becomes "".
	 */
	public String getFormat() {
		return format != null ? format : "";
	}

	public String getCharset() {
		return charset != null ? charset : "";
	}

	public String getFileName() {
		return fileName != null ? fileName : "";
	}
}
