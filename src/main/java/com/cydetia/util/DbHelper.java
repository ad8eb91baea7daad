/*
 * Runs MySQL statements through one static connection and statement that connect sets up and every
 * other public method shares. Those methods throw IllegalStateException until connect succeeds.
 * They drop, truncate or copy tables, or return a query result as comma-separated text with a
 * header line.
 */
package com.cydetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public final class DbHelper {
	/**
	 * A single shared Statement means each new statement closes any result set the previous one
	 * left open.
	 */
	private static Connection cn;
	private static Statement stmt;
	public static boolean connected = false;
	private static String dbName = null;

	public static void connect(String host, String user, String pw) throws ClassNotFoundException, SQLException {
		Class.forName("com.mysql.jdbc.Driver");
		cn = DriverManager.getConnection(host, user, pw);
		stmt = cn.createStatement();
		dbName = host.split("/")[3];
		connected = true;
	}

	public static void dropTable(String table) throws SQLException {
		if (connected)
			stmt.executeUpdate("DROP TABLE IF EXISTS " + table);
		else
			throw new IllegalStateException("Database not set");
	}

	/**
	 * Takes a comma-separated list such as a,b and truncates each name in turn.
	 */
	public static void truncateTables(String table) throws SQLException {
		if (connected)
			for (String s : table.split(","))
				stmt.executeUpdate("TRUNCATE TABLE " + s);
		else
			throw new IllegalStateException("Database not set");
	}

	public static StringBuilder query(String sql) {
		if (connected) {
			try {
				ResultSet rs = stmt.executeQuery(sql);
				StringBuilder res = new StringBuilder();
				ResultSetMetaData metaData = rs.getMetaData();
				int columnCount = metaData.getColumnCount();
				writeHeader(metaData, columnCount, res);
				while (rs.next()) {
					for (int i = 1; i <= columnCount; i++) {
						Object value = rs.getObject(i);
						String text = "";
						// NULL values print as NULL and booleans as 1 or 0; anything else uses
						// toString.
						if (value == null) {
							text = "NULL";
						} else if (value instanceof Boolean) {
							boolean b = (boolean) value;
							if (b)
								text = "1";
							else
								text = "0";
						} else {
							text = value.toString();
						}
						res.append(text);
						
						if (i != columnCount) {
							res.append(',');
						}
					}
					res.append("\n");
				}
				// Drops the last newline; with no rows only the header text remains.
				res.deleteCharAt(res.length() - 1);
				return res;
			} catch (SQLException e) {
				// rethrow always throws the SQLException unchanged; the throw keyword only lets
				// the compiler see that this branch ends.
				throw rethrow(e);
			}
		} else
			throw new IllegalStateException("Database not set");
	}

	private static void writeHeader(ResultSetMetaData metaData, int columnCount, StringBuilder sb) throws SQLException {
		for (int i = 1; i <= columnCount; i++) {
			sb.append(metaData.getColumnName(i));
			if (i != columnCount) {
				sb.append(',');
			}
		}
		sb.append("\n");
	}

	public static void copyTables(String table) throws SQLException {
		if (connected) {
			String[] tables = table.split(",");
			// With key checks off, the list order need not follow foreign keys; the finally block
			// turns them back on even if a statement fails.
			stmt.executeUpdate("SET FOREIGN_KEY_CHECKS=0");
			try {
				for (int i = 0; i < tables.length; i++) {
					stmt.executeUpdate("TRUNCATE TABLE " + tables[i]);
					// Refills each table from its namesake in the org_ schema, e.g.
					// org_shop.orders into shop.orders.
					stmt.executeUpdate("INSERT " + dbName + "." + tables[i] + " SELECT * FROM org_" + dbName + "." + tables[i]);
				}
			} finally {
				stmt.executeUpdate("SET FOREIGN_KEY_CHECKS=1");
			}
		} else
			throw new IllegalStateException("Database not set");
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
