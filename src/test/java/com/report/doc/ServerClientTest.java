/*
 * Runs ServerClient against a DocServer started for each test on a free port, with a temporary
 * root folder and key k1, and stopped afterwards. The tests cover connecting and refused keys,
 * folders, upload, paged listing and download, and items stored by id. They also cover the
 * environment, SQL queries, version checks, running and exporting a document with parameters, and
 * refused activation and registration.
 */
package com.report.doc;

import static org.junit.Assert.*;

import com.hg.util.DataUri;
import com.hg.util.StreamUtil;
import com.report.stub.DocServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerClientTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private DocServer server;
	private ServerClient client = new ServerClient();
	private String url;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reads back to build the URL.
		server = new DocServer(0, folder.getRoot(), "k1", "me@localhost");
		server.start();
		url = "http://localhost:" + server.getPort();
		// Connecting in @Before means each test starts with a connected admin client.
		client.connect(url, "k1");
	}

	@After
	public void stop() {
		server.stop();
	}

	private String download(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.downloadFile(out, path);
		return out.toString("UTF-8");
	}

	@Test
	public void connectGivesInfoAndWrongKeyIsRefused() throws Exception {
		assertTrue(client.isConnected());
		assertTrue(client.isAdmin());
		assertEquals("me@localhost", client.getInfo().get("mail"));
		ServerClient other = new ServerClient();
		try {
			// A trailing slash on the URL is accepted. The wrong key throws "Invalid key" and
			// leaves the client disconnected, and a later call fails the same way.
			other.connect(url + "/", "wrong");
			fail();
		} catch (Exception e) {
			assertEquals("Invalid key", e.getMessage());
		}
		assertFalse(other.isConnected());
		try {
			other.listDir("");
			fail();
		} catch (Exception e) {
			assertFalse(other.isConnected());
		}
	}

	@Test
	public void makeDirListsAndRemoves() throws Exception {
		client.makeDir("a/b");
		List dirs = client.listDir("a");
		assertEquals(1, dirs.size());
		assertEquals("b", ((Map) dirs.get(0)).get("NAME"));
		// Removing "a" also removes its child b, which leaves the root empty.
		client.removeFile("a");
		assertEquals(0, client.listDir("").size());
	}

	@Test
	public void uploadListAndDownload() throws Exception {
		client.uploadFile(new ByteArrayInputStream("one".getBytes()), "d/x.txt");
		client.uploadFile(new ByteArrayInputStream("two".getBytes()), "d/y.txt");
		// Start 1 skips x.txt, so page size 5 leaves y.txt alone. With start 0, the "x." filter
		// also leaves a single row.
		List files = client.listFiles("d", 1, 5, "");
		assertEquals(1, files.size());
		Map row = (Map) files.get(0);
		assertEquals("y.txt", row.get("NAME"));
		// The size is formatted as "3B" for three bytes, and $fields$ gives the column order.
		assertEquals("3B", row.get("SIZE"));
		assertEquals("NAME,SIZE,DATE", row.get("$fields$"));
		assertEquals(1, client.listFiles("d", 0, 5, "x.").size());
		assertEquals("two", download("d/y.txt"));
	}

	@Test
	public void storedItemsById() throws Exception {
		// The "_42" item downloads by that name but does not show in the root listing.
		client.uploadFileEx(new ByteArrayInputStream("by id".getBytes()), "_42", "a", "n", "r");
		assertEquals("by id", download("_42"));
		assertEquals(0, client.listFiles("", 0, 10, "").size());
	}

	@Test
	public void envQueryAboutVersion() throws Exception {
		assertEquals(DocServer.VERSION, client.loadEnv().getProperty("version"));
		// SYSTEM_RANGE(1, 3) gives three rows. The third has X = 3, so "double x" is the string
		// "6", and the quoted alias keeps its space.
		List rows = client.query("SELECT X, X * 2 AS \"double x\" FROM SYSTEM_RANGE(1, 3)");
		assertEquals(3, rows.size());
		assertEquals("6", ((Map) rows.get(2)).get("double x"));
		assertTrue(client.getAbout().indexOf("stand-in") >= 0);
		assertEquals(DocServer.VERSION, client.checkVersion("1"));
	}

	@Test
	public void documentsRunExportFetchAndListParams() throws Exception {
		DocumentContext doc = ImageLoader.newTextDoc("Hello ${who}");
		// The ${who} placeholder gets its default value, World, from paramDefaults.
		doc.paramDefaults.add(new TreeItem("who", "World"));
		ByteArrayOutputStream xdoc = new ByteArrayOutputStream();
		DocExporter2.write(doc, "xdoc", xdoc, new HashMap());
		client.uploadFile(new ByteArrayInputStream(xdoc.toByteArray()), "r.xdoc");
		Map param = (Map) client.loadParams("./r.xdoc").get(0);
		assertEquals("who", param.get("NAME"));
		assertEquals("World", param.get("VALUE"));
		Map params = new HashMap();
		params.put("_format", "txt");
		params.put("who", "You");
		// runStream with _format txt and who=You fills in You. The URL from buildRunUrl gives the
		// same result when it is opened directly.
		assertEquals("Hello You", new String(StreamUtil.readBytes(client.runStream("r.xdoc", params)), "UTF-8").trim());
		assertEquals("Hello You",
			new String(StreamUtil.readBytes(new URL(client.buildRunUrl("r.xdoc", params)).openStream()), "UTF-8").trim());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// export receives the xdoc source with no who parameter, so the default World is used.
		client.export(xdoc.toString("UTF-8"), out, "txt", new HashMap());
		assertEquals("Hello World", out.toString("UTF-8").trim());
		ResponseCollector collector = new ResponseCollector();
		// Downloading the stored file with _func=down returns the xdoc, which the collector parses
		// with its parameter defaults intact.
		DataUri.fetchTo(url + "/xdoc?_func=down&_dir=r.xdoc&_key=k1", "GET", "", new HashMap(), collector);
		assertEquals("who", ((TreeItem) collector.getDocument().paramDefaults.get(0)).name);
	}

	@Test
	public void activationAndRegistrationAreRefused() throws Exception {
		try {
			// Both activation and registration must throw, each with its own refusal message.
			client.activate(url, "LICENCE");
			fail();
		} catch (Exception e) {
			assertEquals("Activation refused", e.getMessage());
		}
		try {
			client.register(url, "me@localhost");
			fail();
		} catch (Exception e) {
			assertEquals("Registration refused", e.getMessage());
		}
	}
}
