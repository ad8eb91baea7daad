/*
 * Runs test steps as static methods that each take a (target, value) pair of strings and act on a
 * single shared WebDriver, on a database through DbHelper, or on a shell. The driver is created by
 * openBrowser, open (remote app driver) or setExecutableJar, and that choice also sets
 * inputSuffix, the key that input sends after its text. Later element steps use whichever driver
 * was created last, so an opening step must run first, although navigate opens Firefox itself when
 * there is none. Failed checks throw VerificationException or AssertionError, and checked
 * exceptions are rethrown undeclared through sneakyThrow.
 */
package com.cydetia.config;

import com.cydetia.util.CsvDiffer;
import com.cydetia.util.DbHelper;
import com.cydetia.util.FileUtils;
import com.cydetia.util.ReportLog;
import com.cydetia.util.VerificationException;
import zeen.TestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.sourceforge.marathon.javadriver.JavaDriver;
import net.sourceforge.marathon.javadriver.JavaProfile;

import org.junit.Assert;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public final class Decoder {
    public static boolean headless, maximizeWindow;
    private static WebDriver driver;
    private static int implicitWaitSeconds = 10;
    public static int elementWaitSeconds = 5;
    /**
     * Set by the first navigate that carries a cookie and never reset in this class, so later
     * navigates skip adding a cookie.
     */
    private static boolean cookieAdded = false;
    /**
     * TAB for browsers, ENTER after setExecutableJar and null after open, in which case input
     * sends the text alone.
     */
    private static Keys inputSuffix = Keys.TAB;
    public static boolean usingExecutableJar = false;

    /**
     * Both must be set by the caller before open runs, which adds the app capabilities to this
     * shared object and connects to remoteUrl.
     */
    public static DesiredCapabilities capabilities = null;
    public static String remoteUrl = null;

    public static Map actionDescriptions = new ActionDescriptions();

    /**
     * Builds a page address on the same host and port as url, so navigate can load that domain,
     * which a cookie must be added for, before visiting url itself.
     */
    public static String getRandomPage(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            int port = uri.getPort();
            // no explicit port in the URL: leave it out instead of writing ":-1"
            return "http://" + host + (port == -1 ? "" : ":" + port) + "/ldlkld";
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void openBrowser(String target, String value) {
        ReportLog.info("Opening Browser");
        // Headless mode and the log file setting apply only to Firefox.
        if (value.equals("Mozilla")) {
            final FirefoxOptions options = new FirefoxOptions();
            options.setHeadless(headless);
            // Sends the Firefox driver log to /dev/null instead of a file.
            System.setProperty("webdriver.firefox.logfile", "/dev/null");
            driver = new FirefoxDriver(options);
        } else if (value.equals("IE")) {
            driver = new InternetExplorerDriver();
        } else if (value.equals("Chrome")) {
            driver = new ChromeDriver();
        }

        // Reached for every value; a value other than the three names leaves driver as it was
        // before this call.
        driver.manage().timeouts().implicitlyWait(implicitWaitSeconds, TimeUnit.SECONDS);
        if (maximizeWindow) driver.manage().window().maximize();
    }

    /**
     * The first argument is a "name,value" cookie or an empty string; for example "session,abc"
     * adds the cookie named session with value abc before url is loaded.
     */
    public static void navigate(String cookie, String url) {
        if (driver == null) openBrowser(null, "Mozilla");
        driver.manage().timeouts().implicitlyWait(implicitWaitSeconds, TimeUnit.SECONDS);
        if (!cookie.equals("")) {
            if (!cookieAdded) {
                driver.get(getRandomPage(url));
                String[] parts = cookie.split(",");
                final Cookie cki = new Cookie(parts[0], parts[1]);
                driver.manage().addCookie(cki);
                cookieAdded = true;
            }
        }
        driver.get(url);
    }

    public static void open(String target, String value) {
        try {
            // value is "package,activity"; both parts are trimmed, so "pkg, .MainActivity" gives
            // "pkg" and ".MainActivity".
            String[] parts = value.split(",");
            capabilities.setCapability("appPackage", parts[0].trim());
            capabilities.setCapability("appActivity", parts[1].trim());
            driver = new RemoteWebDriver(new URL(remoteUrl), capabilities);
            inputSuffix = null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void stpDevice(String target, String value) {
    }

    /**
     * target is the path of the jar, launched as a Swing application whose components are then
     * found through the same findElement calls.
     */
    public static void setExecutableJar(String target, String value) {
        JavaProfile profile = new JavaProfile(JavaProfile.LaunchMode.EXECUTABLE_JAR);
        profile.setKeepLog(false);
        profile.setLaunchType(JavaProfile.LaunchType.SWING_APPLICATION);
        profile.setExecutableJar(target);
        driver = new JavaDriver(profile);
        driver.manage().timeouts().implicitlyWait(implicitWaitSeconds, TimeUnit.SECONDS);
        inputSuffix = Keys.ENTER;
        usingExecutableJar = true;
    }

    public static WebElement findElement(String arg) {
        final By selector;
        if (arg.startsWith("/")) {
            selector = By.xpath(arg);
        } else {
            selector = By.id(arg);
        }
        return findElements(selector).get(0);
    }

    /**
     * Returns all matching elements; a miss after the implicit wait gets a further explicit wait of
     * elementWaitSeconds, and 0 throws at once.
     */
    public static List<WebElement> findElements(By selector) {
        List<WebElement> list = driver.findElements(selector);
        if (list.isEmpty()) {
            if (elementWaitSeconds > 0) {
                // until throws a timeout exception if nothing appears within elementWaitSeconds,
                // so a returned list is never empty.
                list = new WebDriverWait(driver, elementWaitSeconds).until(ExpectedConditions.presenceOfAllElementsLocatedBy(selector));
            } else {
                throw new NoSuchElementException("Cannot locate an element using " + selector);
            }
        }
        return list;
    }

    public static void click(String target, String value) {
        findElement(target).click();
    }

    public static void stpClick(String target, String value) {
        findElement(target).click();
    }

    /**
     * Unlike click, the locator comes from value, not target.
     */
    public static void clickElement(String target, String value) {
        findElement(value).click();
    }

    public static void input(String target, String value) {
        final WebElement webElement = findElement(target);
        // Clearing first makes the text replace the field's content instead of adding to it.
        webElement.clear();
        if (inputSuffix == null) {
            webElement.sendKeys(value);
        } else {
            // Concatenating a Keys value into the string appends that key's character, which
            // sendKeys then presses after the text.
            webElement.sendKeys(value + inputSuffix);
        }
    }

    /**
     * target is the sh -c script and value becomes its $0. Output is read fully before waiting,
     * stderr on its own thread, so the child cannot block on a full pipe, and stderr follows stdout.
     */
    public static void exec(String target, String value) throws IOException, InterruptedException, ExecutionException {
        final String[] command = { "sh", "-c", target, value };
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final Process process = Runtime.getRuntime().exec(command);
        final FutureTask<byte[]> errors = new FutureTask<>(process.getErrorStream()::readAllBytes);
        new Thread(errors).start();
        InputStream is = process.getInputStream();
        int b;
        while ((b=is.read()) != -1) outputStream.write(b);
        // get blocks until the stderr thread has read to the end, so stderr bytes follow all
        // stdout bytes.
        outputStream.write(errors.get());
        process.waitFor();

        // Decodes with the platform default charset.
        final String out = new String(outputStream.toByteArray());
        int idx;
        // Text after the first ">" in value, without surrounding spaces, is used as a file name
        // for the captured output.
        if ((idx = value.indexOf(">")) >= 0) {
            // For example a value of "x > out.txt" writes the output to "out.txt".
            final String fileName = value.substring(idx + 1).trim();
            FileUtils.writeFile(fileName, out);
        }
    }

    public static void waitFor(String target, String value) throws InterruptedException {
        // Sleeps a fixed five seconds whatever the arguments are.
        Thread.sleep(5000);
    }

    public static void closeBrowser(String target, String value) {
        driver.quit();
        // Clearing the field makes the next navigate open a new Firefox instead of reusing the
        // closed driver.
        driver = null;
    }

    public static void assertTrue(String target, String value) {
    }

    public static void verifyText(String target, String value) {
        // Line breaks become spaces so multi-line text can match a one-line pattern.
        final String actualText = findElement(target).getText().replace("\n", " ");
        // value is a regular expression that must match the whole text: "Total: \\d+" matches
        // "Total: 42", and literal regex characters must be escaped.
        if (!actualText.matches(value)) {
            throw new VerificationException(TestData.FAIL_CODE, "Expected text \"" + value + "\" actual \"" + actualText + "\"", value, actualText);
        }
    }

    public static void verifyValue(String target, String value) {
        // Reads the value attribute, which holds a field's current content, not its visible text.
        final String actualValue = findElement(target).getAttribute("value");
        if (!actualValue.matches(value)) {
            throw new VerificationException(TestData.FAIL_CODE, "Expected value \"" + value + "\" actual \"" + actualValue + "\"", value, actualValue);
        }
    }

    public static void dropTables(String target, String value) throws SQLException {
        // The table comes from value here, while truncateTables reads target.
        DbHelper.dropTable(value);
    }

    public static void truncateTables(String target, String value) throws SQLException {
        DbHelper.truncateTables(target);
    }

    public static void verifyResults(String target, String value) {
        // target names a CSV file relative to the working directory, without its ".csv" ending;
        // value is the SQL query whose result must match the file.
        final String expectedValues = TestData.readFile(target + ".csv");
        final StringBuilder actual = DbHelper.query(value);
        final LinkedList<String> diffs = new CsvDiffer().diff(actual.toString(), expectedValues);
        // A diff list of one entry or none counts as a match.
        if (diffs.size() > 1) throw new AssertionError(CsvDiffer.formatReport(diffs));
    }

    public static void setDB(String target, String value) throws ClassNotFoundException, SQLException {
        // The three comma-separated parts go to connect in order; only the last two are trimmed.
        String[] parts = target.split(",");
        DbHelper.connect(parts[0], parts[1].trim(), parts[2].trim());
    }

    public static void verifyTables(String target, String value) {
        // All whitespace is removed first, so "orders, items" gives the tables orders and items.
        final String[] tables = target.replaceAll("\\s", "").split(",");
        final String[] expectedFileNames = new String[tables.length];
        for(int i = 0; i < tables.length; i++) {
            expectedFileNames[i] = TestRunner.outputDir + TestRunner.currentTestCase + File.separatorChar + "Tbl_" + tables[i].trim() + ".csv";
            final String expectedRows = TestData.readFile(expectedFileNames[i]);
            // The first line of the expected file is its column header, reused as the select list
            // so the query returns the same columns in the same order; a header "id,total" gives
            // "SELECT id,total FROM orders".
            final String columns = expectedRows.split("\n", 2)[0];
            final String query = "SELECT " + columns + " FROM " + tables[i];
            final StringBuilder result = DbHelper.query(query);
            // Stops at the first table that differs; matchContent has already written its diff
            // report by then.
            if (!matchContent(result.toString(), expectedRows, tables[i])) {
               final String msg = "Table " + tables[i] + " does not match with expected data\n";
                throw new AssertionError(msg);
            }
        }
    }

    public static void fnlyVerifyTables(String target, String value) {
        verifyTables(target,value);
    }

    /**
     * target or value is "linkText[,index]", with a zero-based index among matches.
     */
    public static void clickLinkText(String target, String value) {
        if (target.equals("")) target = value;
        final String[] args = target.split(",");
        final By by = By.linkText(args[0]);
        final List<WebElement> list = findElements(by);
        WebElement element;
        if (args.length > 1) {
            // The index is zero-based, so "Next,2" clicks the third "Next" link; an index past the
            // matches throws.
            element = list.get(Integer.parseInt(args[1]));
        } else {
            element = list.get(0);
        }
        element.click();
    }

    public static void stpTruncateTables(String target, String value) throws SQLException {
        DbHelper.truncateTables(target);
    }

    public static void stpResetTables(String target, String value) throws SQLException {
        DbHelper.copyTables(target);
    }

    /**
     * The step's target is query2 and its value query1; query1's result is passed to diff as the
     * expected side.
     */
    public static void assertResultsEqual(String query2, String query1) {
        final StringBuilder result1 = DbHelper.query(query1);
        final StringBuilder result2 = DbHelper.query(query2);

        final CsvDiffer differ = new CsvDiffer();
        final LinkedList<String> diffs = differ.diff(result2.toString(), result1.toString());
        if (diffs.size() > 1) {
            System.err.println("query2's results does not match with query1's results");
            final String msg = "query2's results does not match with query1's results\n" + CsvDiffer.formatReport(diffs);
            throw new AssertionError(msg);
        }
        int matched = 1;
        String failMessage = null;
        if (matched == 0) {
            Assert.fail(failMessage);
        }
    }

    public static WebDriver getDriver() {
        return driver;
    }

    public static boolean matchContent(String result, String expectedRows, String table) {
        final CsvDiffer differ = new CsvDiffer();
        final LinkedList<String> diffs = differ.diff(result, expectedRows);
        if (diffs.size() > 1) {
            // The report for a mismatch is written as outputDir/diffs/<testcase>_<table>.htm.
            FileUtils.writeFile(TestRunner.outputDir + "diffs/" + TestRunner.currentTestCase + "_" + table + ".htm", CsvDiffer.formatReport(diffs));
            return false;
        }
        return true;
    }

    // rethrows any exception unchanged, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
