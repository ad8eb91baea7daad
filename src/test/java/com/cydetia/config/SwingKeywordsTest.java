/*
 * Packs SwingApp into a temporary jar once per class, hands the jar to Decoder.setExecutableJar,
 * and drives the window with the input, click and verifyText keywords, using component names as
 * locators. The second test calls TestRunner's private loadUDActions by reflection. It runs the
 * SetField action from actionsByName on the application's driver and checks the effect through the
 * keywords. close ends the application session after all tests.
 */
package com.cydetia.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zeen.TestRunner;
import zeen.actions.UDActionBase;

/** Swing keywords and user-defined actions on SwingApp, launched through Marathon. */
public class SwingKeywordsTest {
	/**
	 * A class rule keeps the jar for the whole class, because the application is launched once in
	 * launch.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void launch() throws Exception {
		final File jar = tmp.newFile("app.jar");
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SwingApp.class.getName());
		// The entry name is the class name with dots turned into slashes plus ".class". The jar
		// holds this one class, with Main-Class pointing at it.
		final String entry = SwingApp.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
				InputStream in = SwingApp.class.getClassLoader().getResourceAsStream(entry)) {
			out.putNextEntry(new JarEntry(entry));
			in.transferTo(out);
		}
		Decoder.setExecutableJar(jar.getPath(), "");
	}

	@AfterClass
	public static void close() {
		Decoder.closeBrowser("", "");
	}

	@Test
	public void inputClickAndVerifyText() {
		Decoder.input("name", "Ann");
		Decoder.click("go", "");
		Decoder.verifyText("out", "Hello Ann");
	}

	@Test
	public void userDefinedActionRunsWithTheAppsDriver() throws Exception {
		new TestRunner();
		final Method load = TestRunner.class.getDeclaredMethod("loadUDActions");
		load.setAccessible(true);
		load.invoke(null);
		// The loader records each action's description, as set by setDescription, under the
		// action's simple class name.
		assertEquals("Setting field ", Decoder.actionDescriptions.get("SetField"));

		final Field actions = TestRunner.class.getDeclaredField("actionsByName");
		actions.setAccessible(true);
		((Map<String, UDActionBase>) actions.get(null)).get("SetField").action("name", "Bob");
		Decoder.click("go", "");
		Decoder.verifyText("out", "Hello Bob");
	}
}
