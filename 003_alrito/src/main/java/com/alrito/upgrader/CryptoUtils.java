/*
 * Tells whether a string is null or only whitespace, and the opposite.
 */
package com.alrito.upgrader;

public class CryptoUtils {

	public static boolean isEmptyOrNull(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmptyOrNull(String s) {
		return !isEmptyOrNull(s);
	}
}
