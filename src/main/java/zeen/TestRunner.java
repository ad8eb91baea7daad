/*
 * Runs a spreadsheet-driven keyword test suite. main loads the test-case sheet, and runTestCases
 * then walks each enabled test case: it reads that case's step rows into a list, then runs every
 * step once for each enabled data row. Each step is dispatched by its Action name, either to a
 * loaded user-defined action or, through reflection, to the same-named public method on one shared
 * Decoder. Static fields carry the current action, target and data from the loop into the logging,
 * so only one run can be in progress at a time. With breakOnFail set, a failure prompts on the
 * console, and resumeIndex and userChoice let main restart the run.
 */
package zeen;

import com.cydetia.config.Decoder;
import com.cydetia.config.TestData;
import com.cydetia.util.DbHelper;
import com.cydetia.util.FileUtils;
import com.cydetia.util.ReportLog;
import com.cydetia.util.VerificationException;
import com.cydetia.utils.LK;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.DesiredCapabilities;

import zeen.actions.UDActionBase;

public class TestRunner {
  private static Decoder decoder;
  private static String currentAction;
  private static String currentTarget;
  /**
   * Keyed by simple method name, so when Decoder has overloads of one name, only one of them is
   * kept.
   */
  private static Map<String, Method> methodsByName;
  /**
   * Empty until a setExecutableJar step triggers loadUDActions, so until then every action goes to
   * Decoder.
   */
  private static Map<String, UDActionBase> actionsByName;
  private static int currentStepRow;
  private static int lastStepRow;
  public static String currentTestCase;
  private static int enabledFlag;
  private static String dataValue;
  private static int stepNumber;
  private static String rowNumberText;
  private static long waitAfterMillis = 0;
  /**
   * Used as a plain string prefix, so it must end with a separator; for example "suite/" gives
   * "suite/screenshots/failed.png".
   */
  public static String outputDir = null;
  /**
   * Set to each enabled test case's row just before that case runs, so a return from the break
   * prompt leaves it on the failed case.
   */
  public int resumeIndex = 1;
  /**
   * Set only when runTestCases gets through all rows without returning from the prompt; main loops
   * until then.
   */
  public boolean finished = false;
  public char userChoice;

  static {
    Logger.getLogger(TestRunner.class);
  }

  /**
   * Recreates the static maps, so building a second runner discards any user-defined actions
   * already loaded. getMethods also includes inherited public methods such as toString.
   */
  public TestRunner() {
    methodsByName = new HashMap<>();
    actionsByName = new HashMap<>();
    decoder = new Decoder();
    Method[] methods = decoder.getClass().getMethods();
    for(Method m : methods){
      methodsByName.put(m.getName(), m);
    }
  }

  

  /**
   * args[0] is the suite folder, ending with a separator; args[1] the test-case sheet's file name.
   */
  public static void main(String[] args) throws IOException {
    outputDir = args[0];
    TestData.loadTestCases(outputDir, args[1]);
    // Boolean.getBoolean reads JVM system properties such as -Dheadless=true, not environment
    // variables.
    Decoder.headless = Boolean.getBoolean("headless");
    Decoder.maximizeWindow = Boolean.getBoolean("maximizeWindow");
    TestRunner runner = new TestRunner();
    while (!runner.finished) {
      runner.runTestCases();
      // Repeat all starts again from the first test case; Repeat last keeps resumeIndex.
      if (runner.userChoice == 'a' || runner.userChoice == 'A') {
        runner.resumeIndex = 1;
      }
    }
  }

