package com.cydetia.util;

import org.apache.log4j.Logger;

/**
 * The run's report, written through log4j: one line a step, PASS or FAIL, and its message.
 */
public final class ReportLog {
	/**
	 * Logger named after this class, so its log4j settings decide where the report goes.
	 */
	private static final Logger LOG = Logger.getLogger(ReportLog.class);

	public static void info(String message) {
		LOG.info(message);
	}

	public static void warning(String message) {
		LOG.warn(message);
	}

	public static void error(String message) {
		LOG.error(message);
	}

	/**
	 * Logged at the same WARN level as warning, so the level alone cannot tell the two apart.
	 */
	public static void ignored(String message) {
		LOG.warn(message);
	}

	/**
	 * line is the tab-separated step line: test case, row, step, description and target.
	 */
	public static void log(String line, boolean passed, String message) {
		// For example "Alpha\t3\t...\tPASS\tdone", with the result and message appended as two
		// more columns.
		final String entry = line + "\t" + (passed ? "PASS" : "FAIL") + "\t" + message;
		if (passed)
			LOG.info(entry);
		else
			LOG.error(entry);
	}

	public static void log(String message, Throwable t) {
		LOG.error(message, t);
	}
}
