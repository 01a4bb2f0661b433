package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Documents run through Fetcher against an H2 database that the test fills. */
public class FetchTest {

	@BeforeClass
	public static void database() throws Exception {
		String url = "jdbc:h2:mem:fetchtest;DB_CLOSE_DELAY=-1";
		SysMgr.setProperty("doc.db.url", url);
		Connection c = DriverManager.getConnection(url);
		Statement st = c.createStatement();
		st.execute("create table if not exists sales(region varchar(9), city varchar(9), yr int, amount int)");
		st.execute("delete from sales");
		st.execute("insert into sales values('N','a',2020,1),('N','b',2020,2),('N','a',2021,3),('S','c',2020,4)");
		st.execute("create table if not exists items(id int, name varchar(9))");
		st.execute("delete from items");
		st.execute("insert into items values(1,'A'),(2,'B'),(3,'C'),(4,'D'),(5,'E')");
		c.close();
	}

	private static DocElement text(DocumentContext doc, String text) {
		DocElement e = new DocElement(doc);
		DocElement.setText(e, text);
		return e;
	}

	private static DocumentContext parse(String body) throws Exception {
		return Converter.parse(new ByteArrayInputStream(("<xdoc><body>" + body + "</body></xdoc>").getBytes("UTF-8")));
	}

	private static DocumentContext run(DocumentContext doc) throws HgException {
		return Fetcher.merge(null, doc, new HashMap());
	}

	private static DocumentContext run(DocumentContext doc, DocElement element) throws HgException {
		doc.secondaryLayers.add(element);
		return run(doc);
	}

	private static DocElement only(DocumentContext out) {
		assertEquals(1, out.secondaryLayers.size());
		return (DocElement) out.secondaryLayers.get(0);
	}

