package com.hg.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

/**
 * A JDBC connection that runs a document's queries and returns their rows as a RowSet.
 * Without a database (null) its queries fail and closing it does nothing.
 */
public class DbConnection implements DataSession {
	private final Connection connection;

	public DbConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Runs the query text as it is given. Each column becomes a SqlField named by its label,
	 * with the column's SQL type.
	 */
	public RowSet executeQuery(String sql) throws HgException {
		if (connection == null)
			throw new HgException("No data source for: " + sql);
		Statement st = null;
		try {
			st = connection.createStatement();
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			ArrayList fields = new ArrayList();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				SqlField field = new SqlField();
				field.name = md.getColumnLabel(i);
				field.type = md.getColumnType(i);
				fields.add(field);
			}
			RowSet result = new RowSet(fields);
			while (rs.next()) {
				Row row = result.add();
				for (int i = 0; i < fields.size(); i++)
					row.set(i, rs.getObject(i + 1));
			}
			rs.close();
			return result;
		} catch (SQLException e) {
			throw new HgException(e);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	public void close() throws HgException {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}
}
