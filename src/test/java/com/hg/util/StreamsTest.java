/*
 * Tests the stream and file helpers. A FileStore over a temporary folder is made to write, list
 * with a name filter, limit and offset, read, measure, delete, and refuse paths that contain "..".
 * An HttpCache is run against a local HttpServer, which records every request it receives: an ETag
 * reply must be revalidated, while a max-age reply must be served from disk on a second fetch.
 * LimitedInputStream's limit and reset are checked, as are StreamUtil's charset detection, data
 * URL encoding and decoding, and its zip round trip.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.data.RowSet;
import com.report.doc.DocumentContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StreamsTest {
	/**
	 * Each test gets a fresh folder, deleted afterwards, so files written by one test are never
	 * seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileStoreListsReadsWritesAndRefusesParentPaths() throws Exception {
		FileStore fs = new FileSystemImpl();
		// Paths are built by plain concatenation, so the root needs its trailing separator.
		String root = tmp.getRoot().getPath() + "/";
		// The names are written out of order, so the listing's sorting shows: a.xdoc must come
		// back first although b.xdoc was written first.
		for (String name : new String[] {"b.xdoc", "a.xdoc", "c.txt"}) {
			OutputStream out = fs.openOutput(root + name);
			// Each file holds its own name, so c.txt is 5 bytes long, as checked below.
			out.write(name.getBytes("UTF-8"));
			out.close();
		}
		// createFile on a name without an extension yields a directory, as the next assertion
		// requires.
		fs.createFile(root + "sub");
		assertTrue(fs.isDirectory(root + "sub"));
		assertFalse(fs.isDirectory(root + "a.xdoc"));

		// The ".xdoc" filter keeps a.xdoc and b.xdoc and drops c.txt, so exactly 2 rows remain,
		// sorted by name.
		RowSet files = fs.listRows(false, root, 10, 0, ".xdoc");
		assertEquals(2, files.size());
		assertEquals("a.xdoc", files.get(0).getString("NAME"));
		// two files from the second on, as FileStore declares: limit, then offset
		assertEquals(2, fs.listRows(false, root, 2, 1, "").size());
		// With true the listing returns directories, and "sub" is the only one.
		assertEquals("sub", fs.listRows(true, root, 10, 0, "").get(0).getString("NAME"));
		assertEquals("c.txt", StreamUtil.readString(fs.openInput(root + "c.txt")));
		// The length is 5 because "c.txt" in UTF-8 is 5 bytes.
		assertEquals(5, fs.length(root + "c.txt"));

		// After delete, exists2 reports the file as gone.
		fs.delete(root + "c.txt");
		assertFalse(fs.exists2(root + "c.txt"));
		try {
			// "sub/../a.xdoc" would resolve to a file that exists, so the exception must come from
			// the ".." segment and not from a missing file.
			fs.openInput(root + "sub/../a.xdoc");
			fail();
		} catch (InvalidPathException e) {
		}
	}

	@Test
	public void httpResponsesAreCachedOnDisk() throws Exception {
		// setProperty returns the old value, which the finally block puts back; until then the
		// temporary directory is a fresh, empty folder.
		String oldTmp = System.setProperty("java.io.tmpdir", tmp.newFolder("cache").getPath());
		// Each entry is the request path plus its If-None-Match header, or "null" when the header
		// is absent, so the final check shows exactly which requests reached the server.
		final List<String> seen = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				seen.add(path + " " + ex.getRequestHeaders().getFirst("If-None-Match"));
				// Only a /tag request that carries the ETag "v1" gets 304 with no body, since a
				// length of -1 sends no body.
				if (path.equals("/tag") && "\"v1\"".equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
					ex.sendResponseHeaders(304, -1);
					ex.close();
					return;
				}
				byte[] body = ("body of " + path).getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				// /tag replies carry an ETag, so the client has to revalidate them; every other
				// path gets max-age=600, so a second fetch may skip the server.
				if (path.equals("/tag"))
					ex.getResponseHeaders().set("ETag", "\"v1\"");
				else
					ex.getResponseHeaders().set("Cache-Control", "max-age=600");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The first pass fills the cache and the second pass must be answered from it.
			for (int i = 0; i < 2; i++) {
				HttpCache tagged = new HttpCache((HttpURLConnection) new URL(base + "/tag").openConnection());
				assertEquals("body of /tag", StreamUtil.readString(tagged.openStream()));
				// On the second pass the 304 reply has no Content-Type, so both the charset and
				// the body have to come from the cached copy.
				assertEquals("utf-8", tagged.getCharset());
				HttpCache aged = new HttpCache((HttpURLConnection) new URL(base + "/aged.txt").openConnection());
				// isFromCache is false on the first pass and true on the second, because max-age
				// keeps the stored copy fresh.
				assertEquals(i == 1, aged.isFromCache());
				assertEquals("body of /aged.txt", StreamUtil.readString(aged.openStream()));
				// The file name is the last segment of the URL path.
				assertEquals("aged.txt", aged.getFileName());
			}
			// The three entries trace both passes: /tag and /aged.txt each fetched once with no
			// header, then /tag revalidated with "v1". /aged.txt does not appear a second time.
			assertEquals("[/tag null, /aged.txt null, /tag \"v1\"]", seen.toString());
		} finally {
			server.stop(0);
			// The temporary directory property is restored even when an assertion fails, so later
			// tests see the usual location.
			System.setProperty("java.io.tmpdir", oldTmp);
		}
	}

	@Test
	public void limitedStreamStopsPastItsLimit() throws Exception {
		// The limit is 4 bytes over a 6-byte source.
		LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4);
		assertEquals(3, in.read(new byte[3]));
		// reset rewinds both the source and the byte count. The next read therefore returns a full
		// 4 bytes, where 3 + 4 = 7 would have passed the limit.
		in.reset();
		assertEquals(4, in.read(new byte[4]));
		try {
			// A fifth byte is refused with StreamLimitException, even though the source still
			// holds two more.
			in.read();
			fail();
		} catch (StreamLimitException e) {
		}
	}

	@Test
	public void readersDetectCharsetsAndDataUrlsRoundTrip() throws Exception {
		// The same text is encoded three ways below, and readString must find each charset without
		// being told it.
		String text = "\u4e2d\u6587\u6587\u6863\uff0c\u6570\u636e\u7ed1\u5b9a\u548c\u62a5\u8868\u8bbe\u8ba1";
		// GBK bytes carry no byte order mark, so this case rests on detection from the bytes
		// alone.
		assertEquals(text, StreamUtil.readString(new ByteArrayInputStream(text.getBytes("GBK"))));
		assertEquals(text, StreamUtil.readString(new ByteArrayInputStream(text.getBytes("UTF-8"))));
		// The UTF-16LE bytes start with a byte order mark, which must not appear in the text that
		// is read back.
		byte[] bom = ("\ufeff" + text).getBytes("UTF-16LE");
		assertEquals(text, StreamUtil.readString(new ByteArrayInputStream(bom)));

		File f = tmp.newFile("note.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("hello, data".getBytes("UTF-8"));
		out.close();
		// The media type comes from the file's ".txt" extension, and the content is
		// base64-encoded.
		String url = StreamUtil.toDataUrl(f.getPath());
		assertEquals("data:text/plain;base64,aGVsbG8sIGRhdGE=", url);
		assertEquals("hello, data", new String(StreamUtil.decodeDataUrl(url), "UTF-8"));
		// A data URL without ";base64" is percent-decoded, so %20 becomes a space.
		assertEquals("a b", new String(StreamUtil.decodeDataUrl("data:text/plain,a%20b"), "UTF-8"));
		// The text is zipped as entry a.txt into a data URL, then unzipped back to its bytes.
		InputStream zipped = new ByteArrayInputStream(StreamUtil.unzipDataUrl(
				StreamUtil.zipToDataUrl(new ByteArrayInputStream("zip me".getBytes()), "a.txt")));
		assertEquals("zip me", StreamUtil.readString(zipped));
		// a data source read from a data URL in the charset it names
		DocumentContext data = new DocumentContext();
		// The "JSON:" prefix makes the source a JSON document, here held in a base64 data URL and
		// decoded in the utf-8 charset it names. The test expects its "a" member to resolve to
		// "hi".
		data.sourceSql = "JSON:data:application/json;charset=utf-8;base64,eyJhIjoiaGkifQ==";
		data.load(null);
		assertEquals("hi", data.resolveText("//a", ""));
	}
}
