package com.cydetia.util;

import java.util.LinkedList;

/**
 * Compares two CSV texts (a header line, then rows, joined with "\n") line by line.
 */
public class CsvDiffer {
	/**
	 * Missing lines are shown as this text on their side. A real line reading "(none)" therefore
	 * equals a missing one.
	 */
	private static final String NONE = "(none)";

	/**
	 * The first entry is the heading of the comparison, so a list of size 1 means the texts
	 * match. Each further entry is "line number, expected, actual", tab-separated, for a line that
	 * differs, is missing or is extra.
	 */
	public LinkedList<String> diff(String actual, String expected) {
		final LinkedList<String> diffs = new LinkedList<>();
		diffs.add("Line\tExpected\tActual");
		// split drops trailing empty strings, so a final "\n" adds no line. For example,
		// "id\n1,a\n" gives 2 lines.
		final String[] actualLines = actual.split("\n");
		final String[] expectedLines = expected.split("\n");
		// Runs to the longer text. Expected 3 lines against actual 2 gives the entry
		// "3\t2,b\t(none)".
		for (int i = 0; i < Math.max(actualLines.length, expectedLines.length); i++) {
			final String e = i < expectedLines.length ? expectedLines[i] : NONE;
			final String a = i < actualLines.length ? actualLines[i] : NONE;
			if (!e.equals(a))
				diffs.add((i + 1) + "\t" + e + "\t" + a);
		}
		return diffs;
	}

	/**
	 * An HTML page with a table of the entries, the first one as its heading row.
	 */
	public static String formatReport(LinkedList<String> diffs) {
		final StringBuilder sb = new StringBuilder("<html><body><table border=\"1\">\n");
		String cell = "th";
		for (String entry : diffs) {
			sb.append("<tr>");
			// The limit -1 keeps trailing empty fields, so an empty value still gets its own cell.
			for (String value : entry.split("\t", -1)) {
				// The & is replaced first, so the &lt; and &gt; added after it are not escaped
				// again.
				final String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				sb.append('<').append(cell).append('>').append(text).append("</").append(cell).append('>');
			}
			sb.append("</tr>\n");
			// Only the first entry, the heading, uses th cells.
			cell = "td";
		}
		return sb.append("</table></body></html>\n").toString();
	}
}
