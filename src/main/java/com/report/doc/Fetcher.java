package com.report.doc;

import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.SqlExpression;
import com.hg.sql.SqlUtil;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.SysMgr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a document against its data: the parameters are set, the data source is read, and every
 * element is resolved into a new document, the lists, tables and other data elements repeating or
 * choosing their content by the rows.
 */
public class Fetcher {

	/**
	 * Fills the template on its own connection. Without a connection one is opened for the
	 * template and closed afterwards.
	 */
	public static DocumentContext merge(DbConnection conn, DocumentContext template, Map values)
			throws HgException {
		if (conn != null)
			return fetch(conn, template, new HashMap(values));
		conn = SqlUtil.openConnection(template);
		try {
			return fetch(conn, template, new HashMap(values));
		} finally {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}

	/** Fills the template with the parameter values on the connection and gives the new document. */
	public static DocumentContext fetch(DbConnection conn, DocumentContext template, HashMap values)
			throws HgException {
		Session.bind(conn, template);
		template.loadValues(values);
		// data handed in as _xdata (or by its url, _xdataurl) stands for a missing source
		String source = template.sourceSql;
		if (source.length() == 0 && values.get("_xdata") != null)
			template.sourceSql = "${_xdata}";
		else if (source.length() == 0 && values.get("_xdataurl") != null)
			template.sourceSql = "${_xdataurl}";
		try {
			template.load(conn);
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		} finally {
			template.sourceSql = source;
		}
		// a table of contents lists the headings of the document it stands in
		template.headings = TreeNode.buildTree(template);
		DocumentContext target = Session.createContext(conn);
		target.sourceName = template.sourceName;
		target.attributes.putAll(template.attributes);
		target.paramDefaults.addAll(template.paramDefaults);
		target.values.putAll(template.values);
		target.document = template.document;
		target.applyLayout(template.getLayout());
		target.backLayer = resolveLayer(conn, template.backLayer);
		target.frontLayer = resolveLayer(conn, template.frontLayer);
		target.bodyLayer = resolveLayer(conn, template.bodyLayer);
		resolveAll(conn, template.primaryLayers, target.primaryLayers);
		resolveAll(conn, template.secondaryLayers, target.secondaryLayers);
		target.headings = TreeNode.buildTree(target);
		target.ready = true;
		return target;
	}

	private static DocElement resolveLayer(DbConnection conn, DocElement layer) throws HgException {
		DocItem r = layer.resolve(conn);
		return r instanceof DocElement ? (DocElement) r : layer;
	}

	private static void resolveAll(DbConnection conn, List items, List into) throws HgException {
		for (int i = 0; i < items.size(); i++) {
			DocItem r = ((DocItem) items.get(i)).resolve(conn);
			if (r != null)
				into.add(r);
		}
	}

	/**
	 * A connection to the named data source: the settings doc.db.url, doc.db.user and
	 * doc.db.password, or doc.db.NAME.url and so on for a name. Without a url, or when the
	 * database can't be reached, the connection has no database and its queries fail.
	 */
	public static DbConnection open(String source) {
		String prefix = source == null || source.length() == 0 ? "doc.db." : "doc.db." + source + ".";
		String url = SysMgr.getProperty(prefix + "url", "");
		Connection connection = null;
		if (url.length() > 0) {
			try {
				connection = DriverManager.getConnection(url, SysMgr.getProperty(prefix + "user", ""),
						SysMgr.getProperty(prefix + "password", ""));
			} catch (SQLException e) {
				HgLogger.error(e.getMessage(), e);
			}
		}
		return new DbConnection(connection);
	}

	/** True when the text holds data expressions to expand. */
	public static boolean isTemplate(String text) {
		return text != null && (text.indexOf("{%") >= 0 || text.indexOf("${") >= 0);
	}

	public static String evaluate(DbConnection conn, String text) throws HgException {
		return SqlUtil.expandSql(conn, text);
	}

	/**
	 * Whether a loop goes on: a query ("SQL:...") holds when it gives rows, an expression when it
	 * is true.
	 */
	public static boolean hasRows(DbConnection conn, String condition) throws HgException {
		String text = SqlUtil.expandSql(conn, condition).trim();
		if (text.toUpperCase().startsWith("SQL:")) {
			RowSet rs = conn.executeQuery(text.substring(4));
			return rs.size() > 0;
		}
		QueryContext context = new QueryContext(conn, Session.getSource(conn));
		return SqlExpression.isTrue(new SqlExpression(context, text).evaluate(null));
	}

	/** Called after each repetition of a loop; past doc.maxLoop repetitions the run stops. */
	public static void advance(int count) throws HgException {
		int max = ImageLoader.getMaxLoop();
		if (max < 0) {
			ImageLoader.loadSettings();
			max = ImageLoader.getMaxLoop();
		}
		if (count + 1 >= max)
			throw new HgException("Loop limit reached: doc.maxLoop=" + max);
	}

	/** Called for each row that a list builds; the rows count against doc.maxLoop too. */
	public static void progress(int count) throws HgException {
		advance(count);
	}
}
