/*
 * Runs the mobile-session keywords against a chromedriver script on a free loopback port, which
 * takes the place of the remote server that Decoder.open connects to. The test sets
 * Decoder.capabilities and Decoder.remoteUrl directly, waits until the port accepts connections,
 * then drives one page from open through closeBrowser.
 */
package com.cydetia.config;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.openqa.selenium.remote.DesiredCapabilities;

/** stpDevice and open, with chromedriver on a loopback port standing in for an Appium server. */
public class MobileKeywordsTest {

	@Test
	public void openStartsASessionAtTheRemoteUrl() throws Exception {
		final int port;
		// The socket is bound to port 0 only to learn a free port, then closed so that the script
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final Process remoteEnd = new ProcessBuilder("src/test/chromedriver.sh", "--port=" + port).inheritIO().start();
		try {
			// As TestRunner sets them for the step: stpDevice, Object http://localhost:<port>,
			// DataColumn "linux, phone"
			final DesiredCapabilities capabilities = new DesiredCapabilities();
			capabilities.setCapability("platformName", "linux");
			capabilities.setCapability("deviceName", "phone");
			Decoder.capabilities = capabilities;
			Decoder.remoteUrl = "http://localhost:" + port;
			// The loop polls for up to 100 tries of 100 ms, about ten seconds, and continues even
			// if the port never answers.
			for (int i = 0; i < 100 && !listening(port); i++) {
				Thread.sleep(100);
			}

			Decoder.open("", "com.example.app, .MainActivity");
			Decoder.navigate("", "data:text/html,<input id='q'>");
			Decoder.input("q", "abc");
			Decoder.verifyValue("q", "abc");
			Decoder.closeBrowser("", "");
		} finally {
			// The script's child processes are ended first, because destroying the script alone
			// does not reach them.
			remoteEnd.descendants().forEach(ProcessHandle::destroy);
			remoteEnd.destroy();
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
