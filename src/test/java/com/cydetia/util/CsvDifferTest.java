/*
 * Checks CsvDiffer on short texts. Equal input gives only the heading entry, and each differing,
 * missing or extra line gives one tab-separated entry. formatReport turns the entries into an HTML
 * table with the text escaped.
 */
package com.cydetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;

public class CsvDifferTest {
	private final CsvDiffer differ = new CsvDiffer();

	@Test
	public void equalTextsGiveOnlyTheHeading() {
		assertEquals(1, differ.diff("id,name\n1,a", "id,name\n1,a").size());
	}

	@Test
	public void differingMissingAndExtraLinesEachGiveAnEntry() {
		assertEquals("2\t1,a\t1,b", differ.diff("id,name\n1,b", "id,name\n1,a").get(1));
		assertEquals("3\t2,b\t(none)", differ.diff("id\n1,a", "id\n1,a\n2,b").get(1));
		final LinkedList<String> extra = differ.diff("id\n1,a\n2,b", "id\n1,a");
		assertEquals(2, extra.size());
		assertEquals("3\t(none)\t2,b", extra.get(1));
	}

	@Test
	public void formatReportGivesHtml() {
		final String html = CsvDiffer.formatReport(differ.diff("id\n<b>", "id\n1"));
		assertTrue(html, html.startsWith("<html>"));
		// "<b>" appears escaped, and the rows after the heading use td cells.
		assertTrue(html, html.contains("<tr><td>2</td><td>1</td><td>&lt;b&gt;</td></tr>"));
	}
}
