/*
 * Checks Decoder.exec, which runs a shell command and writes its output to the file named after
 * ">" in the value, and Decoder.waitFor, which blocks for a fixed time.
 */
package com.cydetia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShellKeywordsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void execWritesStdoutThenStderrToTheNamedFile() throws Exception {
		final File out = new File(tmp.getRoot(), "out.txt");
		// "$0" prints the whole value, "x> " plus the path, while the text after ">" names the
		// file. The expected content puts stdout before stderr.
		Decoder.exec("echo err >&2; echo \"out $0\"", "x> " + out.getPath());
		assertEquals("out x> " + out.getPath() + "\nerr\n", Files.readString(out.toPath()));
	}

	/**
	 * The test writes 100000 bytes to stderr, and the timeout turns a stall on an unread pipe into
	 * a failure.
	 */
	@Test(timeout = 20000)
	public void execDoesNotHangOnALargeStderr() throws Exception {
		final File out = new File(tmp.getRoot(), "out.txt");
		Decoder.exec("head -c 100000 /dev/zero | tr '\\0' e >&2; echo out", ">" + out.getPath());
		assertEquals("out\n" + "e".repeat(100000), Files.readString(out.toPath()));
	}

	@Test
	public void waitForSleepsFiveSeconds() throws Exception {
		final long start = System.nanoTime();
		Decoder.waitFor("", "");
		// This asserts at least five seconds elapsed, measured in nanoseconds.
		assertTrue(System.nanoTime() - start >= 5_000_000_000L);
	}
}
