/*
 * Loads the suite written by TestRunnerTest.writeSuite through TestData and checks its lookups:
 * row counts, row searches by column value, cell reads by header or index, and key:value parsing.
 * The case list is read as "Test Cases", and Alpha's steps as "Alpha_steps" without a loadSheet
 * call. The data sheet is read under the name given to loadSheet.
 */
package com.cydetia.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zeen.TestRunnerTest;

public class TestDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadedSuiteRules() throws Exception {
		TestRunnerTest.writeSuite(tmp.getRoot());
		final String dir = tmp.getRoot().getPath() + File.separator;
		TestData.loadTestCases(dir, "TestCases.csv");
		TestData.loadSheet("Alpha_data", dir + "Alpha/Alpha_data.csv");

		// The count of 3 includes the header. Row 0 is the header, so row 2 is "Gone", as the last
		// assert shows.
		assertEquals(3, TestData.getRowCount("Test Cases"));
		// Both Alpha rows match, including the one with Enabled 0, so the searches do not skip
		// disabled rows. The two search methods take their arguments in different orders.
		assertEquals(1, TestData.getFirstRowContains("Alpha", 0, "Alpha_data"));
		assertEquals(2, TestData.getLastRowContains("Alpha_data", "Alpha", 1));
		assertEquals(-1, TestData.getFirstRowContains("Beta", 0, "Alpha_data"));
		assertEquals("exec", TestData.getCellDataByHeader(1, "Action", "Alpha_steps"));
		assertEquals("100", TestData.getCellDataByHeader(2, "WaitAfter", "Alpha_steps"));
		// A missing header or row yields an empty string rather than an exception.
		assertEquals("", TestData.getCellDataByHeader(1, "Nope", "Alpha_steps"));
		assertEquals("", TestData.getCellData(9, 0, "Alpha_steps"));
		assertEquals("Gone", TestData.getCellData(2, 0, "Test Cases"));

		final Map config = TestData.parseKeyValues("breakOnFail:1,db:x");
		assertEquals("1", config.get("breakOnFail"));
		assertEquals("x", config.get("db"));
	}
}
