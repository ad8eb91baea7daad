/*
 * Small static helpers that detect Linux from the os.name property, read one serialized object
 * from a file and write a string to a file.
 */
package com.cydetia.util;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;

public final class FileUtils {
	/**
	 * Cached by isLinux; stays null when os.name matches no known system, so detection runs again
	 * on each call.
	 */
	private static OperatingSystem osType = null;

	public static boolean isLinux() {
		if (osType == null) {
			String osName = System.getProperty("os.name").toLowerCase();

			if (osName.contains("win"))
				osType = OperatingSystem.WINDOWS;
			else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix"))
				osType = OperatingSystem.LINUX;
			else if (osName.contains("mac"))
				osType = OperatingSystem.MAC;
			else if (osName.contains("sunos"))
				osType = OperatingSystem.SOLARIS;

		}
		if (osType == OperatingSystem.LINUX)
			return true;
		else
			return false;
	}

	/**
	 * Returns null when opening or reading fails; any error while closing is ignored as well.
	 */
	public static Object readSerialized(String path) {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(path));
			Object w = ois.readObject();
			return w;
		} catch (IOException | ClassNotFoundException ex) {
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static void writeFile(String file, String info) {
		// FileWriter replaces any existing content, and an IOException is rethrown unchecked
		// through rethrow.
		try (FileWriter fw = new FileWriter(file)) {
			fw.write(info);
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
