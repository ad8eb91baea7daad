/*
 * Serves two kinds of page from a loopback HttpServer and drives one browser session through every
 * test, opened in openChrome and closed in closeChrome. /form is a form page; any other path gives
 * a paragraph with id "page" holding the path without its slash. Because the tests share the
 * session, each one navigates first. closeChrome also checks that closing clears the session id
 * and that a later navigate tries to open a new browser.
 */
package com.cydetia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

import com.cydetia.util.VerificationException;
import com.sun.net.httpserver.HttpServer;

/** The web keywords on Chromium, against pages served on loopback. */
public class WebKeywordsTest {
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void openChrome() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// For example, "/two" gives a paragraph with id "page" and the text "two", which the
			// link test reads.
			final String page = path.equals("/form")
					? "<input id='name'><button id='go' onclick=\"document.getElementById('out').textContent="
						+ "'Hello '+document.getElementById('name').value\">Go</button><p id='out'>none</p>"
						+ "<a href='/one'>more</a> <a href='/two'>more</a>"
					: "<p id='page'>" + path.substring(1) + "</p>";
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
		// The property points the Chrome driver at the script that starts chromedriver.
		System.setProperty("webdriver.chrome.driver", "src/test/chromedriver.sh");
		Decoder.openBrowser("", "Chrome");
	}

	@AfterClass
	public static void closeChrome() {
		// The driver is fetched before closeBrowser so that its session id can be checked once the
		// session is closed.
		final RemoteWebDriver driver = (RemoteWebDriver) Decoder.getDriver();
		Decoder.closeBrowser("", "");
		assertNull(driver.getSessionId());
		try {
			// With no session left, navigate opens a new browser, Firefox, which cannot start here
			Decoder.navigate("", url);
			throw new AssertionError("navigate used the closed session");
		} catch (WebDriverException | IllegalStateException e) {
			// The check passes only if the failure came from inside openBrowser, which shows that
			// navigate tried to start a new browser.
			assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getMethodName().equals("openBrowser")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void navigateAddsTheCookie() {
		// The target "flavour,oat" is read as a cookie name and value.
		Decoder.navigate("flavour,oat", url + "/form");
		assertEquals("oat", Decoder.getDriver().manage().getCookieNamed("flavour").getValue());
	}

	@Test
	public void inputThenClickThenVerify() {
		Decoder.navigate("", url + "/form");
		Decoder.input("name", "Ann");
		// "An+" matches "Ann", so verifyValue treats its value as a pattern. verifyText "Hello"
		// fails on "Hello Ann", so the whole text must match.
		Decoder.verifyValue("name", "An+");
		// An XPath works as a locator, as do the plain ids used elsewhere.
		Decoder.click("//button[@id='go']", "");
		Decoder.verifyText("out", "Hello Ann");
		try {
			Decoder.verifyText("out", "Hello");
			throw new AssertionError("verifyText passed on other text");
		} catch (VerificationException e) {
			assertEquals("Expected text \"Hello\" actual \"Hello Ann\"", e.getMessage());
		}
	}

	@Test
	public void clickLinkTextPicksTheIndexedLink() {
		Decoder.navigate("", url + "/form");
		// "more,1" picks the second "more" link, counting from zero, which leads to /two.
		Decoder.clickLinkText("more,1", "");
		Decoder.verifyText("page", "two");
	}

	@Test
	public void clickElementTakesTheLocatorFromTheValue() {
		Decoder.navigate("", url + "/form");
		Decoder.clickElement("", "go");
		// The fresh page leaves the field empty, so the label reads "Hello " and passes as
		// "Hello".
		Decoder.verifyText("out", "Hello");
	}
}
