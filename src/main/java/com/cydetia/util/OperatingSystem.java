package com.cydetia.util;

/**
 * Enum that contains possible operating systems
 * 
 */
public enum OperatingSystem {
	/**
	 * FileUtils.isLinux picks one of these from the os.name property.
	 */
	WINDOWS, LINUX, MAC, SOLARIS
}
