/*
 * Checks data conversions: a two-row RowSet through XML, JSON and CSV and back; request and
 * response messages through their XML; an XLS workbook into XML; a schema into a skeleton
 * document; and a query on an in-memory H2 database. people() supplies the rows, and assertPeople
 * holds the checks shared by each round trip.
 */
package com.hg.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Test;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;

public class DataFormatsTest {
	/**
	 * The sample values contain a comma, double quotes and a line break, which CSV quoting and XML
	 * escaping must both survive.
	 */
	private static RowSet people() {
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("NOTE"));
		RowSet rs = new RowSet(fields);
		Row r = rs.add();
		r.set("NAME", "Ann");
		r.set("NOTE", "a, \"quoted\" note");
		r = rs.add();
		r.set("NAME", "Bob");
		r.set("NOTE", "line1\nline2");
		return rs;
	}

	/**
	 * Checks that field names survive as well as values, reading cells both by index and by name.
	 */
	private static void assertPeople(RowSet rs) {
		assertEquals(2, rs.size());
		assertEquals("NAME", rs.fieldAt(0).name);
		assertEquals("a, \"quoted\" note", rs.getCellValue(0, 1));
		assertEquals("Bob", rs.get(1).getString("NAME"));
		assertEquals("line1\nline2", rs.get(1).getString("NOTE"));
	}

	@Test
	public void rowSetRoundTripsThroughXmlJsonAndCsv() throws Exception {
		// parseRowSet receives the XML, JSON and CSV output with no format argument, so the test
		// expects it to recognise each format from the text.
		assertPeople(RowSetConverter.fromXml(RowSetConverter.toPrettyXml(people())));
		assertPeople(RowSetConverter.parseRowSet(RowSetConverter.toFormat(people(), "xml")));
		assertPeople(RowSetConverter.parseRowSet(RowSetConverter.toFormat(people(), "json")));
		assertPeople(RowSetConverter.parseRowSet(RowSetConverter.toFormat(people(), "csv")));
		// Empty text gives no rows, and "a,b,c" gives three.
		assertEquals(0, RowSetConverter.parseRowSet("").size());
		assertEquals(3, RowSetConverter.parseRowSet("a,b,c").size());
		// an XML column of plain texts keeps every row
		ArrayList xmlField = new ArrayList();
		xmlField.add(new Field("XML"));
		RowSet texts = new RowSet(xmlField);
		texts.add().set(0, "a");
		texts.add().set(0, "b");
		// wrapXml returns a row set whose first cell holds XML text. Each source row must appear
		// as a row element whose xml attribute holds its text, so joining the two attributes gives
		// "ab".
		Document xml = XmlUtil.parseText((String) RowSetConverter.wrapXml(texts).getCellValue(0, 0));
		assertEquals("ab", xml.valueOf("concat(/xml/row[1]/@xml, /xml/row[2]/@xml)"));
	}

	@Test
	public void requestAndResponseCarryTheirParams() throws Exception {
		XmlRequest req = new XmlRequest();
		req.conn = "db1";
		req.cmd = "query";
		req.setString("user", "ann");
		Field id = new Field("ID");
		// With ID typed as INTEGER, the value is expected to come back as an Integer rather than
		// text after the round trip.
		id.type = Types.INTEGER;
		ArrayList fields = new ArrayList();
		fields.add(id);
		Row row = new Row(fields);
		row.set("ID", Integer.valueOf(7));
		req.setRow("key", row);
		req.setRowSet("list", people());

		// Rebuilding from toXml checks that the connection, the command and each kind of parameter
		// survive.
		XmlRequest back = new XmlRequest(req.toXml());
		assertEquals("db1", back.conn);
		assertEquals("query", back.cmd);
		assertEquals("ann", back.getString("user"));
		assertEquals(Integer.valueOf(7), back.getRow("key").get("ID"));
		assertPeople(back.getRowSet("list"));

		XmlResponse res = new XmlResponse();
		// The response goes out with an error and a cause message. After the round trip success
		// reads false, the string "3" reads back through getInt, and setting success true survives
		// a second trip.
		res.errorMessage = "failed";
		res.causeMessage = "no table";
		res.setString("n", "3");
		XmlResponse res2 = new XmlResponse(res.toXml());
		assertFalse(res2.success);
		assertEquals("no table", res2.causeMessage);
		assertEquals(3, res2.getInt("n"));
		res2.success = true;
		assertTrue(new XmlResponse(res2.toXml()).success);
	}

	@Test
	public void xlsSheetsBecomeXml() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet("Sales");
		HSSFRow head = sheet.createRow(0);
		head.createCell(0).setCellValue("Item");
		head.createCell(1).setCellValue("Qty");
		HSSFRow r = sheet.createRow(1);
		r.createCell(0).setCellValue("pen");
		// The expected text is "3" for the whole number, "2.5" for the fraction and plain notation
		// for the small value. firstSheetToXml names elements after the header row, while
		// allSheetsToXml names them by column letter.
		r.createCell(1).setCellValue(3);
		r.createCell(2).setCellValue(2.5);
		r.createCell(3).setCellValue(0.00001);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);

		Document first = ExcelXmlUtil.firstSheetToXml(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("pen", first.valueOf("/xdata/row/Item"));
		assertEquals("3", first.valueOf("/xdata/row/Qty"));
		Document all = ExcelXmlUtil.allSheetsToXml(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Sales", all.valueOf("/xls/sheet/@name"));
		assertEquals("Item", all.valueOf("/xls/sheet/row[1]/A"));
		assertEquals("2.5", all.valueOf("/xls/sheet/row[2]/C"));
		assertEquals("0.00001", all.valueOf("/xls/sheet/row[2]/D"));
	}

	@Test
	public void schemaFlattensToASkeletonDocument() throws Exception {
		String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='order'><xs:complexType><xs:sequence>"
				+ "<xs:element name='id' type='xs:int' default='1'/>"
				+ "<xs:element name='customer' type='Customer'/>"
				+ "<xs:element ref='note'/>"
				+ "</xs:sequence><xs:attribute name='state' fixed='new'/></xs:complexType></xs:element>"
				+ "<xs:element name='note' type='xs:string'/>"
				+ "<xs:complexType name='Customer'><xs:sequence><xs:element name='name'/>"
				+ "<xs:element name='order' type='Order'/></xs:sequence></xs:complexType>"
				+ "</xs:schema>";
		// The expected root carries the fixed attribute "state", the default text of "id", the
		// named type Customer expanded into "customer", and the referenced global element "note".
		Document doc = new SchemaFlattener(XmlUtil.parseText(xsd)).flatten();
		Element root = doc.getRootElement();
		assertEquals("order", root.getName());
		assertEquals("new", root.attributeValue("state"));
		assertEquals("1", root.elementText("id"));
		assertNotNull(root.element("customer").element("name"));
		assertNotNull(root.element("note"));
	}

	@Test
	public void queryRunsOnH2() throws Exception {
		// A named in-memory H2 database lasts while a connection to it stays open. Here the one
		// connection is closed at the end.
		Connection c = DriverManager.getConnection("jdbc:h2:mem:util");
		c.createStatement().execute("CREATE TABLE T (ID INT, NAME VARCHAR(20))");
		PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?, ?)");
		for (int i = 1; i <= 2; i++) {
			ps.setInt(1, i);
			ps.setString(2, "n" + i);
			ps.executeUpdate();
		}
		DbConnection db = new DbConnection(c);
		// The alias LABEL, not the column name NAME, becomes the field name, and ID keeps its SQL
		// type INTEGER.
		RowSet rs = db.executeQuery("SELECT ID, NAME AS LABEL FROM T ORDER BY ID");
		assertEquals(2, rs.size());
		assertEquals("LABEL", rs.fieldAt(1).name);
		assertEquals(Types.INTEGER, rs.fieldAt(0).type);
		assertEquals("n2", rs.get(1).getString("LABEL"));
		// A query on a table that does not exist must fail with HgException. Any other exception
		// fails the test.
		try {
			db.executeQuery("SELECT * FROM MISSING");
			fail();
		} catch (HgException e) {
		}
		// Closing the DbConnection is expected to close the JDBC connection it was built on.
		db.close();
		assertTrue(c.isClosed());
	}
}
