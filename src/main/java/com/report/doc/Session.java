package com.report.doc;

import com.hg.sql.DbConnection;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What a connection is running: the source document, whose data and parameters answer the
 * expressions, and the target document, which receives the filled elements. A sub-document
 * detaches the session of its host, runs on the same connection, and attaches it again.
 */
public class Session {
	private static final Map sessions = Collections.synchronizedMap(new WeakHashMap());

	public DocumentContext source;
	public DocumentContext target;

	public Session(DocumentContext source, DocumentContext target) {
		this.source = source;
		this.target = target;
	}

	private static Session get(DbConnection conn) {
		return conn == null ? null : (Session) sessions.get(conn);
	}

	/** Binds a connection to the document it runs, with no target yet. */
	public static void bind(DbConnection conn, DocumentContext source) {
		if (conn != null)
			sessions.put(conn, new Session(source, null));
	}

	public static DocumentContext getSource(DbConnection conn) {
		Session s = get(conn);
		return s == null ? null : s.source;
	}

	/** The target document of the connection, made when there is none. */
	public static DocumentContext openSession(DbConnection conn) {
		Session s = get(conn);
		if (s == null || s.target == null)
			return createContext(conn);
		return s.target;
	}

	/** A new, empty target document for the connection. */
	public static DocumentContext createContext(DbConnection conn) {
		Session s = get(conn);
		DocumentContext target = new DocumentContext();
		if (s == null)
			s = new Session(null, target);
		else
			s.target = target;
		if (conn != null)
			sessions.put(conn, s);
		return target;
	}

	public static boolean isOpen(DbConnection conn) {
		Session s = get(conn);
		return s != null && s.target != null;
	}

	public static Session detachSession(DbConnection conn) {
		return conn == null ? null : (Session) sessions.remove(conn);
	}

	public static void attachSession(DbConnection conn, Session s) {
		if (conn == null)
			return;
		if (s == null)
			sessions.remove(conn);
		else
			sessions.put(conn, s);
	}
}