  final void runTestCases() {

    String dataSheet = null;
    int breakMode = 0;
    Throwable t = null;
    try {

      int testCaseCount = TestData.getRowCount("Test Cases");
      for (int i = resumeIndex; i < testCaseCount; i++) {
        currentTestCase = TestData.getCellData(i, 0, "Test Cases");

        // An empty or non-numeric Enabled cell throws NumberFormatException, which the outer catch
        // turns into a VerificationException.
        enabledFlag = Integer.valueOf(TestData.getCellDataByHeader(i, "Enabled", "Test Cases"));
        if (enabledFlag == 0) {
          continue; // Jump to the next row
        }
        resumeIndex = i;
        dataSheet = TestData.getCellData(i, 3, "Test Cases");
        String config = TestData.getCellData(i, 4,  "Test Cases");
        // The CSV path below is built from the test-case name alone, so a custom name in column 3
        // only changes the key the sheet is loaded under.
        if (dataSheet.equals("")) {
          dataSheet = currentTestCase + "_data";
        }
        String stepsSheet = currentTestCase + "_steps";
        breakMode = 0;
        if (!config.equals("")) {
          Map<String, String> dbConfig = TestData.parseKeyValues(config);
          // A config without a breakOnFail key makes parseInt(null) throw NumberFormatException.
          // Values above 1 are clamped, so 5 becomes 1.
          breakMode = Integer.parseInt(dbConfig.get("breakOnFail"));
          if (breakMode > 1) {
            breakMode = 1;
          }
        }

        // For example, outputDir "suite/" and test case "Login" give "suite/Login/Login_data.csv"
        // on a system whose separator is "/".
        String dataPath = outputDir + currentTestCase + File.separator + currentTestCase + "_data" + ".csv" ;
        TestData.loadSheet(dataSheet, dataPath);
        System.out.println("$$$$$$$$$$$$$$$$$$$$$                 " + currentTestCase + "       $$$$$$$$$$$$$$$$$$$$$$$$$");
        //GET STEPS
        currentStepRow = TestData.getFirstRowContains(currentTestCase, 0, stepsSheet);
        lastStepRow = TestData.getLastRowContains(stepsSheet, currentTestCase, currentStepRow);

        ArrayList<ArrayList<String>> steps = new ArrayList(5);
        // The steps columns are :
        //  1.  **Action
        //  2.  Object
        //  3.  **DataColumn
        //  4.  RowNumber
        //  5.  WaitAfter
        while ((currentStepRow >= 0) && ((currentStepRow <= lastStepRow))) {
          ArrayList<String> rowData = new ArrayList();
          rowData.add(TestData.getCellDataByHeader(currentStepRow, "Action", stepsSheet));
          rowData.add(TestData.getCellDataByHeader(currentStepRow, "Object", stepsSheet));
          rowData.add(TestData.getCellDataByHeader(currentStepRow, "DataColumn", stepsSheet));
          // Stored 1-based, so sheet row 4 is logged as "5".
          rowData.add(Integer.toString(currentStepRow + 1));
          rowData.add(TestData.getCellDataByHeader(currentStepRow, "WaitAfter", stepsSheet));
          steps.add(rowData);
          ++currentStepRow;
        }
        //GET Data and Run Test
        int dataStartRow = TestData.getFirstRowContains(currentTestCase, 0, dataSheet);
        int dataLastRow = TestData.getLastRowContains(dataSheet, currentTestCase, dataStartRow);

        // License expiry check: the last 10 characters of the decrypted key data hold the end date
        try {
          // Reads a serialized object from a fixed relative path and decrypts its key data with
          // RSA using the private key it holds. It then compares the trailing yyyy-MM-dd date with
          // the current time and exits with status 1 once that date has passed. This runs again
          // for every enabled test case.
          String licensePath = "rptrxtx.so" ;
          LK licenseKey = (LK) FileUtils.readSerialized(licensePath);
          PrivateKey p = licenseKey.getPK();
          Cipher cipher = Cipher.getInstance("RSA");
          cipher.init(Cipher.DECRYPT_MODE, p);
          byte[] decryptedBytes = cipher.doFinal(licenseKey.getKeyData());
          String decryptedData = new String(decryptedBytes, StandardCharsets.UTF_8);
          String endDate = decryptedData.substring(decryptedData.length() - 10);
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
          Date d = sdf.parse(endDate);
          Date td = new Date();
          if (td.compareTo(d) > 0) {
            System.err.println(licenseKey.geteMsg() + d.getTime());
            System.exit(1);
          }
        } catch (Exception ex) {
          // Any failure in reading, decrypting or parsing prints one value from a fixed-seed
          // Random, so the same number appears on every run, and then exits with status 1.
          Random rd = new Random(123456789);
          System.err.println(rd.nextLong());
          System.exit(1);
        }
        // Data rows are bounded the same way as the step rows. Column 1 is the row's enable flag,
        // and stepNumber is the 1-based row that is logged.
        for (int j = dataStartRow; j >= 0 && j <= dataLastRow; j++) {
          stepNumber = j + 1;
          int rowEnabled = Integer.parseInt(TestData.getCellData(j, 1, dataSheet));
          if (rowEnabled == 0) {
            continue; // Jump to the next row
          }

          for (int k = 0; k < steps.size(); ++k) {
            String padding = "";
            // Check if this is db setup
            currentAction = steps.get(k).get(0);
            if (currentAction.equals("setDB") && DbHelper.connected) {
              // DB setup is skipped while the DB helper is enabled
              continue;
            }
            // STARTPAGE check for device/url
            // This will happen only once - and initializes all of the capabilities
            else if (currentAction.equals("stpDevice") && Decoder.capabilities == null) {
              DesiredCapabilities capabilities = new DesiredCapabilities();
              currentTarget = steps.get(k).get(1);
              String deviceId = steps.get(k).get(2);
              // DataColumn holds "platform,device[,waitSeconds]". For example, "Android, Pixel,
              // 15" sets platformName Android, deviceName Pixel and elementWaitSeconds 15. With
              // fewer than two parts, parts[1] throws ArrayIndexOutOfBoundsException.
              String[] parts = deviceId.split(",");
              capabilities.setCapability("platformName", parts[0].trim());
              deviceId = parts[1].trim();
              capabilities.setCapability("deviceName", deviceId);              
              if (parts.length > 2) {
                Decoder.elementWaitSeconds = Integer.parseInt(parts[2].trim());                
              }
              Decoder.capabilities = capabilities;
              Decoder.remoteUrl = currentTarget;
              // Prefixes the log line, so it reads as the device name, then " using url:", then
              // the target URL.
              padding = deviceId + " using url:";
            } else if (currentAction.equals("setExecutableJar") && Decoder.usingExecutableJar) {
              continue;
            } // "fnly" steps run only on the last data row
            else if (currentAction.startsWith("fnly") && j < dataLastRow) {
              continue;
            }   else if (currentAction.startsWith("stp") && j > dataStartRow) {
              continue;
            }
            // For assertResultsEqual, both queries come from the data row: Query2 as the target,
            // Query1 as dataValue.
            if (currentAction.equals("assertResultsEqual")) {
              currentTarget = TestData.getCellDataByHeader(j, "Query2", dataSheet);
              dataValue = TestData.getCellDataByHeader(j, "Query1", dataSheet);
            }

            switch (currentAction) {
              case "assertResultsEqual":
                // Keeps the Query2 target set above instead of overwriting it with the Object
                // column.
                break;
              // This action takes no target
              case "clickElement":
                currentTarget = "";
                break;
              default:
                currentTarget = steps.get(k).get(1);
                break;
            }

            // DataColumn names a header in the data sheet. When DataColumn is empty, the static
            // dataValue keeps whatever the previous step left in it.
            if (steps.get(k).get(2).equals("") == false) {
              dataValue = TestData.getCellDataByHeader(j, steps.get(k).get(2), dataSheet);
              // Steps whose data cell reads "NaN" are skipped
              if (dataValue.equalsIgnoreCase("NaN")) {
                continue;
              }
            }
            rowNumberText = steps.get(k).get(3);
            // Wait after the step, in milliseconds
            String waitStr = steps.get(k).get(4);
            // A non-numeric WaitAfter throws NumberFormatException, which ends the whole run
            // through the outer catch.
            if (waitStr.equalsIgnoreCase("")) {
              waitAfterMillis = 0;
            } else {
              waitAfterMillis = Long.parseLong(waitStr);
            }


            boolean passed = true;
            boolean takeScreenshot = true;
            String message = "";
            String logMessage = "";
            if (currentTarget.equals("")) {
              logMessage = padding + dataValue;
            } else {
              logMessage = padding + currentTarget;
            }

            try {
              // User-defined actions take precedence over Decoder methods
              UDActionBase udAction;
              // Decoder methods are invoked with exactly two arguments, target and data. An action
              // name found in neither map yields null here, and the resulting NullPointerException
              // is reported as a failed step by the catch below.
              if ((udAction = actionsByName.get(currentAction)) == null) {
                methodsByName.get(currentAction).invoke(decoder, currentTarget, dataValue);
              } else {
                udAction.action(currentTarget, dataValue);
              }
              // Only after the setExecutableJar step itself has run is the classpath scanned, so
              // only later steps can use user-defined actions.
              if (currentAction.equals("setExecutableJar")) {         
                loadUDActions();
              }
              if (waitAfterMillis > 0) {
                Thread.sleep(waitAfterMillis);
              }
            } catch (Exception e) {
              // Reflection wraps whatever the Decoder method threw in InvocationTargetException,
              // so the chain unwraps it and logs the cause's message. A missing file gets a
              // reworded message, and unrecognized causes are wrapped in a VerificationException
              // with OK_CODE. Exceptions from user-defined actions arrive unwrapped.
              t = e;
              if (e instanceof InvocationTargetException) {
                t = e.getCause();
                if (t instanceof NoSuchElementException) {
                  e = (NoSuchElementException) t;
                } else if (t instanceof NoSuchFileException) {
                  e = new Exception(" File " + t.getMessage() + " not found.");
                } else if(t instanceof TimeoutException) {
                  e = (TimeoutException) t;
                } else if (t instanceof WebDriverException) {
                  e = (WebDriverException) t;
                  // For other WebDriver errors, a screenshot is kept only for stale-element or
                  // timeout failures.
                  takeScreenshot = (((t instanceof StaleElementReferenceException) || (t instanceof TimeoutException)));
                } else if (t instanceof VerificationException) {
                  e = (VerificationException) t;
                } else {
                  e = new VerificationException(TestData.OK_CODE, t.getMessage(), t);
                }
              }
              passed = false;
              message = e.getMessage();
              try {
                // Save a screenshot of the failure with the error message drawn on it, while a
                // browser or app session is open
                if (takeScreenshot && Decoder.getDriver() != null) {
                  File scrFile = ((TakesScreenshot) Decoder.getDriver()).getScreenshotAs(OutputType.FILE);
                  // Every failure writes the same file name, so each screenshot replaces the
                  // previous one.
                  String path = outputDir + "screenshots/failed" +  ".png";
                  BufferedImage image = ImageIO.read(scrFile);
                  Graphics g = image.getGraphics();
                  g.setFont(g.getFont().deriveFont(20f));
                  // String.valueOf turns a null message into the text "null". The text is drawn at
                  // x=10 with its baseline at y=30, in a 20-point font.
                  g.drawString(String.valueOf(message), 10, 30);
                  g.dispose();
                  ImageIO.write(image, "png", new File(path));
                }
              } catch (IOException ex2) {
                t = ex2;
                ReportLog.log(currentTestCase + "\t\t" + rowNumberText + "\t" + stepNumber + "\t" + Decoder.actionDescriptions.get(currentAction) + " " + logMessage, passed, message);
                throw new RuntimeException(ex2);
              }
            } finally {
              // Logs the step's result whether it passed or failed, using the action's description
              // from Decoder.actionDescriptions.
              ReportLog.log(currentTestCase + "\t\t" + rowNumberText + "\t" + stepNumber + "\t" + Decoder.actionDescriptions.get(currentAction) + " " + logMessage, passed, message);
              // The prompt repeats until c or C is entered. R and A return without setting
              // finished, so main calls runTestCases again, from resumeIndex for R or from 1 for
              // A. x exits with status 0, and any other input asks again.
              if ((!passed) && (breakMode == 1)) {
                Scanner scan = new Scanner(System.in);
                userChoice = 'n';
                do {
                  System.out.println("\033[32mBreakOnFail Repeat last test case[R], Repeat all[A], Continue[c], Exit[x]:\033[0m");
                  userChoice = scan.next().charAt(0);
                  switch (userChoice) {
                    case 'r':
                    case 'R':
                      return;
                    case 'a':
                    case 'A':
                      return;
                    case 'x':
                    case 'X':
                      System.exit(0);
                      break;
                    case 'c':
                    case 'C':
                      break;
                  }
                } while (userChoice != 'c' && userChoice != 'C');
              } else if (breakMode == 2) {
                System.err.println("----------- Critical step failed. Unable to continue the test-----------------");
                ReportLog.log("Critical step failed. Unable to continue the test", t);
                System.exit(1);
              }
            }
          }
        }
      }
    } catch (NumberFormatException nfe) {
      // Reports the data sheet name and stepNumber that were current when any numeric cell failed
      // to parse.
      throw new VerificationException(TestData.WARN_CODE, "Number format exception", dataSheet, stepNumber);
    }
    finished = true;

  }
  