	private static String texts(List children) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++)
			sb.append(children.get(i).toString().trim()).append('|');
		return sb.toString();
	}

	@Test
	public void listRepeatsItsRowTemplate() throws Exception {
		DocumentContext out = run(parse("<list name='items' data='SQL:select id, name from items where id &lt;= 3 order by id'>"
				+ "<rect><para><text>${name}-${i}/${n}</text></para></rect></list>"
				+ "<rect><para><text>{%sum($s.items, id)%} of {%count(s('items'))%}</text></para></rect>"));
		DocElement box = (DocElement) out.secondaryLayers.get(0);
		assertEquals("A-1/3|B-2/3|C-3/3|", texts(box.children));
		assertEquals("items_2", ((DocElement) box.children.get(1)).name);
		assertEquals("6 of 3", out.secondaryLayers.get(1).toString());
	}

	@Test
	public void listOverXmlData() throws Exception {
		DocumentContext doc = parse("<list data='/data/item'><rect><para><text>${@id}:${name}</text></para></rect></list>");
		doc.sourceSql = "<data><item id='1'><name>x</name></item><item id='2'><name>y</name></item></data>";
		assertEquals("1:x|2:y|", texts(only(run(doc)).children));
	}

	@Test
	public void crossTableHasSubtotals() throws Exception {
		String all = texts(only(run(parse("<cross name='cross' data='SQL:select * from sales' leftGroupItems='region,city'"
				+ " topGroupItems='yr' statItems='sum(amount)'/>"))).children);
		// N/a: 1 in 2020, 3 in 2021, 4 in all; N subtotal 3, 3, 6; grand total 7, 3, 10
		assertTrue(all, all.indexOf("|1|3|4|") >= 0);
		assertTrue(all, all.indexOf("|3|3|6|") >= 0);
		assertTrue(all, all.indexOf("|7|3|10|") >= 0);
		assertTrue(all, all.indexOf("小计") >= 0 && all.indexOf("合计") >= 0);
	}

	@Test
	public void pageSetSplitsRows() throws Exception {
		DocElement box = only(run(parse("<pageset name='pages' pageRows='2' data='SQL:select name from items order by id'>"
				+ "<rect><para><text>page ${i} of ${n}</text></para></rect></pageset>")));
		assertEquals("page 1 of 3|page 2 of 3|page 3 of 3|", texts(box.children));
	}

	@Test
	public void whileLoopStopsByConditionAndByMaxLoop() throws Exception {
		String loop = "<while name='w' condition='%s'><rect><para><text>#${i}</text></para></rect></while>";
		assertEquals("#1|#2|#3|", texts(only(run(parse(String.format(loop, "i &lt;= 3")))).children));
		SysMgr.setProperty("doc.maxLoop", "5");
		ImageLoader.loadSettings();
		try {
			run(parse(String.format(loop, "1=1")));
			fail("no loop limit");
		} catch (HgException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("doc.maxLoop") >= 0);
		} finally {
			SysMgr.setProperty("doc.maxLoop", "10000");
			ImageLoader.loadSettings();
		}
	}

	@Test
	public void dictShowsTheLabelOfItsValue() throws Exception {
		DocumentContext doc = parse("<dict text='${level}' item='1=one&#10;2=two'/>");
		HashMap params = new HashMap();
		params.put("level", "2");
		assertEquals("two", ((DocElement) Fetcher.merge(null, doc, params).secondaryLayers.get(0)).text);
	}

	@Test
	public void switchAndIfChooseAChild() throws Exception {
		DocumentContext doc = parse("<switch item='${level}'><rect name='1'><para><text>one</text></para></rect>"
				+ "<rect name='2~3'><para><text>two</text></para></rect><rect name=''><para><text>other</text></para></rect>"
				+ "</switch><if condition='${level} = 2'><para><text>shown</text></para></if><if condition='${level} &gt; 2'/>");
		HashMap params = new HashMap();
		params.put("level", "2");
		assertEquals("two|shown|", texts(Fetcher.merge(null, doc, params).secondaryLayers));
		params.put("level", "9");
		assertEquals("other||", texts(Fetcher.merge(null, doc, params).secondaryLayers));
	}

	@Test
	public void subDocumentTakesParameters() throws Exception {
		File sub = File.createTempFile("sub", ".xdoc");
		sub.deleteOnExit();
		Converter.save(parse("<para><text>Hello ${who}</text></para>"), sub.getPath());
		DocumentContext doc = parse("<cdoc src='" + sub.getPath() + "' param='who=World'/>");
		assertTrue(only(run(doc)).toString().indexOf("Hello World") >= 0);
	}

	@Test
	public void webContentFromLocalServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String q = ex.getRequestURI().getQuery();
				byte[] body = (ex.getRequestURI().getPath().endsWith(".xdoc") ? "<xdoc><body><para><text>remote " + q
						+ "</text></para></body></xdoc>" : "<data><name>" + q + "</name></data>").getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/xml");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			DocumentContext template = new DocumentContext();
			template.secondaryLayers.add(text(template, "got ${name}"));
			DocumentContext doc = new DocumentContext();
			WebContentElement web = new WebContentElement(doc);
			web.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
			web.params = "q=42";
			web.document = template;
			assertTrue(only(run(doc, web)).toString().indexOf("got q=42") >= 0);
			// without a template the response is the document
			doc = new DocumentContext();
			web = new WebContentElement(doc);
			web.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.xdoc";
			web.params = "q=7";
			assertTrue(only(run(doc, web)).toString().indexOf("remote q=7") >= 0);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void tableOfContentsListsTheHeadings() throws Exception {
		DocElement box = only(run(parse("<para heading='1'><text>Intro</text></para><para heading='2'><text>Scope</text></para>"
				+ "<para heading='1'><text>Data</text></para><toc><rect><para><text>${index} ${heading}</text></para></rect></toc>")));
		assertEquals("1 Intro|1.1 Scope|2 Data|", texts(box.children));
	}

	@Test
	public void textExpansion() throws Exception {
		DocumentContext doc = new DocumentContext();
		doc.setValue("who", "it's");
		com.hg.sql.DbConnection conn = com.hg.sql.SqlUtil.openConnection(doc);
		assertEquals("a 2 it's {%c", com.hg.sql.SqlUtil.expandSql(conn, "a {%1+1%} ${who} {%c"));
		assertEquals("it's", com.hg.sql.SqlUtil.unescape(com.hg.sql.SqlUtil.escape("it's")));
		doc.attributes.put("title", "T");
		doc.pageNumber = 2;
		doc.pageCount = 4;
		assertEquals("2 of 4, 1, 0.5, T, $[page+]", new QueryContext(null, doc).expand("$[page] of $[pages], $[page-1], $[page/pages], $[$m.title], $[page+]"));
		conn.close();
	}

	@Test
	public void sqlErrorGivesErrorDocument() throws Exception {
		DocumentContext sub = new DocumentContext();
		RowListDoc list = new RowListDoc(sub);
		list.queryText = "SQL:select * from no_such_table";
		sub.secondaryLayers.add(list);
		DocumentContext doc = new DocumentContext();
		CdocView view = new CdocView(doc);
		view.document = sub;
		String shown = only(run(doc, view)).toString();
		assertTrue(shown, shown.indexOf("NO_SUCH_TABLE") >= 0);
	}
}
