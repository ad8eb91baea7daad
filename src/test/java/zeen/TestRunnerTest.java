/*
 * Runs TestRunner's main in a fresh JVM on a suite from writeSuite and checks its console output
 * and exit status. TestDataTest also uses writeSuite, so its layout is a shared fixture. Case
 * Alpha has two steps and two data rows, one of them disabled. Case Gone is enabled but has no
 * steps file.
 */
package zeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestRunnerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes a suite of case "Alpha" (steps and data) and "Gone" (no steps file) into dir. */
  public static void writeSuite(File dir) throws Exception {
    new File(dir, "Alpha").mkdirs();
    Files.writeString(new File(dir, "TestCases.csv").toPath(),
        "TestCase,Enabled,Description,DataSheet,Config\nAlpha,1,first,,breakOnFail:1\nGone,1,no steps,,\n");
    Files.writeString(new File(dir, "Alpha/Alpha.csv").toPath(),
        "TestCase,Action,Object,DataColumn,WaitAfter\nAlpha,exec,echo $0,Out,\nAlpha,waitFor,,,100\n");
    Files.writeString(new File(dir, "Alpha/Alpha_data.csv").toPath(),
        "TestCase,Enabled,Out\nAlpha,1,one\nAlpha,0,two\n");
  }

  @Test
  public void startRunsSuiteUpToTheLicenceCheck() throws Exception {
    File suite = tmp.newFolder("suite");
    writeSuite(suite);
    File out = tmp.newFile("out.txt");
    // The child JVM gets this JVM's classpath and the temporary root as its working directory. Its
    // stderr is merged into the output file.
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "zeen.TestRunner",
        suite.getPath() + File.separator, "TestCases.csv")
        .directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
    // The run is expected to end with exit status 1.
    assertEquals(1, p.waitFor());
    String output = Files.readString(out.toPath());
    // The case name appears between runs of dollar signs.
    assertTrue(output, output.matches("(?s).*\\$+ +Alpha +\\$+.*"));
    assertTrue(output, output.contains("Ignored test case\tGone"));
    // The output must contain the first nextLong of a Random seeded with 123456789.
    assertTrue(output, output.contains(Long.toString(new Random(123456789).nextLong())));
  }
}