  /**
   * Uses ClassGraph to scan the classpath for classes in zeen.udActions and creates each through
   * its no-arg constructor. Each one gets Decoder's current driver and is registered under its
   * simple class name for dispatch and for log descriptions. A class that is not a UDActionBase,
   * or that cannot be instantiated, ends the scan with a RuntimeException.
   */
  private static void loadUDActions() {
    try {
      String udActionsPackage = "zeen.udActions";
      List<String> classNames = new ArrayList();
      ClassGraph cg = new ClassGraph();
      cg.enableClassInfo();
      cg.acceptPackages(udActionsPackage);
      ScanResult scanResult = cg.scan();
      classNames.addAll(scanResult.getAllClasses().getNames());
      // The names are copied out first, so closing the scan result here does not affect the loop.
      scanResult.close();
      UDActionBase udAction;
      for (int c = 0; c < classNames.size(); c++) {
        String className = classNames.get(c);
        Class cls = Class.forName(className);
        udAction = (UDActionBase) cls.newInstance();
        // Hands each action the driver as it is at load time.
        udAction.setDriver(Decoder.getDriver());
        udAction.setDescription();
        String actionName = udAction.getClass().getSimpleName();
        actionsByName.put(actionName, udAction);
        Decoder.actionDescriptions.put(actionName, udAction.getDescription());
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
