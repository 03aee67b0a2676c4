/*
 * Runs the Tomcat service executable with //PS// and the service name, joins the printed lines
 * with spaces and parses them into option values. Tokens are either quoted or separated by
 * whitespace. An unquoted token starting with -- or ++ names an option, the next token becomes its
 * value, and values of a repeated option are joined with semicolons.
 */
package com.alrito.upgrader.migrator;

import com.alrito.upgrader.ProcessesUtil;
import com.alrito.upgrader.Upgrader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The settings of a Tomcat service, as its procrun executable prints them with //PS//: --Name value and ++Name value. */
public class TomcatExeArgsParser {
	/**
	 * Group 1 captures quoted text without its quotes, so a quoted value may hold spaces; group 2
	 * captures any other run of non-space characters.
	 */
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private final Map<String, String> options = new LinkedHashMap<>();

	public static TomcatExeArgsParser fetchAndParse(String tomcatPath) throws IOException, InterruptedException {
		String printed = String.join(" ", ProcessesUtil.runProcessAndGetOutput(Upgrader.calcTomcatExeFile(tomcatPath).getAbsolutePath(),
				"//PS//" + Upgrader.calcTomcatServiceNameFromPath(tomcatPath)));
		return parse(printed);
	}

	static TomcatExeArgsParser parse(String commandLine) {
		TomcatExeArgsParser parser = new TomcatExeArgsParser();
		Matcher matcher = TOKEN.matcher(commandLine);
		String option = null;
		while (matcher.find()) {
			String token = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			// Quoted tokens are never option names, so a quoted "--x" stays a value.
			if (matcher.group(2) != null && (token.startsWith("--") || token.startsWith("++"))) {
				option = token.substring(2);
				parser.options.putIfAbsent(option, "");
			} else if (option != null) {
				// "++JvmOptions9 a ++JvmOptions9 b" gives "a;b", and an option with no value that
				// follows keeps "".
				parser.options.merge(option, token, (old, value) -> old.isEmpty() ? value : old + ";" + value);
				// Resetting means a second bare token after a value is ignored rather than
				// appended.
				option = null;
			}
		}
		return parser;
	}

	public String getJvmOptions9() {
		return options.getOrDefault("JvmOptions9", "");
	}
}
