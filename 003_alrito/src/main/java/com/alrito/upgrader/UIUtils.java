/*
 * Console and dialog helpers for the upgrader. Messages go to standard output, with "<br>"
 * appended once HTML mode is on. Prompts use an input dialog when running under javaw and read
 * standard input otherwise. The stdin reader is made on the first prompt and kept, so input it has
 * buffered is not lost between prompts. isAdmin tests whether the system preferences can be
 * written.
 */
package com.alrito.upgrader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class UIUtils {
	private static boolean htmlMode = false;
	private static BufferedReader input;

	public static void msg(String message) {
		System.out.println(htmlMode ? message + "<br>" : message);
	}

	public static void activateHTMLMode() {
		htmlMode = true;
	}

	public static boolean isHtmlMode() {
		return htmlMode;
	}

	public static void error(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		msg(trace.toString());
	}

	/** Shows the text and returns the line typed, "" when there is none. */
	public static String prompt(String text) {
		if (isJavaw()) {
			String answer = JOptionPane.showInputDialog(text);
			// A cancelled dialog returns null, which becomes "", the same as end of input on the
			// console.
			return answer == null ? "" : answer;
		}
		msg(text);
		try {
			if (input == null) {
				input = new BufferedReader(new InputStreamReader(System.in));
			}
			String line = input.readLine();
			return line == null ? "" : line;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static boolean isJavaw() {
		// An unknown launcher command becomes "", which matches neither name, so the answer is
		// false.
		String command = ProcessHandle.current().info().command().orElse("");
		String name = new File(command).getName().toLowerCase();
		return name.equals("javaw") || name.equals("javaw.exe");
	}

	/** True when this process may write the system preferences, which only an administrator may. */
	public static boolean isAdmin() {
		try {
			Preferences preferences = Preferences.systemRoot();
			// Any failure in the put, remove or flush, such as a SecurityException or
			// BackingStoreException, reports not admin.
			preferences.put("nama-upgrader-admin-check", "true");
			preferences.remove("nama-upgrader-admin-check");
			preferences.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
