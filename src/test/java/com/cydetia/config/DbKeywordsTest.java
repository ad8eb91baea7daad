/*
 * Exercises Decoder's database keywords against a local MySQL-protocol server. A class-wide JDBC
 * connection builds the fixtures directly, while the keywords reach the server through
 * Decoder.setDB and DbHelper. Before each test, makeTables recreates the items table with the same
 * two rows in both zeen and org_zeen. rows reads tables back as header-then-rows CSV text for the
 * asserts. Every test relies on DbHelper.connected staying true, so tableKeywordsNeedSetDB puts it
 * back in a finally block.
 */
package com.cydetia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cydetia.util.DbHelper;

import zeen.TestRunner;

/** The database keywords on the MariaDB server that .ci/run starts (database zeen, user zeen). */
public class DbKeywordsTest {
	/**
	 * The URL carries no credentials: the user and password are passed separately here and to
	 * Decoder.setDB.
	 */
	private static final String URL = "jdbc:mysql://localhost:3306/zeen";
	/**
	 * Used only to build fixtures; opened in connect and closed in close.
	 */
	private static Connection setup;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void connect() throws Exception {
		setup = DriverManager.getConnection(URL, "zeen", "zeen");
		// setDB takes the URL, user and password as one comma-separated string, with its second
		// argument left empty.
		Decoder.setDB(URL + ", zeen, zeen", "");
	}

	@AfterClass
	public static void close() throws Exception {
		setup.close();
	}

	/** zeen.items and org_zeen.items, both holding (1,a) and (2,b). */
	@Before
	public void makeTables() throws Exception {
		// Each table is dropped before it is created, so every test starts from exactly two rows
		// however earlier tests truncated or dropped it.
		try (Statement st = setup.createStatement()) {
			for (String db : new String[] { "zeen", "org_zeen" }) {
				st.executeUpdate("DROP TABLE IF EXISTS " + db + ".items");
				st.executeUpdate("CREATE TABLE " + db + ".items (id INT PRIMARY KEY, name VARCHAR(20))");
				// The four placeholders are bound in pairs, giving the rows (1, "a") and (2, "b").
				try (PreparedStatement ps = setup.prepareStatement("INSERT INTO " + db + ".items VALUES (?, ?), (?, ?)")) {
					ps.setInt(1, 1);
					ps.setString(2, "a");
					ps.setInt(3, 2);
					ps.setString(4, "b");
					ps.executeUpdate();
				}
			}
		}
	}

	private static String rows(String table) {
		// ORDER BY id makes the text stable. The asserts show its shape: a header line, then one
		// line per row, joined with "\n" and with no trailing newline, for example
		// "id,name\n1,a\n2,b".
		return DbHelper.query("SELECT id, name FROM " + table + " ORDER BY id").toString();
	}

	@Test
	public void resetTruncateAndDropTables() throws Exception {
		// After the truncate only the header is left, and stpResetTables brings both rows back.
		Decoder.truncateTables("items", "");
		assertEquals("id,name", rows("items"));
		Decoder.stpResetTables("items", "");
		assertEquals("id,name\n1,a\n2,b", rows("items"));
		try (Statement st = setup.createStatement()) {
			// The unqualified name puts the table in zeen, the database in the connection URL.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS other (id INT)");
		}
		// The second argument is a comma-separated list of table names.
		Decoder.dropTables("", "items,other");
		// SHOW TABLES text with no "\n" is its header line alone, so no table is left.
		assertFalse("tables left", DbHelper.query("SHOW TABLES").toString().contains("\n"));
	}

	@Test
	public void verifyResultsComparesWithTheCsvFile() throws Exception {
		final File expected = tmp.newFile("expected.csv");
		// The target is the file path with ".csv" removed, and verifyResults reads the file from
		// that name.
		final String target = expected.getPath().replaceAll("\\.csv$", "");
		Files.writeString(expected.toPath(), "id,name\n1,a\n2,b\n");
		Decoder.verifyResults(target, "SELECT id, name FROM items ORDER BY id");
		Files.writeString(expected.toPath(), "id,name\n1,a\n2,c\n");
		try {
			Decoder.verifyResults(target, "SELECT id, name FROM items ORDER BY id");
			fail("verifyResults passed on other rows");
		} catch (AssertionError e) {
			// The message holds the HTML report row, with the expected line "2,c" before the
			// actual "2,b".
			assertTrue(e.getMessage(), e.getMessage().contains("<td>2,c</td><td>2,b</td>"));
		}
	}

	@Test
	public void verifyTablesWritesTheDiffOnAMismatch() throws Exception {
		// outputDir is joined directly with the names below it, so it must end with a separator.
		// The expected file is read from Case/Tbl_items.csv, and the diff is written to
		// diffs/Case_items.htm.
		TestRunner.outputDir = tmp.getRoot().getPath() + File.separator;
		TestRunner.currentTestCase = "Case";
		final File expected = new File(tmp.newFolder("Case"), "Tbl_items.csv");
		tmp.newFolder("diffs");
		Files.writeString(expected.toPath(), "name\na\nb");
		Decoder.verifyTables("items", "");
		Files.writeString(expected.toPath(), "name\na");
		try {
			Decoder.fnlyVerifyTables("items", "");
			fail("verifyTables passed on other rows");
		} catch (AssertionError e) {
			assertEquals("Table items does not match with expected data\n", e.getMessage());
		}
		assertTrue(Files.readString(tmp.getRoot().toPath().resolve("diffs/Case_items.htm")).contains("<td>3</td><td>(none)</td><td>b</td>"));
	}

	@Test
	public void assertResultsEqualComparesTwoQueries() {
		Decoder.assertResultsEqual("SELECT name FROM items WHERE id < 3", "SELECT name FROM items ORDER BY id");
		try {
			Decoder.assertResultsEqual("SELECT name FROM items WHERE id = 2", "SELECT name FROM items WHERE id = 1");
			fail("assertResultsEqual passed on other rows");
		} catch (AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("<td>2</td><td>a</td><td>b</td>"));
		}
	}

	@Test
	public void tableKeywordsNeedSetDB() throws Exception {
		// Clearing the flag stands for a run without setDB. The finally block restores it so that
		// later tests still reach the database.
		DbHelper.connected = false;
		try {
			Decoder.truncateTables("items", "");
			fail("truncateTables ran before setDB");
		} catch (IllegalStateException e) {
			assertEquals("Database not set", e.getMessage());
		} finally {
			DbHelper.connected = true;
		}
	}
}
