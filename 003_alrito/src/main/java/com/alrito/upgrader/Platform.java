/*
 * True when os.name starts with windows in any case; an absent property gives false.
 */
package com.alrito.upgrader;

public class Platform {

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
