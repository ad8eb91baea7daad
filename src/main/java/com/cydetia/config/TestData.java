/*
 * Loads CSV files into a static map of sheets, each a list of parsed records keyed by name, and
 * answers cell and row queries on them. loadTestCases must run first because it creates the map;
 * it stores the test case list under "Test Cases" and each case's steps under "<case>_steps". Row
 * and column numbers are zero-based, with the header row counted as row 0. Most lookups log a
 * failure and return "" or -1 instead of throwing.
 */
package com.cydetia.config;

import com.cydetia.util.ReportLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class TestData {

	public static int OK_CODE = 1001;
	public static int WARN_CODE = 1002;
	/**
	 * Decoder passes FAIL_CODE to VerificationException when a check fails.
	 */
	public static int FAIL_CODE = 1003;

	private static Map<String, List> sheets;
	private static CSVRecord headerRow;

	public static void loadTestCases(String dir, String testCaseFile) throws IOException {
		sheets = new HashMap<>();
		// dir and the file name are joined as they are, so dir must end with a separator; step
		// files add one themselves.
		final Path path = Paths.get(dir + testCaseFile);
		final BufferedReader bufferedReader = Files.newBufferedReader(path);
		final CSVParser parser = new CSVParser(bufferedReader, CSVFormat.DEFAULT);
		final List records = parser.getRecords();
		parser.close();
		sheets.put("Test Cases", records);

		// now load steps
		int ln = 0;
		for (Object o : records) {
			ln++;
			if (ln == 1) continue;		// skip header row
			final CSVRecord row = (CSVRecord) o;
			final String testCase = row.get(0);
			// A case named "Login" reads dir/Login/Login.csv and is stored as "Login_steps".
			final String csvFile = dir  + File.separator + testCase + File.separator + testCase + ".csv";
			try {
				final Path stepsPath = Paths.get(csvFile);
				final BufferedReader stepsReader = Files.newBufferedReader(stepsPath);
				final CSVParser stepsParser = new CSVParser(stepsReader, CSVFormat.DEFAULT);
				final List stepsRecords = stepsParser.getRecords();
				stepsParser.close();
				sheets.put(testCase + "_steps", stepsRecords);
			} catch (NoSuchFileException e) {
				// skip the test case and report it as ignored
				ReportLog.warning("Ignored\t" + testCase + "\t\t\t\t Steps file not found: " + e.getMessage());
				ReportLog.ignored("Ignored test case\t" + testCase + ". Steps file not found: " + e.getMessage());
			}
		}
	}

	public static void loadSheet(String name, String csvFile)  {
		try {
			final Path path = Paths.get(csvFile);
			final BufferedReader bufferedReader = Files.newBufferedReader(path);
			final CSVParser parser = new CSVParser(bufferedReader, CSVFormat.DEFAULT);
			final List records = parser.getRecords();
			parser.close();
			// Replaces any sheet already stored under the same name.
			sheets.put(name, records);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static String getCellData(int rowNum, int colNum, String sheetName) {
		try {
			final List records = sheets.get(sheetName);
			final CSVRecord row = (CSVRecord) records.get(rowNum);
			return row.get(colNum).trim();
		} catch (Exception e) {
			ReportLog.error("unable to read: " + e.getMessage());
			return "";
		}
	}

	public static String getCellDataByHeader(int rowNum, String headerName, String sheetName) {
		try {
			final List records = sheets.get(sheetName);
			// Row 0 is taken as the header, and names are compared after trimming both sides.
			headerRow = (CSVRecord) records.get(0);
			int colNum = -1;
			for (int i = 0; i < headerRow.size(); i++) {
				if (headerRow.get(i).trim().equals(headerName.trim())) {
					colNum = i;
					break;
				}
			}
			final CSVRecord row = (CSVRecord) records.get(rowNum);
			// If no header matched, colNum stays -1, get throws and the method returns "".
			return row.get(colNum).trim();
		} catch (Exception e) {
			ReportLog.error("Class Utils | Method getCellData | Exception desc : " + e.getMessage());
			return "";
		}
	}

	public static int getRowCount(String sheetName) {
		final List records = sheets.get(sheetName);
		// The count includes the header row.
		return records.size();
	}

	public static int getFirstRowContains(String testCaseName, int colNum, String sheetName) {
		int i = -1;
		try {
			final List records = sheets.get(sheetName);
			for (Object o : records) {
				final CSVRecord row = (CSVRecord) o;
				i++;
				// Matches column 0 exactly; because the header is row 0, the first data row
				// returns 1.
				if (row.get(0).equals(testCaseName))
					return i;
			}
		} catch (Exception e) {
			ReportLog.error("Class Utils | Method getFirstRowContains | Exception desc : " + e.getMessage());
			return -1;
		}
		return -1;
	}

	/**
	 * Returns the last row of the run of rows whose column 0 equals cellText, starting at
	 * startRow: with "Login" in rows 3 to 5 and something else in row 6, startRow 3 returns 5.
	 */
	public static int getLastRowContains(String sheetName, String cellText, int startRow) {
		int rowCount = 0;
		if (startRow < 0) return -1;
		try {
			final List records = sheets.get(sheetName);
			rowCount = records.size();
			for (int i = startRow; i < rowCount; i++) {
				if (cellText.equals(((CSVRecord) records.get(i)).get(0)))
					continue;
				// If startRow itself does not match, this gives startRow - 1.
				return i - 1;
			}
		} catch (Exception e) {
			ReportLog.error("Class Utils | Method getLastRowContains | Exception desc : " + e.getMessage());
			return startRow;
		}
		// The run reaches the end of the sheet.
		return rowCount - 1;
	}

	public static String readFile(String filePath) {
		try {
			final Path path = Paths.get(filePath);
			final BufferedReader bufferedReader = Files.newBufferedReader(path);
			// Joining lines with "\n" turns CRLF into LF and drops a trailing newline.
			final String text = bufferedReader.lines().collect(Collectors.joining("\n"));
			bufferedReader.close();
			return text;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Parses "a:1,b:2" into {a=1, b=2}; a repeated key keeps the later value, text after a second
	 * colon is dropped, and a pair with no colon throws.
	 */
	public static Map parseKeyValues(String target) {
		final Map map = new HashMap();
		final String[] parts = target.split(",");
		for(String pair : parts){
			final String[] args = pair.split(":");
			map.put(args[0], args[1]);
		}
		return map;
	}

	// rethrows any exception unchanged, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
