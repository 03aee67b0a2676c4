/*
 * Lists the jars of a Tomcat lib folder and the jars inside an upgrade zip, splitting each file
 * name into a library name and a version. Both init methods fill the lists that the queries read,
 * so they have to run first. Queries find the oldest installed version of a library, delete
 * installed jars by name, or delete those the zip holds in another version. Each deletion removes
 * the file on disk and drops its entry from the list only when the delete succeeded.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The jars of a Tomcat's lib folder and of an extras zip, by name and version. */
public class TomcatLibraries {
	/**
	 * The lazy name group stops at the first hyphen that is followed by a digit:
	 * "commons-io-2.11.0.jar" gives name "commons-io" and version "2.11.0".
	 */
	private static final Pattern JAR_NAME = Pattern.compile("(.*?)-(\\d.*)\\.jar");

	private final List<Library> tomcatLibraries = new ArrayList<>();
	private final List<Library> zipFileLibraries = new ArrayList<>();

	public static class Library {
		private final String name;
		private final String version;
		private final File file;

		private Library(String fileName, File file) {
			Matcher matcher = JAR_NAME.matcher(fileName);
			boolean versioned = matcher.matches();
			// A jar without such a version part, such as "tools.jar", keeps its whole base name
			// and gets an empty version.
			this.name = versioned ? matcher.group(1) : fileName.replaceFirst("\\.jar$", "");
			this.version = versioned ? matcher.group(2) : "";
			this.file = file;
		}

		public boolean exists() {
			return file != null;
		}

		public long fileSize() {
			return exists() ? file.length() : 0;
		}

		/** A missing library is before every version. */
		public boolean isBefore(String otherVersion) {
			return !exists() || compareVersions(version, otherVersion) < 0;
		}

		public boolean isSameAs(String otherVersion) {
			return exists() && compareVersions(version, otherVersion) == 0;
		}
	}

	/**
	 * MISSING has no file, so exists() is false, isBefore is true and isSameAs is false for every
	 * version.
	 */
	private static final Library MISSING = new Library("", null);

	/** Compares versions number by number: 12.4.2.jre11 is after 11.2. */
	static int compareVersions(String first, String second) {
		// Leading non-digits are stripped and the rest is split at runs of non-digits, so
		// "12.4.2.jre11" gives 12, 4, 2, 11 and "11.2" gives 11, 2, and the first differing pair
		// decides. Missing or empty parts count as 0, so "1.0" equals "1" and an empty version
		// equals "0".
		String[] firstNumbers = first.replaceAll("^\\D+", "").split("\\D+");
		String[] secondNumbers = second.replaceAll("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(firstNumbers.length, secondNumbers.length); i++) {
			long a = i < firstNumbers.length && !firstNumbers[i].isEmpty() ? Long.parseLong(firstNumbers[i]) : 0;
			long b = i < secondNumbers.length && !secondNumbers[i].isEmpty() ? Long.parseLong(secondNumbers[i]) : 0;
			if (a != b) {
				return Long.compare(a, b);
			}
		}
		return 0;
	}

	public void initTomcatLibraries(String tomcatFolder) {
		// listFiles returns null when lib is not a readable folder, and that case is treated as no
		// jars.
		File[] jars = new File(tomcatFolder, "lib").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			tomcatLibraries.add(new Library(jar.getName(), jar));
		}
	}

	public void initZipFileLibraries(String zipPath) throws IOException {
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (entry.getName().endsWith(".jar")) {
					// Only the name after the last slash is kept; the File built from it just
					// marks the library as existing, since only Tomcat jars are ever deleted.
					String fileName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
					zipFileLibraries.add(new Library(fileName, new File(fileName)));
				}
			}
		}
	}

	/**
	 * Picks the matching jar with the lowest version by compareVersions, or MISSING when no jar
	 * matches.
	 */
	private Library tomcatOldestVersion(Predicate<Library> matches) {
		return tomcatLibraries.stream().filter(matches)
				.min(Comparator.comparing((Library library) -> library.version, TomcatLibraries::compareVersions))
				.orElse(MISSING);
	}

	public Library tomcatOldestVersionOf(String name) {
		return tomcatOldestVersion(library -> library.name.equals(name));
	}

	public Library tomcatOldestVersion_nameStartsWith(String prefix) {
		return tomcatOldestVersion(library -> library.name.startsWith(prefix));
	}

	public Library tomcatOldestVersion_nameContains(String text) {
		return tomcatOldestVersion(library -> library.name.contains(text));
	}

	private void deleteTomcatLibraries(Predicate<Library> matches) {
		tomcatLibraries.removeIf(library -> {
			if (!matches.test(library)) {
				return false;
			}
			UIUtils.msg("Deleting " + library.file.getPath());
			// An entry leaves the list only when its file was deleted, so a jar that could not be
			// removed stays listed.
			return library.file.delete();
		});
	}

	public void deleteAllVersionsOfTomcatLibraryIfFound(String name) {
		deleteTomcatLibraries(library -> library.name.equals(name));
	}

	public void deleteAllVersionsOfTomcatLibraryIfFound_nameStartsWith(String prefix) {
		deleteTomcatLibraries(library -> library.name.startsWith(prefix));
	}

	/** Deletes each Tomcat jar that the zip holds in another version. */
	public void deleteOldTomcatLibraries() {
		// A jar is deleted when the zip holds a library of the same name with a different version
		// string. Versions are compared as plain text here, so "1.0" and "1" count as different.
		deleteTomcatLibraries(library -> zipFileLibraries.stream()
				.anyMatch(zipLibrary -> zipLibrary.name.equals(library.name) && !zipLibrary.version.equals(library.version)));
	}
}
